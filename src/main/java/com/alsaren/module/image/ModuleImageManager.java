/*
 * Serves image commands that arrive as AndroidTask objects by working on the Android MediaStore.
 * RecvCommand picks a handler by command type; the handlers parse a payload of version text, NUL,
 * info JSON, NUL and compressed data, then query, copy, move, rename, delete or save images and
 * reply through sendQuickCommand, SendMessage or SendMessageByteArray. Saving goes through a media
 * scan whose callback reads the new row and replies later, so a true return from a save handler
 * means only that the scan was started. Long listings check task.status for abort on each row and
 * stream results in batches or one image at a time. Deletions are handed to the media manager,
 * which setMediaManager must have supplied, and are answered later by ImageCallbackListener, which
 * looks the task up again by its id.
 */
package com.alsaren.module.image;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidCommandVersion;
import com.alsaren.AndroidObject;
import com.alsaren.AndroidTask;
import com.alsaren.AndroidTask.TaskStatus;
import com.alsaren.common.TypeIdCallbackListener;
import com.alsaren.module.DhModule;
import com.alsaren.module.DhModuleManager;
import com.alsaren.module.DhModuleMessage;
import com.alsaren.module.media.ModuleMediaManager;
import com.alsaren.util.BitmapUtil;
import com.alsaren.util.ByteUtils;
import com.alsaren.util.CursorUtil;
import com.alsaren.util.FileUtil;
import com.alsaren.util.PairUtil;
import com.alsaren.util.StringUtils;
import com.alsaren.util.ZipUtils;

import java.beans.PropertyChangeEvent;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers share one shape: they take task.deviceId from the request's uuid, fill an AndroidObject
 * with protocol 1.0 and a content type, set task.status, then send. Many error paths still send a
 * Fail reply rather than returning silently.
 */
public class ModuleImageManager extends DhModule {


    /**
     * Size of the fixed header at the front of each SendImageList message. It holds the
     * zero-padded JSON array of lengths, and image data starts at this offset.
     */
    protected final int kHeaderLength = 512;
    /**
     * Edge in pixels of generated thumbnails; getThumbnail also divides the shorter image side by
     * it to pick the decode sample size.
     */
    protected final int kMicroThumbnailSize = 96;

    public ModuleMediaManager getMediaManager() {
        return mediaManager;
    }

    public void setMediaManager(ModuleMediaManager mediaManager) {
        this.mediaManager = mediaManager;
    }

    /**
     * Performs the batched deletions for deleteImage and deleteAllPhotos. It starts null, so
     * setMediaManager must run before those commands, otherwise the call throws, the exception is
     * caught and false is returned.
     */
    protected ModuleMediaManager mediaManager = null;

    public ModuleImageManager()
    {

    }

    @Override
    public void init(Context con) {
        super.init(con);
    }

    /**
     * Resolves the Pictures storage directory through FileUtil with this module's context; step 0
     * of DoImageSave pairs the result with the file name for the observer.
     */
    public String getFileStorageDir(String dir)
    {
        return FileUtil.getFileStorageDir(FileUtil.DIRECTORY_PICTURES, context);
    }

    /**
     * Writes the bitmap as displayName inside albumname under FileUtil's storage directory, then
     * registers it by scanning. It returns the scan-start result on success and otherwise sends a
     * Fail reply itself. The format comes from the name's extension, or 'jpg' when there is none,
     * so 'logo.png' is written as PNG.
     */
    protected boolean storageBitmapIntoMediaStore(AndroidTask task, AndroidObject info,
                                                  Bitmap bitmap, String displayName, String mimeType,
                                                  String albumname)
    {
        String strFolderName = FileUtil.getFileStorageDir("", context);
        strFolderName += File.separator + albumname;
        File s = new File(strFolderName);
        // A plain file at the folder path would block creating the folder, so the request fails
        // before anything is written.
        if(s.exists()&&!s.isDirectory()) //同名文件已存在
        {
            task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
            return sendQuickCommand(task, info);
        }
        // If the folder still does not exist after this, opening the output stream throws an
        // IOException and the catch below turns it into a Fail reply.
        s.mkdirs();//创建文件夹
        String strFileName = strFolderName + File.separator + displayName;
        File imageFile = new File(strFileName);
        // An existing file is not overwritten: the call fails, so creating the same album a second
        // time fails because logo.png is already there.
        if(imageFile.exists())
        {
            task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
            return sendQuickCommand(task, info);
        }

        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(imageFile));
            String extension = "jpg";
            int i = displayName.lastIndexOf(".");
            if(i!=-1)
                extension = displayName.substring( i+1);
            // Quality 100 is the highest setting; if compress returns false, control skips to the
            // Fail reply after the finally block.
            if (bitmap.compress(BitmapUtil.getCompressFormat(extension), 100, out)) {
                // The stream is closed before scanning so the scanner reads a complete file;
                // setting it to null stops the finally block from closing it a second time.
                out.close();
                out = null;
                // isCreate true makes the scan callback attach a micro thumbnail to the reply.
                return storagePathIntoMediaStore(strFileName, true, strFileName, albumname, task, true);
            }
        } catch (IOException e) {
            Log.e("storageBitmapIntoMS", e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
        // The data text is cleared so the Fail reply carries no payload.
        info.dataStr = null;
        return sendQuickCommand(task, info);
    }

    /**
     * Creates an album by saving the app icon as logo.png into
     * FileUtil.DIRECTORY_PICTURES/<albumName>. getImageAlbumList builds its list only from image
     * rows, so the folder needs an image in it to appear there. The compressed payload is JSON
     * holding albumName.
     */
    public boolean createOneAlbum(AndroidTask task, byte[] buf, int offset)
    {
        // This layout is shared by every versioned handler. buf[0..offset) is the version text and
        // buf[offset] its NUL; the info JSON runs from offset+1 up to the next NUL at end; the
        // compressed payload runs from end+1 to the end of the buffer. Example: offset 3 and a
        // next NUL at 20 give JSON bytes 4..19 (16 bytes) and a payload starting at 21.
        int end = ByteUtils.searchByte(buf, (byte)0x00, offset+1);
        AndroidObject info = new AndroidObject();
        info.uuid = task.deviceId;
        info.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
        info.type = AndroidObject.kIAUObjectContentTypeString;
        try {
            String infoStr = new String(buf, offset+1, end-offset-1, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(infoStr);
            task.deviceId = json.getString("uuid");

            String msgStr = ZipUtils.deCompressString(buf, end+1, buf.length-end-1);
            JSONObject jsonAlbumName = new JSONObject(msgStr);
            String dirname = jsonAlbumName.getString("albumName");

            PackageManager pm = context.getPackageManager();
            Drawable drawable = pm.getApplicationIcon(context.getPackageName());
            Bitmap bitmap = BitmapUtil.drawableToBitmap(drawable);

            // Finish is set before saving. storageBitmapIntoMediaStore replaces it with Fail on
            // any error; on success the scan callback later sends the Finish reply.
            task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
            return storageBitmapIntoMediaStore(task, info, bitmap, "logo.png", "image/png", FileUtil.DIRECTORY_PICTURES+File.separator+dirname);
        }catch (Exception e) {
            Log.e("createOneAlbum error: ", e.getMessage());

        }
        task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
        info.dataStr = null;
        return sendQuickCommand(task, info);
    }

    /**
     * Answers with a JSON array of albums: one object per bucket id, holding its display name and
     * image count, built from a single pass over the image collection.
     */
    public boolean getImageAlbumList(AndroidTask task, byte[] buf, int offset)
    {
        int end = ByteUtils.searchByte(buf, (byte)0x00, offset+1);
        AndroidObject info = new AndroidObject();
        info.uuid = task.deviceId;
        info.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
        info.type = AndroidObject.kIAUObjectContentTypeString;
        Cursor mediaCursor = null;
        try {
            String infoStr = new String(buf, offset+1, end-offset-1, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(infoStr);
            task.deviceId = json.getString("uuid");
            ContentResolver cr = context.getContentResolver();
            JSONArray jsonArray = new JSONArray();
            String[] projection = {
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.BUCKET_ID
            };

            // Only two columns are read, and rows without a bucket name are left out, so images
            // outside any named folder are not counted.
            mediaCursor = cr.query(this.getImageExternalUri(),
                    projection,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " is not null",
                    null,
                    null);


            // Maps bucket id to (display name, count); the name comes from the first row seen for
            // that id. Example: rows with ids A, B, A give A with count 2 and B with count 1.
            Map<String, PairUtil<String, Integer>> map = new HashMap<>();
            // An abort ends the scan early, but the counts gathered so far are still sent with
            // Finish status.
            while (mediaCursor.moveToNext() && task.status!=TaskStatus.kTaskStatusAbort.ordinal()) {
                String bucketid = CursorUtil.getStringValue(mediaCursor, MediaStore.Images.ImageColumns.BUCKET_ID).first;
                if(map.containsKey(bucketid)){
                    PairUtil<String, Integer> pair = map.get(bucketid);
                    pair.second = pair.second+1;

                }else{
                    PairUtil<String, Integer> pair = PairUtil.create(CursorUtil.getStringValue(mediaCursor, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME).first,1);
                    map.put(bucketid, pair);
                }
            }

            // HashMap iteration order decides the order of albums in the reply; the list is not
            // sorted.
            Iterator<Map.Entry<String, PairUtil<String, Integer>>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                JSONObject subJson = new JSONObject();
                Map.Entry<String, PairUtil<String, Integer>> entry = it.next();
                String key = entry.getKey();
                PairUtil<String, Integer> value = entry.getValue();
                subJson.put("bucketName", value.first);
                subJson.put("bucketId", key);
                subJson.put("count", value.second);
                jsonArray.put(subJson);
            }
            task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
            info.dataStr = jsonArray.toString();
            return sendQuickCommand(task, info);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }
        // This point is reached only through an exception. The Fail reply is sent, and false is
        // returned whatever the send did.
        task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
        info.dataStr = null;
        sendQuickCommand(task, info);
        return false;
    }

    /**
     * Streams the cursor's rows as JSON arrays of image records through sendQuickCommand with
     * Doing status: 1000 records per message, plus a final partial batch. The caller sends the
     * closing Finish or Fail reply and closes the cursor. Whenever the method completes normally
     * it returns true.
     */
    public boolean queryImageList(AndroidTask task, Cursor mediaCursor) throws JSONException
    {
        JSONArray jsonArray = new JSONArray();
        while (mediaCursor.moveToNext() && task.status!=TaskStatus.kTaskStatusAbort.ordinal()) {
            // DATA holds the file path. Rows whose file is gone from disk are skipped and are not
            // counted toward a batch.
            int col = mediaCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String path = mediaCursor.getString(col);
            if(!new File(path).exists())
                continue;
            JSONObject subJson = new JSONObject();
            long mediaId = CursorUtil.getLongValue(mediaCursor, MediaStore.Images.Media._ID).first;
            long width = getImageWidth(mediaCursor);
            long height = getImageHeight(mediaCursor);
            long sourceSize = CursorUtil.getLongValue(mediaCursor, MediaStore.Images.ImageColumns.SIZE).first;
            String title = CursorUtil.getStringValue(mediaCursor, MediaStore.Images.ImageColumns.TITLE).first;
            String displayName = CursorUtil.getStringValue(mediaCursor, MediaStore.Images.ImageColumns.DISPLAY_NAME).first;
            // dateTakenInt carries the raw milliseconds and dateTaken the text formatted by
            // StringUtils.
            long dateTaken = CursorUtil.queryMediaDateTimeMilliseconds(mediaCursor);
            String dtStr = StringUtils.getDateFormatted(dateTaken);
            String bucketName = CursorUtil.getStringValue(mediaCursor, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME).first;
            String bucketid = CursorUtil.getStringValue(mediaCursor, MediaStore.Images.ImageColumns.BUCKET_ID).first;

            subJson.put("imageId", mediaId);
            subJson.put("title", title);
            subJson.put("displayName", displayName);
            subJson.put("path", path);
            subJson.put("width", width);
            subJson.put("height", height);
            subJson.put("sourceSize", sourceSize);
            subJson.put("dateTakenInt", dateTaken);
            subJson.put("dateTaken", dtStr);
            subJson.put("bucketName", bucketName);
            subJson.put("bucketId", bucketid);
            jsonArray.put(subJson);
            // This is the batch boundary. With 2500 readable rows, messages go out after rows 1000
            // and 2000, and the last 500 leave the loop for the send below. With exactly 2000 rows
            // the array is empty afterwards, so nothing more is sent.
            if(jsonArray.length()%1000==0) {
                task.status = (short) TaskStatus.kTaskStatusDoing.ordinal();
                AndroidObject info = new AndroidObject();
                info.uuid = task.deviceId;
                info.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
                info.type = AndroidObject.kIAUObjectContentTypeString;
                info.dataStr = jsonArray.toString();
                Log.d("image list: ", info.dataStr);
                sendQuickCommand(task, info);
                // A fresh array keeps each message to one batch and lets the sent one be freed.
                jsonArray = new JSONArray();
            }
        }
        AndroidObject info = new AndroidObject();
        info.uuid = task.deviceId;
        info.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
        info.type = AndroidObject.kIAUObjectContentTypeString;
        if(jsonArray.length()>0) {
            task.status = (short) TaskStatus.kTaskStatusDoing.ordinal();
            info.dataStr = jsonArray.toString();
            Log.d("image list: ", info.dataStr);
            sendQuickCommand(task, info);
        }
        return true;
    }

    /**
     * Lists the images whose bucket name equals FileUtil.DIRECTORY_CAMERA, newest taken first.
     * queryImageList streams them, and an empty Finish reply closes the list. A null cursor
     * returns false without any reply.
     */
    public boolean getCameraImageList(AndroidTask task, byte[] buf, int offset)
    {

        int end = ByteUtils.searchByte(buf, (byte)0x00, offset+1);
        Cursor mediaCursor = null;
        try {
            String infoStr = new String(buf, offset+1, end-offset-1, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(infoStr);
            task.deviceId = json.getString("uuid");
            // This query uses the fixed external content URI rather than getImageExternalUri, so
            // an override of that method does not change it.
            mediaCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Images.Media._ID+" != 0 and bucket_display_name=?",
                    new String[]{FileUtil.DIRECTORY_CAMERA},
                    MediaStore.Images.ImageColumns.DATE_TAKEN+" desc");
            if(mediaCursor==null)
                return false;
            queryImageList(task, mediaCursor);
            // Closing here releases the cursor before the final send; setting it to null keeps
            // finally from closing it again.
            mediaCursor.close();
            mediaCursor = null;
            AndroidObject info = new AndroidObject();
            info.uuid = task.deviceId;
            info.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
            info.type = AndroidObject.kIAUObjectContentTypeString;
            // Finish is sent even when queryImageList stopped because of an abort.
            task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
            info.dataStr = null;
            return sendQuickCommand(task, info);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }
        return false;
    }


    /**
     * Walks every row of the image collection and logs its id. From API 29 on, the table is the
     * images collection of the external volume.
     */
    private void queryImageFromAlbum() {
        Uri tableUri;
        //如果是29或以上，使用 MediaStore.Images.Media.getContentUri，参数选择 VOLUME_EXTERNAL
        if (Build.VERSION.SDK_INT >= 29) {
            tableUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            tableUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        ContentResolver resolver =  this.context.getContentResolver();
        Cursor c = resolver.query(tableUri, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                Log.i("id is: ", id+ "");
                // 需要什么uri就拼接上id
                Uri oneUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            }
        }
    }

    /**
     * Decodes the full image behind uri and logs its size. A null uri returns at once, and any
     * failure is only logged.
     */
    private void decodeUriForBitmap(Uri uri) {
        if (uri == null) return;

        try {
            //读取uri所在的图片
            Bitmap mBitmap = BitmapFactory.decodeStream(
                    context.getContentResolver().openInputStream(uri));
            if (mBitmap != null) {
                Log.d("test", "bitmap width-width:" + mBitmap.getWidth() + "-" + mBitmap.getHeight());
            }
        } catch (Exception e) {
            Log.d("test", e.getLocalizedMessage());
        }
    }


    /**
     * Thumbnail table read by getImageThumbnails; a subclass can override it together with
     * getImageExternalUri.
     */
    protected Uri getThumbnailExternalUri() {
        return MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    }

    /**
     * Image collection used by most queries here, so a subclass can point them elsewhere by
     * overriding it. getCameraImageList, the update in copyImageToAlbum, getImagesPath and
     * queryImageFromAlbum name MediaStore URIs directly instead.
     */
    protected Uri getImageExternalUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Streams every image in the collection, newest taken first, through queryImageList. It then
     * sends an empty closing reply whose status follows queryImageList's result.
     */
    public boolean getImageListNewMode(AndroidTask task, byte[] buf, int offset)
    {

        int end = ByteUtils.searchByte(buf, (byte)0x00, offset+1);
        Cursor mediaCursor = null;
        try {
            String infoStr = new String(buf, offset+1, end-offset-1, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(infoStr);
            task.deviceId = json.getString("uuid");
            mediaCursor = context.getContentResolver().query(getImageExternalUri(),
                    null,
                    MediaStore.Images.Media._ID+" != 0",
                    null,
                    MediaStore.Images.ImageColumns.DATE_TAKEN+" desc");
            // With no cursor, nothing is sent and false is returned.
            if(mediaCursor==null)
                return false;
            boolean b = queryImageList(task, mediaCursor);
            AndroidObject info = new AndroidObject();
            info.uuid = task.deviceId;
            info.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
            info.type = AndroidObject.kIAUObjectContentTypeString;
            task.status = (short)(b?TaskStatus.kTaskStatusFinish.ordinal():TaskStatus.kTaskStatusFail.ordinal());
            info.dataStr = null;
            return sendQuickCommand(task, info);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }
        return false;
    }

    /**
     * Copies (del false) or moves (del true) one image into an album. The compressed payload is
     * JSON with imageId, imagePath, albumId, albumName and albumDir. A copy is registered by a
     * scan and answered from its callback; a move renames the file and rewrites the existing media
     * row in place.
     */
    private boolean copyImageToAlbum(AndroidTask task, byte[] buf, int offset, boolean del)
    {

        int end = ByteUtils.searchByte(buf, (byte)0x00, offset+1);
        try {
            String infoStr = new String(buf, offset+1, end-offset-1, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(infoStr);
            task.deviceId = json.getString("uuid");

            String msgStr = ZipUtils.deCompressString(buf, end+1, buf.length-end-1);
            JSONObject jsonAlbumName = new JSONObject(msgStr);
            long imageId= jsonAlbumName.getLong("imageId");
            String imagePath = jsonAlbumName.getString("imagePath");
            String albumId = jsonAlbumName.getString("albumId");
            String albumName = jsonAlbumName.getString("albumName");
            String albumDir = jsonAlbumName.getString("albumDir");

            //判断源文件是否存在
            File s = new File(imagePath);
            if(s.exists()||s.canRead())
            {
                String imageDisplayName = s.getName();
                String strFileDest = new StringBuffer().append(albumDir)
                        .append(File.separator).append(imageDisplayName).toString();

                if(albumDir==null||albumDir.length()==0) {
                    StringBuilder sb = new StringBuilder();
                    if(albumName.compareToIgnoreCase(FileUtil.DIRECTORY_CAMERA)==0)
                        sb.append(Environment.getExternalStoragePublicDirectory(FileUtil.DIRECTORY_DCIM).getPath());
                    else
                        sb.append(Environment.getExternalStoragePublicDirectory(FileUtil.DIRECTORY_PICTURES).getPath());
                    sb.append(File.separator+albumName).append(File.separator+imageDisplayName);
                    strFileDest = sb.toString();
                }
                // FileUtil.getIncrementFileName adjusts the destination before anything is
                // written, and both the copy and the move use its result.
                strFileDest = FileUtil.getIncrementFileName(strFileDest);

                if (!del) {
                    // delSrc false keeps the source file; isCreate true asks the scan callback to
                    // attach a thumbnail.
                    return copyPathIntoMediaStore(imagePath, false, strFileDest, albumName, task, true);
                }
                else
                {
                    // If renameTo returns false, nothing has changed and control falls through to
                    // the Fail reply below.
                    if(s.renameTo(new File(strFileDest)))
                    {
                        ContentResolver resolver = context.getContentResolver();
                        // 更新数据
                        ContentValues values = new ContentValues();
                        // The row keeps its id. Its bucket id, bucket name and path are rewritten
                        // so later listings show the image in the new album.
                        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, albumId);
                        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, albumName);
                        values.put(MediaStore.Images.ImageColumns.DATA, strFileDest);
                        int row = resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                values,
                                MediaStore.Images.Media._ID + " =?",
                                new String[]{imageId+""});
                        // Exactly one row must change; zero or several changed rows count as
                        // failure.
                        if(row==1)
                        {
                            // The reply echoes the request JSON with imagePath replaced by the new
                            // location.
                            jsonAlbumName.put("imagePath", strFileDest);
                            AndroidObject info = new AndroidObject();
                            info.uuid = task.deviceId;
                            info.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
                            info.type = AndroidObject.kIAUObjectContentTypeString;
                            task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
                            info.dataStr = jsonAlbumName.toString();
                            return sendQuickCommand(task, info);
                        }
                        new File(strFileDest).renameTo(s); // the store keeps the old path, so the file goes back
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
        AndroidObject info = new AndroidObject();
        info.uuid = task.deviceId;
        info.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
        info.type = AndroidObject.kIAUObjectContentTypeString;
        return sendQuickCommand(task, info);
    }

    /**
     * Streams the images of one bucket, taken from albumId in the compressed JSON, newest taken
     * first, through queryImageList. The closing reply echoes the request JSON in info.
     */
    public boolean getImageListInAlbum(AndroidTask task, byte[] buf, int offset)
    {

        int end = ByteUtils.searchByte(buf, (byte)0x00, offset+1);
        Cursor mediaCursor = null;
        try {
            String infoStr = new String(buf, offset+1, end-offset-1, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(infoStr);
            task.deviceId = json.getString("uuid");
            String msgStr = ZipUtils.deCompressString(buf, end+1, buf.length-end-1);

            JSONObject jsonAlbumName = new JSONObject(msgStr);
            String albumId = jsonAlbumName.getString("albumId");

            mediaCursor = getContext().getContentResolver().query(getImageExternalUri(),
                    null,
                    MediaStore.Images.ImageColumns.BUCKET_ID+"=?",
                    new String[]{albumId},
                    MediaStore.Images.ImageColumns.DATE_TAKEN+" desc");
            // A null cursor falls through to the Fail reply below instead of returning.
            if(mediaCursor!=null) {
                boolean b = queryImageList(task, mediaCursor);
                task.status = (short)(b?TaskStatus.kTaskStatusFinish.ordinal():TaskStatus.kTaskStatusFail.ordinal());
                AndroidObject info = new AndroidObject();
                info.info = jsonAlbumName.toString();
                info.uuid = task.deviceId;
                info.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
                info.type = AndroidObject.kIAUObjectContentTypeString;
                info.dataStr = null;

                return sendQuickCommand(task, info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }
        task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
        AndroidObject info = new AndroidObject();
        info.uuid = task.deviceId;
        info.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
        info.type = AndroidObject.kIAUObjectContentTypeString;

        return sendQuickCommand(task, info);
    }

    /**
     * Hands a JSON array of ids from the compressed payload to the media manager, together with a
     * listener bound to this task's id. The result reaches the peer through ImageCallbackListener,
     * not here. A parse error returns false with no reply.
     */
    public boolean deleteImage(AndroidTask task, byte[] buf, int offset)
    {
        try {
            int end = ByteUtils.searchByte(buf, (byte)0x00, offset+1);
            String infoStr = new String(buf, offset+1, end-offset-1, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(infoStr);
            task.deviceId = json.getString("uuid");
            String msgStr = ZipUtils.deCompressString(buf, end+1, buf.length-end-1);
            JSONArray jsonArray = new JSONArray(msgStr);
            ImageCallbackListener listener = new ImageCallbackListener();
            listener.setTaskId(task.taskId);

            return mediaManager.deleteMedia(task, jsonArray, getImageExternalUri(), listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns one image's thumbnail as binary data, with the request JSON in info. Sources are
     * tried in order: the stored thumbnail file if the thumbnail table has one, else the original
     * file itself when it is under 16 KiB, else a 96x96 JPEG from getThumbnail.
     */
    public boolean getImageThumbnailNewMode(AndroidTask task, byte[] buf, int offset)
    {
        String thumbPath = null;
        Cursor mediaCursor = null;
        try {

            int end = ByteUtils.searchByte(buf, (byte)0x00, offset+1);

            String infoStr = new String(buf, offset+1, end-offset-1, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(infoStr);
            task.deviceId = json.getString("uuid");
            String msgStr = ZipUtils.deCompressString(buf, end+1, buf.length-end-1);
            JSONObject msgJson = new JSONObject(msgStr);
            // The payload keys here are 'id' and 'path', not the imageId/imagePath pair used by
            // copyImageToAlbum.
            long imageId= msgJson.getLong("id");
            String imagePath = msgJson.getString("path");

            mediaCursor = getContext().getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA},
                    MediaStore.Images.Thumbnails.IMAGE_ID + " =?",
                    new String[] {imageId+""}, null);
            if(mediaCursor!=null && mediaCursor.moveToNext()) {
                // Column 1 is Thumbnails.DATA in the projection above, which is the thumbnail file
                // path.
                thumbPath = CursorUtil.getStringValue(mediaCursor, 1).first;
            }
            ImageInfo oneImage = new ImageInfo();
            File f = new File(imagePath);
            // f.length() is 0 for a missing file, which sends it down the small-file branch;
            // readFileAsThumbnail then leaves thumbnail null and generation is tried.
            oneImage.sourceSize = f.length();
            oneImage.imageId = imageId+"";
            oneImage.path = imagePath;
            if(thumbPath==null)
            {
                // Example: a 12 KiB file is sent as it is, while a 2 MiB photo is decoded and
                // scaled down.
                if (oneImage.sourceSize < 16*1024) {
                    readFileAsThumbnail(oneImage);
                    if (oneImage.thumbnail == null) {
                        oneImage.thumbnail = getThumbnail(Long.parseLong(oneImage.imageId), oneImage.path);
                        oneImage.thumbnail_length = oneImage.thumbnail.length;
                    }
                } else {
                    oneImage.thumbnail = getThumbnail(imageId, imagePath);
                    oneImage.thumbnail_length = oneImage.thumbnail.length;
                }
            }
            else
            {
                // path is switched to the thumbnail file so readFileAsThumbnail reads it. If that
                // fails, getThumbnail decodes the thumbnail file rather than the original.
                oneImage.path = thumbPath;
                readFileAsThumbnail(oneImage);
                if (oneImage.thumbnail == null) {
                    oneImage.thumbnail = getThumbnail(Long.parseLong(oneImage.imageId), oneImage.path);
                    oneImage.thumbnail_length = oneImage.thumbnail.length;
                }
            }

            if(oneImage.thumbnail==null)
            {
                //fail
                task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
                AndroidObject info = new AndroidObject();
                info.uuid = task.deviceId;
                info.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
                info.type = AndroidObject.kIAUObjectContentTypeString;
                return sendQuickCommand(task, info);
            }

            task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
            AndroidObject info = new AndroidObject();
            info.info = msgJson.toString();
            info.uuid = task.deviceId;
            info.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
            // With the binary content type, data holds the JPEG or raw file bytes and data_length
            // their count.
            info.type = AndroidObject.kIAUObjectContentTypeBinary;
            info.data = oneImage.thumbnail;
            info.data_length = oneImage.thumbnail_length;
            return sendQuickCommand(task, info);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }

        task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
        AndroidObject info = new AndroidObject();
        info.uuid = task.deviceId;
        info.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
        info.type = AndroidObject.kIAUObjectContentTypeString;
        return sendQuickCommand(task, info);
    }

    /**
     * Registers a file the peer has already written. The compressed payload decompresses to its
     * path, and the info JSON's code decides whether the reply includes a thumbnail (code 0 does).
     * The reply comes from the scan callback, and a failed scan deletes the file.
     */
    public boolean DoImageSaveNewMode(AndroidTask task, byte[] buf, int offset)
    {
        int end = ByteUtils.searchByte(buf, (byte)0x00, offset+1);
        try {
            String infoStr = new String(buf, offset+1, end-offset-1, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(infoStr);
            String deviceId = json.getString("uuid");

            long code = json.getLong("code");
            String filePath = ZipUtils.deCompressString(buf, end+1, buf.length-end-1);
            task.deviceId = deviceId;
            return storagePathIntoMediaStore(filePath, true, filePath, null, task, code==0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Runs the older three-step save driven by the peer: step '0' creates, '1' writes and '2'
     * completes, each announced to observers with a DhModuleMessage. Steps 0 and 1 are
     * acknowledged with their step number; step 2 replies through DoSaveImageFinish or
     * refreshImageDB. task.data starts with a JSON header ended by a NUL.
     */
    public boolean DoImageSave(AndroidTask task)
    {
        String fileName ;
        String step;
        int rt = -1;
        byte[] bytes = (byte[]) task.data;
        int index;
        try {
            // This header has no version prefix, so the search starts at byte 0.
            index = ByteUtils.searchByte(bytes, (byte) 0x00);
            String infoStr = new String(bytes, 0, index, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(infoStr);
            fileName = json.getString("fileName");
            step = json.getString("step");
        }catch (Exception e) {
            e.printStackTrace();
            // A header that cannot be parsed still gets a step-2 Fail reply.
            DoSaveImageFinish(task, null);
            return false;
        }

        // Unknown step strings leave rt at -1: nothing is notified or sent, yet true is returned.
        switch (step) {
            case "0": rt = 0;break;
            case "1": rt = 1;break;
            case "2": rt = 2;break;
            default:
                break;
        }

        switch(rt)
        {
            case 0:
                String filePath = getFileStorageDir(fileName);
                // task.data is replaced by {fileName, directory} for the observer that handles the
                // create message.
                task.data = new String[]{fileName, filePath};
                NotifyObserver(task, DhModuleMessage.kModuleMessageFileCreate);
                SendMessage("{\"step\":\"0\"}", task);
                break;
            case 1:
                // dataLength is index+1, the number of bytes up to and including the header's NUL.
                task.dataLength = index+1;
                NotifyObserver(task, DhModuleMessage.kModuleMessageFileWrite);
                SendMessage("{\"step\":\"1\"}", task);
                break;
            case 2:
                NotifyObserver(task, DhModuleMessage.kModuleMessageFileComplete);
                // Observers of the complete message report failure through task.status. Otherwise
                // task.data is cast to String as the saved file's path, so it must hold a String
                // by this point.
                if(task.status==TaskStatus.kTaskStatusFail.ordinal()) {
                    DoSaveImageFinish(task, null);
                }
                else
                {
                    String savedPath = (String) task.data;
                    // refreshImageDB replies later from its scan callback.
                    refreshImageDB(savedPath, task);
                }
                break;
            default:
                break;

        }
        return true;
    }

    /**
     * Copies the file first, then registers the copy through the same scan path a save uses.
     */
    protected boolean copyPathIntoMediaStore(String srcPath, boolean delSrc, String dstPath, String folderId, AndroidTask task, boolean isCreate)
    {
        FileUtil.copyFile(srcPath, dstPath);
        return storagePathIntoMediaStore(srcPath, delSrc, dstPath, folderId, task, isCreate);
    }

    /**
     * Starts a media scan of dstPath and returns true at once; the reply is sent later from the
     * scan callback. A null uri means the scan did not register the file, so the file is deleted
     * and a step-2 Fail is sent through DoSaveImageFinish. Otherwise queryImageUri reads the new
     * row and replies, with a thumbnail when isCreate is true.
     */
    protected boolean storagePathIntoMediaStore(String srcPath, boolean delSrc, String dstPath, String folderId, AndroidTask task, boolean isCreate)
    {
        MediaScannerConnection.scanFile(context,
                new String[] {dstPath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        if(uri==null)
                        {
                            File s = new File(dstPath);
                            s.delete();
                            DoSaveImageFinish(task, null);
                            return;
                        }
                        queryImageUri(uri, task, isCreate);
                    }
                });
        return true;
    }

    protected void AddWidthAndHeight(ContentValues values, long width, long height) {

    }

    //读取
    protected long getImageWidth(Cursor mediaCursor)
    {
        // Every width read in this class goes through this helper, so an override changes the
        // listings and the save replies together.
        return CursorUtil.getLongValue(mediaCursor, MediaStore.Images.ImageColumns.WIDTH).first;
    }
    //读取
    protected long getImageHeight(Cursor mediaCursor)
    {
        // Height counterpart of getImageWidth; every height read in this class goes through it.
        return CursorUtil.getLongValue(mediaCursor, MediaStore.Images.ImageColumns.HEIGHT).first;
    }

    //生成缩略图: the file decoded with sampling, cut to a micro thumbnail, as JPEG bytes
    protected byte[] getThumbnail(long imageid, String path)
    {
        // The first pass decodes bounds only, filling outWidth and outHeight without allocating
        // pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The sample size is the shorter side divided by 96, and at least 1. Example: 4000x3000
        // gives 3000/96 = 31; an 80x60 image gives 0, which is raised to 1.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / kMicroThumbnailSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // An undecodable file yields null instead of thumbnail bytes.
        if (bitmap == null)
            return null;
        // extractThumbnail scales and center-crops to exactly 96x96, so non-square images lose
        // their edges.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, kMicroThumbnailSize, kMicroThumbnailSize);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The result is JPEG at quality 90, whatever the source format.
        thumbnail.compress(BitmapUtil.getCompressFormat("jpg"), 90, out);
        return out.toByteArray();
    }

    /**
     * Reads the row behind a scanned uri into an ImageInfo, sends it through
     * DoSaveImageFinishNewMode and returns it. If the query gives no cursor or reading fails, it
     * returns null and nothing is sent.
     */
    protected ImageInfo queryImageUri(Uri uri, AndroidTask task, boolean isThumbnail)
    {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor =cr.query(uri, null, null, null,null);
        if(cursor==null)
        {
            return null;
        }

        ImageInfo info;
        try {
            // With an empty cursor the reads below throw, and the catch turns that into a null
            // result with nothing sent.
            cursor.moveToNext();
            info = new ImageInfo();
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            info.imageId = id+"";
            info.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            info.width = getImageWidth(cursor);
            // Null bucket fields become empty strings, so the reply JSON keeps both keys; org.json
            // drops a key put with a null value.
            info.bucketName = StringUtils.NullToEmptyString(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)));
            info.bucketId = StringUtils.NullToEmptyString(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)));
            info.height = getImageHeight(cursor);
            info.sourceSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
            info.title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
            info.displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
            long dateTaken = CursorUtil.queryMediaDateTimeMilliseconds(cursor);
            info.dateTaken = StringUtils.getDateFormatted(dateTaken);
            if(isThumbnail){
                // MICRO_KIND asks MediaStore for its smallest thumbnail. A null bitmap leaves
                // thumbnail null, and the reply then carries no data.
                Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Long.parseLong(info.imageId), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                if(bitmap!=null)
                {
                    info.thumbnail = BitmapUtil.convertBitmap2Bytes(bitmap);
                }
            }
            DoSaveImageFinishNewMode(task, info);
            return info;
        }catch (Exception e)
        {
            Log.i("queryImageUri", e.getMessage());
            return null;

        }finally {
            if(cursor!=null)
                cursor.close();
        }

    }

    /**
     * Sends a saved image's metadata as JSON in info, and its thumbnail, if any, as binary data,
     * with Finish status; numbers go as strings. An exception while building or sending leads to
     * the empty Fail reply below.
     */
    public boolean DoSaveImageFinishNewMode(AndroidTask task, ImageInfo info)
    {
        JSONObject json = new JSONObject();
        try {
            json.put("imageId", info.imageId);
            json.put("title", info.title);
            json.put("path", info.path);
            json.put("width", info.width+"");
            json.put("height", info.height+"");
            json.put("sourceSize", info.sourceSize+"");
            json.put("dateTaken", info.dateTaken);
            json.put("bucketId", info.bucketId);
            json.put("bucketName", info.bucketName);
            task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
            AndroidObject object = new AndroidObject();
            object.info = json.toString();
            object.uuid = task.deviceId;
            object.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
            object.type = AndroidObject.kIAUObjectContentTypeBinary;
            object.data = info.thumbnail;
            object.data_length = (info.thumbnail!=null?info.thumbnail.length:0);
            return sendQuickCommand(task, object);

        } catch (Exception e) {
            e.printStackTrace();
        }
        task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
        AndroidObject object = new AndroidObject();
        object.uuid = task.deviceId;
        object.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
        object.type = AndroidObject.kIAUObjectContentTypeString;
        return sendQuickCommand(task, object);
    }
    /**
     * Scans the file saved by step 2 of DoImageSave and replies from the callback through
     * DoSaveImageFinish, with the new row's metadata and micro thumbnail. The file is deleted and
     * a Fail sent when the scan returns no uri or a uri outside the images collection.
     */
    public void refreshImageDB(String filePath, AndroidTask task)
    {
        MediaScannerConnection.scanFile(context,
                new String[] {filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        if(uri==null)
                        {
                            File s = new File(path);
                            s.delete();
                            DoSaveImageFinish(task, null);
                            return;
                        }
                        // the scanner names the uri's volume (external_primary from Android 10 on)
                        if(!uri.toString().startsWith(MediaStore.Images.Media.getContentUri(uri.getPathSegments().get(0)).toString()))
                        {
                            File s = new File(path);
                            s.delete();
                            DoSaveImageFinish(task, null);
                            return;
                        }
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);

                        ContentResolver cr = context.getContentResolver();
                        Cursor cursor =cr.query(uri, null, null, null,null);
                        cursor.moveToNext();
                        ImageInfo info;
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        info = new ImageInfo();
                        info.imageId = id+"";
                        info.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        info.width = getImageWidth(cursor);
                        info.height = getImageHeight(cursor);
                        info.sourceSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                        info.title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                        long dateTaken = CursorUtil.queryMediaDateTimeMilliseconds(cursor);
                        info.dateTaken = StringUtils.getDateFormatted(dateTaken);

                        // The cursor is closed before the thumbnail lookup, which makes its own
                        // query.
                        cursor.close();

                        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Long.parseLong(info.imageId), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                        if(bitmap!=null)
                        {
                            info.thumbnail = BitmapUtil.convertBitmap2Bytes(bitmap);
                        }
                        DoSaveImageFinish(task, info);
                    }
                });
    }

    /**
     * Sends the final reply of the step protocol. With info, it sends one byte array: the JSON
     * (step '2', sizes as strings, thumbnailSize) in UTF-8, one zero byte, then the thumbnail.
     * Example: a 150-byte JSON and a 4000-byte thumbnail give 4151 bytes, with the zero at index
     * 150 and the thumbnail from 151. Null info, an aborted task or an exception send Fail with
     * just {"step":"2"}.
     */
    public boolean DoSaveImageFinish(AndroidTask task, ImageInfo info)
    {
        byte[] bytes;
        JSONObject json = new JSONObject();
        if(info!=null) {
            try {
                json.put("imageId", info.imageId);
                json.put("title", info.title);
                json.put("path", info.path);
                json.put("width", info.width+"");
                json.put("height", info.height+"");
                json.put("sourceSize", info.sourceSize+"");
                json.put("dateTaken", info.dateTaken);
                json.put("step", "2");
                int thumbnailLen = 0;
                if (info.thumbnail != null) {
                    thumbnailLen = info.thumbnail.length;
                    json.put("thumbnailSize", thumbnailLen + "");
                } else {
                    json.put("thumbnailSize", "0");
                }
                byte[] infobytes = json.toString().getBytes(StandardCharsets.UTF_8);
                // 构造值
                bytes = new byte[1+infobytes.length+thumbnailLen];
                // The byte after the JSON stays zero and separates it from the thumbnail.
                Arrays.fill(bytes, (byte)0);

                System.arraycopy(infobytes, 0, bytes, 0, infobytes.length);
                if(info.thumbnail!=null)
                {
                    System.arraycopy(info.thumbnail, 0, bytes, 1+ infobytes.length, thumbnailLen);
                }

                // An abort keeps the data from being sent and turns the status into Fail.
                if(task.status!=TaskStatus.kTaskStatusAbort.ordinal()) {
                    task.status = (short) TaskStatus.kTaskStatusFinish.ordinal();

                    SendMessageByteArray(bytes, task);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
        SendMessage("{\"step\":\"2\"}", task);
        return false;
    }

    /**
     * Collects every id in the image collection and passes them to the media manager in one call;
     * as with deleteImage, ImageCallbackListener reports the outcome. The status starts as Fail,
     * so the early returns leave a failed task.
     */
    public boolean deleteAllPhotos(AndroidTask task, byte[] bytes, int offset)
    {
        Cursor mediaCursor = null;
        task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
        try {
            int index = ByteUtils.searchByte(bytes, (byte)0x00, offset+1);
            String infoStr = new String(bytes, offset+1, index-offset-1, StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(infoStr);
            task.deviceId = jsonObject.getString("uuid");
            mediaCursor = this.context.getContentResolver().query(this.getImageExternalUri(),
                    new String[]{MediaStore.Images.Media._ID},
                    null,
                    null,
                    null);
            if(mediaCursor==null)
                return false;
            JSONArray jsonArray = new JSONArray();
            while (mediaCursor.moveToNext()) {
                // Column 0 is _ID, the only column requested.
                long id = mediaCursor.getLong(0);
                jsonArray.put(id);
            }
            ImageCallbackListener listener = new ImageCallbackListener();
            listener.setTaskId(task.taskId);
            return mediaManager.deleteMedia(task, jsonArray, getImageExternalUri(), listener);


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }
        return false;
    }

    /**
     * Renames an image in the media store. task.data is plain UTF-8 JSON with id and title; TITLE
     * becomes title and DISPLAY_NAME becomes title plus the old extension. Example: 'IMG_1.jpg'
     * with title 'Beach' becomes 'Beach.jpg'. The reply is '1' with Finish or Fail.
     */
    public boolean updateImage(AndroidTask task)
    {
        byte[] buf = (byte[]) task.data;

        String infoStr;
        Cursor mediaCursor = null;
        boolean b = false;
        try {
            infoStr = new String(buf, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(infoStr);
            String id = json.getString("id");
            String title = json.getString("title");

            Uri uri = ContentUris.withAppendedId(getImageExternalUri(), Long.parseLong(id));
            ContentResolver cr = this.context.getContentResolver();
            mediaCursor = cr.query(uri, new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME}, null, null, null);
            // A missing row, or a display name without a dot, leaves b false and yields a Fail
            // reply.
            if (mediaCursor.moveToNext()) {
                String displayName = CursorUtil.getStringValue(mediaCursor, 0).first;
                int index = displayName.lastIndexOf(".");
                if(index!=-1) {
                    String ext = displayName.substring(index);

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, title);
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, title+ext);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) // is_pending came with Android 10
                        values.put("is_pending", 1);
                    int nRev = cr.update(uri, values, null, null);

                    // is_pending is cleared only after the rename took effect. If clearing it
                    // updates no row, nRev becomes 0 and the result is Fail.
                    if(nRev>0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.clear();
                        values.put("is_pending", 0);
                        nRev = cr.update(uri, values, null, null);
                    }

                    mediaCursor.close();
                    // The re-query only logs the new title; success depends on the update count
                    // and on the row still being readable.
                    mediaCursor = cr.query(uri, new String[]{MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.DISPLAY_NAME}, null, null, null);
                    if (mediaCursor.moveToNext()) {
                        Log.i("UpdateImage", CursorUtil.getStringValue(mediaCursor, 0).first);
                        b = nRev >= 1;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }

        task.status = (short)(b?TaskStatus.kTaskStatusFinish.ordinal():TaskStatus.kTaskStatusFail.ordinal());
        SendMessage("1", task);

        return b;
    }


    //重新扫描外部存储，让媒体库更新
    public void callBroadCast() {
        // From API 14 on, the external storage root path is scanned; older versions broadcast
        // ACTION_MEDIA_MOUNTED for the same root. Results are only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.e("-->", " >= 14");
            MediaScannerConnection.scanFile(this.context, new String[] {
                            Environment.getExternalStorageDirectory().toString() },
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.e("ExternalStorage", "Scanned " + path + ":");
                            Log.e("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        }
        else {
            Log.e("-->", " < 14");
            this.context.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }

    }

    /**
     * Deletes one image's file and its media row, and reports whether the image is gone. Any of
     * three outcomes counts as success: the row was deleted, the file was deleted, or a re-query
     * finds no row left. A row missing at the start returns false.
     */
    public boolean deleteFromContentResolver(long id)
    {
        Uri uri = ContentUris.withAppendedId(getImageExternalUri(), id);
        Cursor c = null;
        boolean del_file = false;
        try {
            c = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (c != null && c.moveToFirst()) {
                String path = CursorUtil.getStringValue(c, MediaStore.Images.ImageColumns.DATA).first;

                // The path is read from the row before the row is deleted. Deleting the file and
                // deleting the row are independent, and either one succeeding counts.
                if(path!=null) {
                    File file = new File(path);
                    if(file.exists())
                        del_file = file.delete();
                }

                int row = this.context.getContentResolver().delete(uri, null, null);
                boolean ret = row > 0 || del_file;

                if(!ret) {
                    c.close();
                    c = this.context.getContentResolver().query(uri, new String[]{ MediaStore.Images.Media.DATA}, null, null, null);
                    // A null cursor on the re-query is treated as the row being gone.
                    if(c==null)
                        return true;

                    // 记录已不存在即视为删除成功
                    return c.getCount()<=0;
                 }

                return ret;
            }
        } catch(Exception e){
            e.printStackTrace();
            // On an exception, the answer is whether at least the file was deleted.
            return del_file;
        }
        finally {
            if(c!=null)
                c.close();
        }
        return false;

    }

    /**
     * task.data is plain UTF-8 JSON with an 'id'. The reply is '1' with Finish or Fail taken from
     * deleteFromContentResolver, and a parse error sends the same Fail reply.
     */
    public boolean deleteOneImage(AndroidTask task)
    {
        byte[] buf = (byte[]) task.data;

        String infoStr;
        try {
            infoStr = new String(buf, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(infoStr);
            String id = json.getString("id");
            boolean b = deleteFromContentResolver(Long.parseLong(id));
            task.status = (short)(b?TaskStatus.kTaskStatusFinish.ordinal():TaskStatus.kTaskStatusFail.ordinal());
            SendMessage("1", task);

            return b;

        } catch (Exception e) {
            e.printStackTrace();

        }

        task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
        SendMessage("1", task);
        return false;
    }

    /**
     * Sends every image on disk, newest taken first, as one SendImageList message per image with
     * metadata and thumbnail, then a closing '1'. It reads all metadata and closes that cursor
     * first, then loads the whole thumbnail table into a map from image id to thumbnail path, so
     * only one cursor is open at a time. It returns true in every case; failure or abort is
     * carried in task.status.
     */
    public boolean getImageThumbnails(AndroidTask task)
    {
        List<ImageInfo> imageInfos = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor mediaCursor = null;
        try {
            mediaCursor = resolver.query(getImageExternalUri(), null, MediaStore.Images.Media._ID+" != 0", null, MediaStore.Images.ImageColumns.DATE_TAKEN+" desc");
            if(mediaCursor!=null) {
                while (mediaCursor.moveToNext() && task.status!=TaskStatus.kTaskStatusAbort.ordinal()) {
                    String path = CursorUtil.getStringValue(mediaCursor, MediaStore.Images.Media.DATA).first;
                    // Rows whose file is missing get no message.
                    if(!new File(path).exists())
                        continue;

                    ImageInfo info = new ImageInfo();
                    info.imageId = CursorUtil.getLongValue(mediaCursor, MediaStore.Images.Media._ID).first +"";
                    info.path = path;
                    info.width = getImageWidth(mediaCursor);
                    info.height = getImageHeight(mediaCursor);
                    info.sourceSize = CursorUtil.getLongValue(mediaCursor, MediaStore.Images.ImageColumns.SIZE).first;
                    info.title = CursorUtil.getStringValue(mediaCursor, MediaStore.Images.ImageColumns.TITLE).first;

                    long dateTaken = CursorUtil.queryMediaDateTimeMilliseconds(mediaCursor);
                    info.dateTaken = StringUtils.getDateFormatted(dateTaken);

                    imageInfos.add(info);
                }
                mediaCursor.close();
                mediaCursor = null;

                // If the task was aborted during the first pass, no images are sent, only the
                // closing message.
                if(task.status!=TaskStatus.kTaskStatusAbort.ordinal()) {

                    Map<String, String> thumbNails = new HashMap<>();
                    // 缩略图
                    mediaCursor = resolver.query(getThumbnailExternalUri(),
                            new String[]{MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA},
                            null,
                            null,
                            null);
                    if(mediaCursor!=null) {
                        while (mediaCursor.moveToNext()) {
                            thumbNails.put(CursorUtil.getStringValue(mediaCursor, 0).first, CursorUtil.getStringValue(mediaCursor, 1).first);
                        }
                        mediaCursor.close();
                        mediaCursor = null;
                    }

                    for(int i=0; i<imageInfos.size(); i++) {
                        ImageInfo oneImage = imageInfos.get(i);
                        // Keys are image ids as strings from the thumbnail table, matched against
                        // the string id stored in ImageInfo.
                        if(thumbNails.containsKey(oneImage.imageId))
                        {
                            // path is swapped to the thumbnail file for reading and then restored,
                            // so the message reports the original path and any generated thumbnail
                            // decodes the original.
                            String srcPath = oneImage.path;
                            oneImage.path = thumbNails.get(""+oneImage.imageId);
                            readFileAsThumbnail(oneImage);
                            oneImage.path = srcPath;
                            if(oneImage.thumbnail==null) {
                                oneImage.thumbnail = getThumbnail(Long.parseLong(oneImage.imageId), oneImage.path);
                                oneImage.thumbnail_length = oneImage.thumbnail == null ? 0 : oneImage.thumbnail.length;
                            }
                        }
                        else {
                            // Below 1 MiB, the original file is sent whole as the thumbnail. For
                            // example, a 600 KiB JPEG goes as it is, while a 3 MiB one is scaled
                            // down to 96x96.
                            if(oneImage.sourceSize<1024*1024){
                                readFileAsThumbnail(oneImage);
                                if (oneImage.thumbnail == null) {
                                    oneImage.thumbnail = getThumbnail(Long.parseLong(oneImage.imageId), oneImage.path);
                                    oneImage.thumbnail_length = oneImage.thumbnail == null ? 0 : oneImage.thumbnail.length;
                                }
                            } else {
                                oneImage.thumbnail = getThumbnail(Long.parseLong(oneImage.imageId), oneImage.path);
                                oneImage.thumbnail_length = oneImage.thumbnail == null ? 0 : oneImage.thumbnail.length;
                            }
                        }
                        // start and end both equal i, so each message carries one image.
                        SendImageList(task, imageInfos, i, i);
                        // Dropping the bytes after sending keeps at most one thumbnail in memory
                        // while imageInfos holds every record.
                        oneImage.thumbnail = null;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            task.status = (short)TaskStatus.kTaskStatusFail.ordinal();
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }
        // Finish is set only when neither an abort nor an exception set another status.
        if(task.status!=TaskStatus.kTaskStatusAbort.ordinal() && task.status!=TaskStatus.kTaskStatusFail.ordinal())
         task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();
        imageInfos.clear();
        SendMessage("1", task);

        return true;
    }

    /**
     * Loads the whole file at oneImage.path into thumbnail and thumbnail_length. A missing file or
     * an exception leaves both unchanged.
     */
    private void readFileAsThumbnail(ImageInfo oneImage)
    {
        try {
            File f = new File(oneImage.path);
            if(!f.exists())
                return;
            FileInputStream inS = new FileInputStream(f);
            // The length is cast to int. Callers pass only thumbnail files or originals under 1
            // MiB or 16 KiB.
            int len = (int) f.length();
            byte[] buf = new byte[len];
            inS.read(buf, 0, buf.length);
            oneImage.thumbnail = buf;
            oneImage.thumbnail_length = buf.length;
            inS.close();
        }catch (Exception e)
        {
            e.printStackTrace();

        }
    }

    /**
     * Builds one byte message for images start..end inclusive. The first kHeaderLength bytes hold
     * a zero-padded JSON array of strings, two per image: its info JSON length and its thumbnail
     * length. After the header come each image's info JSON and then its thumbnail, in order.
     * Example: one image with 200 bytes of info and a 3000-byte thumbnail gives ["200","3000"] in
     * a 512-byte header, info at 512..711 and the thumbnail at 712..3711, 3712 bytes in all.
     */
    void SendImageList(AndroidTask task, List<ImageInfo> imageInfos, int start, int end) {

        JSONArray jsonArray = new JSONArray();
        int len = kHeaderLength;
        try {
            for(int i=start; i<=end; i++) {
                ImageInfo image = imageInfos.get(i);
                JSONObject json = new JSONObject();
                json.put("imageId", image.imageId);
                json.put("title", image.title);
                json.put("path", image.path);
                json.put("width", image.width + "");
                json.put("height", image.height + "");
                json.put("sourceSize", image.sourceSize + "");
                json.put("dateTaken", image.dateTaken);

                // infoByte is kept on the ImageInfo so the second loop copies the same bytes the
                // first loop measured.
                image.infoByte = json.toString().getBytes(StandardCharsets.UTF_8);
                jsonArray.put(image.infoByte.length + "");
                len += image.infoByte.length;
                // A null thumbnail or a zero length counts as 0 in both the header and the total,
                // and nothing is copied for it.
                jsonArray.put(((image.thumbnail == null||image.thumbnail_length==0) ? 0 : image.thumbnail_length) + "");

                len += (image.thumbnail == null||image.thumbnail_length==0) ? 0 : image.thumbnail_length;
            }


            // 构造值
            byte[] bytes = new byte[len];
            Arrays.fill(bytes, (byte)0);

            // The header array must fit in 512 bytes. A longer one makes arraycopy throw; the
            // catch absorbs it and nothing is sent.
            byte[] infobytes = jsonArray.toString().getBytes(StandardCharsets.UTF_8);
            System.arraycopy(infobytes, 0, bytes, 0, infobytes.length);

            // 复制数据到一个字节数据
            int pos = kHeaderLength;
            for(int i=start; i<=end; i++) {
                ImageInfo image = imageInfos.get(i);
                System.arraycopy(image.infoByte, 0, bytes, pos, image.infoByte.length);
                pos = pos + image.infoByte.length;
                if(image.thumbnail!=null&&image.thumbnail_length!=0)
                {
                    System.arraycopy(image.thumbnail, 0, bytes, pos, image.thumbnail_length);
                    pos = pos + image.thumbnail_length;
                }
            }

            SendMessageByteArray(bytes, task);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs the DATA path of each row in the external image collection.
     */
    public void getImagesPath() {
        Cursor mediaCursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Images.Media._ID+" != 0",
                null,
                null);
        if(mediaCursor!=null) {
            if (mediaCursor.moveToFirst()) {
                do {
                    String path = mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    Log.i("Image path ", path + "");

                } while (mediaCursor.moveToNext());
            }
            mediaCursor.close();
        }
    }

    /**
     * Replies with the count and total byte size of the images in the camera bucket, as JSON. A
     * parse error returns false without a reply.
     */
    private boolean getCameraImageCount(AndroidTask task, byte[] bytes, int offset)
    {
        int index = ByteUtils.searchByte(bytes, (byte)0x00, offset+1);

        try {
            String infoStr = new String(bytes, offset+1, index-offset-1, StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(infoStr);
            task.deviceId = jsonObject.getString("uuid");
            Pair<Long, Long> pair = queryCameraImageCountAndSize();
            JSONObject json = new JSONObject();
            json.put("count", pair.first);
            json.put("size", pair.second);
            task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();

            AndroidObject info = new AndroidObject();
            info.dataStr = json.toString();
            info.uuid = task.deviceId;
            info.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
            info.type = AndroidObject.kIAUObjectContentTypeString;

            return sendQuickCommand(task, info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Sends the count and total size of the whole image collection as plain JSON through
     * SendMessage, not sendQuickCommand, and reads no request payload.
     */
    private boolean getImageCount(AndroidTask task)
    {
        Pair<Long, Long> pair = queryImageCountAndSize();
        JSONObject json = new JSONObject();
        try {
            json.put("count", pair.first);
            json.put("size", pair.second);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jStr = json.toString();
        task.status = (short)TaskStatus.kTaskStatusFinish.ordinal();

        return SendMessage(jStr, task);
    }

    @Override
    public boolean DoCommand(AndroidTask task) {
        // Returns false for every task; this module handles its commands in RecvCommand.
        return false;
    }

    /**
     * Picks a handler by command type. Versioned commands start task.data with the protocol
     * version as decimal text ended by a NUL. Only 1.0 is handled; any other version or a parse
     * error breaks out and returns false with no reply. Unversioned commands read task.data
     * themselves. Only the image-count and image-list branches go through b; the rest return their
     * handler's result.
     */
    @Override
    public boolean RecvCommand(AndroidTask task)
    {
        boolean b = false;
        switch (AndroidCommand.valueOf(task.commandType))
        {
            case kCommandTypeGetImageCountAndSize:
                b = getImageCount(task);
                break;
            case kCommandTypeGetCameraImageCountAndSize:
                try {

                    byte[] bytes = (byte[]) task.data;
                    // index is the NUL after the version; handlers search for the next NUL
                    // starting at index+1.
                    int index = ByteUtils.searchByte(bytes, (byte)0x00);
                    int nVersion = Integer.parseInt(new String(bytes, 0, index, StandardCharsets.UTF_8));
                    if(nVersion==AndroidCommandVersion.kIAUProtocolVersion_1_0) {
                        return getCameraImageCount(task, bytes, index);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case kCommandTypeDoImageDelete:
                return deleteOneImage(task);
            case kCommandTypeDoImageUpdate:
                return updateImage(task);
            case kCommandTypeDoImageSave:
                return DoImageSave(task);
            case kCommandTypeDoImageSaveNewMode:
                try {
                    byte[] bytes = (byte[]) task.data;
                    int index = ByteUtils.searchByte(bytes, (byte)0x00);
                    int nVersion = Integer.parseInt(new String(bytes, 0, index, StandardCharsets.UTF_8));
                    if(nVersion==AndroidCommandVersion.kIAUProtocolVersion_1_0) {
                        return DoImageSaveNewMode(task, bytes, index);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case kCommandTypeDoMoveImagesToAlbum:
                try {
                    byte[] bytes = (byte[]) task.data;
                    int index = ByteUtils.searchByte(bytes, (byte) 0x00);
                    int nVersion = Integer.parseInt(new String(bytes, 0, index, StandardCharsets.UTF_8));
                    if (nVersion == AndroidCommandVersion.kIAUProtocolVersion_1_0) {
                        return copyImageToAlbum(task, bytes, index, true);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case kCommandTypeDoCopyImagesToAlbum:
                try {
                    byte[] bytes = (byte[]) task.data;
                    int index = ByteUtils.searchByte(bytes, (byte)0x00);
                    int nVersion = Integer.parseInt(new String(bytes, 0, index, StandardCharsets.UTF_8));
                    if(nVersion==AndroidCommandVersion.kIAUProtocolVersion_1_0) {
                        return copyImageToAlbum(task, bytes, index, false);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case kCommandTypeGetImageListInAlbum:
                try {
                    byte[] bytes = (byte[]) task.data;
                    int index = ByteUtils.searchByte(bytes, (byte)0x00);
                    int nVersion = Integer.parseInt(new String(bytes, 0, index, StandardCharsets.UTF_8));
                    if(nVersion==AndroidCommandVersion.kIAUProtocolVersion_1_0) {
                        return  getImageListInAlbum(task, bytes, index);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case kCommandTypeDoCreatePhotoAlbum:
                try {
                    byte[] bytes = (byte[]) task.data;
                    int index = ByteUtils.searchByte(bytes, (byte)0x00);
                    int nVersion = Integer.parseInt(new String(bytes, 0, index, StandardCharsets.UTF_8));
                    if(nVersion==AndroidCommandVersion.kIAUProtocolVersion_1_0) {
                        return createOneAlbum(task, bytes, index);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case kCommandTypeGetImageAlbumList:
                try {
                    byte[] bytes = (byte[]) task.data;
                    int index = ByteUtils.searchByte(bytes, (byte)0x00);
                    int nVersion = Integer.parseInt(new String(bytes, 0, index, StandardCharsets.UTF_8));
                    if(nVersion==AndroidCommandVersion.kIAUProtocolVersion_1_0) {
                        return getImageAlbumList(task, bytes, index);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case kCommandTypeGetImageList:
                b = getImageThumbnails(task);
                break;
            case kCommandTypeGetCameraImageList:
                try {
                    byte[] bytes = (byte[]) task.data;
                    int index = ByteUtils.searchByte(bytes, (byte)0x00);
                    int nVersion = Integer.parseInt(new String(bytes, 0, index, StandardCharsets.UTF_8));
                    if(nVersion==AndroidCommandVersion.kIAUProtocolVersion_1_0) {
                        return getCameraImageList(task, bytes, index);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case kCommandTypeGetImageListNewMode:
                try {
                    byte[] bytes = (byte[]) task.data;
                    int index = ByteUtils.searchByte(bytes, (byte)0x00);
                    int nVersion = Integer.parseInt(new String(bytes, 0, index, StandardCharsets.UTF_8));
                    if(nVersion==AndroidCommandVersion.kIAUProtocolVersion_1_0) {
                        return getImageListNewMode(task, bytes, index);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case kCommandTypeGetImageThumbnailNewMode:
                try {
                    byte[] bytes = (byte[]) task.data;
                    int index = ByteUtils.searchByte(bytes, (byte)0x00);
                    int nVersion = Integer.parseInt(new String(bytes, 0, index, StandardCharsets.UTF_8));
                    if(nVersion==AndroidCommandVersion.kIAUProtocolVersion_1_0) {
                        return getImageThumbnailNewMode(task, bytes, index);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case kCommandTypeDoImageDeleteNewMode:
                try {
                    byte[] bytes = (byte[]) task.data;
                    int index = ByteUtils.searchByte(bytes, (byte)0x00);
                    int nVersion = Integer.parseInt(new String(bytes, 0, index, StandardCharsets.UTF_8));
                    if(nVersion==AndroidCommandVersion.kIAUProtocolVersion_1_0) {
                        return deleteImage(task, bytes, index);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case kCommandTypeDoDeleteAllImages:
                try{
                    byte[] bytes = (byte[]) task.data;
                    int index = ByteUtils.searchByte(bytes, (byte)0x00);
                    int nVersion = Integer.parseInt(new String(bytes, 0, index, StandardCharsets.UTF_8));
                    if(nVersion==AndroidCommandVersion.kIAUProtocolVersion_1_0) {
                        return deleteAllPhotos(task, bytes, index);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
        }

        return b;
    }

    /**
     * Counts rows and sums their SIZE column over getImageExternalUri. A null cursor gives (0, 0),
     * and an exception returns whatever was summed so far.
     */
    public Pair<Long, Long> queryImageCountAndSize() {
        long cnt = 0;
        long totalSize = 0;
        Cursor cursor = null;
        try {
            ContentResolver resolver = this.context.getContentResolver();
            cursor = resolver.query(getImageExternalUri(),
                    new String[]{MediaStore.Images.Media.SIZE},
                    null,
                    null,
                    null);
            if(cursor==null)
                return new Pair<>(cnt, totalSize);
            while (cursor.moveToNext()) {
                totalSize += CursorUtil.getLongValue(cursor, 0).first;
                cnt++;
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if(cursor!=null)
                cursor.close();
        }

        return new Pair<>(cnt, totalSize);
    }


    /**
     * Same sum, restricted to rows whose bucket name equals FileUtil.DIRECTORY_CAMERA; it reads
     * column 0 directly instead of going through CursorUtil.
     */
    public Pair<Long, Long> queryCameraImageCountAndSize() {

        long cnt = 0;
        long totalSize = 0;
        Cursor cursor = null;
        try {
            ContentResolver resolver = this.context.getContentResolver();
            cursor = resolver.query(getImageExternalUri(),
                    new String[]{MediaStore.Images.Media.SIZE},
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME+"=?",
                    new String[]{FileUtil.DIRECTORY_CAMERA},
                    null);
            if(cursor==null)
                return new Pair<>(cnt, totalSize);
            while (cursor.moveToNext()) {
                totalSize += cursor.getLong(0);
                cnt++;
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if(cursor!=null)
                cursor.close();
        }

        return new Pair<>(cnt, totalSize);
    }

    /**
     * Receives the media manager's result for a batch delete and answers the task. It holds only
     * the task id and looks the task up through DhModuleManager when the event arrives; a task
     * that no longer exists is ignored.
     */
    public static class ImageCallbackListener implements TypeIdCallbackListener
    {
        private long taskId;

        public long getTaskId() {
            return taskId;
        }

        public void setTaskId(long taskId) {
            this.taskId = taskId;
        }

        /**
         * Ids reported back as changed. propertyChange iterates this list into the reply, so it
         * must be set before the event arrives.
         */
        private ArrayList<Long> modifyIds;

        public ArrayList<Long> getModifyIds() {
            return modifyIds;
        }

        @Override
        public void setModifyIds(ArrayList<Long> modifyIds) {
            this.modifyIds = modifyIds;
        }



        @Override
        public void propertyChange(PropertyChangeEvent event) {

            Log.d("hello", "");
            AndroidTask task = DhModuleManager.getInstance().getAndroidTask(null, taskId);
            if(task==null)
                return;

            // The event's new value is an Integer; -1 is treated as Finish and every other value
            // as Fail.
            Integer result = (Integer)event.getNewValue();
            Log.d("Async-call-result", "" + result);

            // The reply goes through the module registered for the image count command rather than
            // through a reference held here.
            DhModule module = DhModuleManager.getInstance().getModule(AndroidCommand.kCommandTypeGetImageCountAndSize);

            task.status = (short) (result==-1?TaskStatus.kTaskStatusFinish.ordinal(): TaskStatus.kTaskStatusFail.ordinal());

            AndroidObject info = new AndroidObject();
            info.uuid = task.deviceId;
            info.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
            info.type = AndroidObject.kIAUObjectContentTypeString;

            JSONArray jsonArray = new JSONArray();
            for(Long longId:modifyIds) {
                jsonArray.put(longId);
            }

            // The reply lists the ids from modifyIds as a JSON array, whatever the status.
            info.dataStr = jsonArray.toString();
            Log.d("image list: ", info.dataStr);
            module.sendQuickCommand(task, info);

        }
    }

    /**
     * Mutable record filled by the queries and read by the reply builders; a field left at its
     * default was not read.
     */
    public static class ImageInfo
    {
        public String imageId;
        public String title = null;
        public String path = null;
        public long width = 0;
        public long height = 0;
        public long sourceSize = 0;
        public String dateTaken = null;
        /**
         * thumbnail and thumbnail_length are set together, and SendImageList trusts
         * thumbnail_length when copying.
         */
        public byte[] thumbnail = null;
        public int thumbnail_length = 0;
        /**
         * Scratch bytes of the info JSON, written in SendImageList's first loop and read in its
         * second.
         */
        public byte[] infoByte = null;
        public String bucketName = null;
        public String bucketId = null;
        public String displayName = null;
    }

    public static final int moduleVersion_= 9;

}
