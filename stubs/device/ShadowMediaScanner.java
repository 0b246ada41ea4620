/*
 * Stand-in for the device's media scanner: a Robolectric shadow of MediaScannerConnection.scanFile.
 * It records each scanned image (a file that decodes) or video (by its name's content type) in the
 * media store stand-in, from the file itself: size, names, folder as bucket, and an image's size.
 * A video that jcodec decodes gets its duration (ms) and size too, and Robolectric's
 * ShadowMediaMetadataRetriever gets them with its middle frame, the one that ThumbnailUtils asks for.
 * The callback gets the file's uri, which names the volume (external_primary) as Android 10 and later
 * do, or null for a file that it doesn't keep.
 * Register it with @Config(shadows = ShadowMediaScanner.class).
 */
package device;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.net.URLConnection;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        // Each path is scanned and its callback run at once on the calling thread, whereas the
        // real MediaScannerConnection.scanFile connects to the scanner service and reports each
        // path later, on another thread.
        for (String path : paths) {
            Uri uri = scan(context, new File(path));
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }

    private static Uri scan(Context context, File file) {
        if (!file.isFile()) {
            return null;
        }
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        Uri table;
        if (mimeType != null && mimeType.startsWith("video/")) {
            table = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            decode(file, values);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            // A file whose content does not decode as a bitmap is not recorded, even with an image
            // extension, whereas the device's scanner judges a file's type from its extension.
            if (options.outWidth <= 0) {
                return null;
            }
            table = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            mimeType = options.outMimeType;
            values.put(MediaStore.MediaColumns.WIDTH, options.outWidth);
            values.put(MediaStore.MediaColumns.HEIGHT, options.outHeight);
        }
        String name = file.getName();
        File folder = file.getParentFile();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.BUCKET_ID, String.valueOf(folder.getPath().toLowerCase().hashCode()));
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.getName());

        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getPath()}, null)) {
            if (cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                resolver.update(uri, values, null, null);
                return uri;
            }
        }
        return resolver.insert(table, values);
    }

    static void decode(File file, ContentValues values) {
        Picture frame;
        Picture rgb;
        long duration;
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            duration = Math.round(grab.getVideoTrack().getMeta().getTotalDuration() * 1000);
            frame = grab.seekToSecondPrecise(duration / 2000.0).getNativeFrame();
            rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
        } catch (Exception e) {
            return;
        }
        byte[] data = rgb.getPlaneData(0);
        int width = frame.getCroppedWidth();
        int height = frame.getCroppedHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = ((frame.getStartY() + y) * frame.getWidth() + frame.getStartX() + x) * 3;
                pixels[y * width + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
            }
        }
        values.put(MediaStore.MediaColumns.DURATION, duration);
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addFrame(path, duration * 1000 / 2,
                Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
    }
}
