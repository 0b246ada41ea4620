/*
 * Tests the app's image commands end to end under Robolectric: each test sends a command over the
 * desktop link through Phone and checks the reply frames against picture files on disk and rows in
 * the media store. Before each test, start writes two noise pictures and scans them. One is a
 * 64x48 JPEG under DCIM/Camera and the other a 120x80 PNG under Pictures/Trip, so every count,
 * size, width and bucket below comes from those two files. Requests that take a version payload
 * are built by version(), and replies are unpacked with Phone's text, header, inflated and rest
 * helpers.
 */
package com.pelsaza;

import static com.pelsaza.Phone.assertStatus;
import static com.pelsaza.Phone.header;
import static com.pelsaza.Phone.inflated;
import static com.pelsaza.Phone.rest;
import static com.pelsaza.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidTask.TaskStatus;
import com.alsaren.util.ByteUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import desktop.Desktop;
import device.ShadowMediaScanner;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class ImageModuleTest {
    /**
     * Frame statuses are compared with these enum ordinals, so they follow the order of the
     * TaskStatus constants.
     */
    private static final int FINISH = TaskStatus.kTaskStatusFinish.ordinal();
    private static final int FAIL = TaskStatus.kTaskStatusFail.ordinal();
    /**
     * The smallest JSON header the version commands are sent with here.
     */
    private static final String UUID = "{\"uuid\":\"u\"}";

    /**
     * All five fields are set again in start before each test, so a test may delete or move the
     * pictures freely.
     */
    private Phone phone;
    private File camera;
    private File beach;
    private long cameraId;
    private long beachId;

    /** A small real picture: width x height of noise, so that it doesn't compress away. */
    static File picture(File file, int width, int height, Bitmap.CompressFormat format) throws Exception {
        int[] pixels = new int[width * height];
        Random random = new Random(width);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        // Creates the album folder (for example Camera or Trip) so the stream can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    static long scan(File file) {
        Uri[] uri = new Uri[1];
        // The callback stores the content Uri in a one-element array because a lambda can't assign
        // a local. The id is read as soon as scanFile returns, so the ShadowMediaScanner set on
        // this class must have run the callback by then.
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[]{file.getPath()}, null, (path, scanned) -> uri[0] = scanned);
        return ContentUris.parseId(uri[0]);
    }

    @Before
    public void start() throws Exception {
        phone = new Phone();
        // Takes the first frame off the link before any command is sent.
        phone.next();
        camera = picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/cam1.jpg"),
                64, 48, Bitmap.CompressFormat.JPEG);
        beach = picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trip/beach.png"),
                120, 80, Bitmap.CompressFormat.PNG);
        // The media ids are what the commands and row() use to find each picture.
        cameraId = scan(camera);
        beachId = scan(beach);
    }

    /**
     * Wraps a JSON header and an optional text part (null where a command takes none) in a version
     * 1 payload via Desktop.payload.
     */
    private static byte[] version(String json, String text) {
        return Desktop.payload(1, json, text);
    }

    /**
     * Looks up one media-store row by id. Callers close the cursor with try-with-resources, and an
     * empty cursor means the row is gone.
     */
    private Cursor row(long id) {
        ContentResolver resolver = phone.activity.getContentResolver();
        return resolver.query(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null, null, null, null);
    }

    @Test
    public void countsAndSizesOfAllAndOfTheCamera() throws Exception {
        // This command takes an empty payload and replies with plain UTF-8 JSON, not a version
        // reply. The count is 2 and the size is the sum of both files' lengths.
        JSONObject all = new JSONObject(text(phone.call(AndroidCommand.kCommandTypeGetImageCountAndSize.code, new byte[0]).get(0)));
        assertEquals(2, all.getInt("count"));
        assertEquals(camera.length() + beach.length(), all.getLong("size"));

        // The camera variant takes a version payload and answers with compressed JSON. Only
        // cam1.jpg lies under DCIM/Camera, so the count is 1.
        Desktop.Frame cam = phone.call(AndroidCommand.kCommandTypeGetCameraImageCountAndSize.code, version(UUID, null)).get(0);
        JSONObject counted = new JSONObject(inflated(cam));
        assertEquals(1, counted.getInt("count"));
        assertEquals(camera.length(), counted.getLong("size"));
    }

    @Test
    public void listWithThumbnailsSendsEachImageWithItsFile() throws Exception {
        // A large picture (no file bytes as its thumbnail) that no longer decodes is sent without one.
        File damaged = picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trip/wide.png"),
                700, 700, Bitmap.CompressFormat.PNG);
        // Scanned before being zeroed, so the media store still lists it with its old size.
        scan(damaged);
        // Same length, all zero bytes, so the file no longer decodes as a picture.
        Files.write(damaged.toPath(), new byte[(int) damaged.length()]);
        List<Desktop.Frame> frames = phone.call(AndroidCommand.kCommandTypeGetImageList.code, new byte[0]);
        // Three frames, one per scanned picture, followed by one closing status frame.
        assertEquals(4, frames.size());
        for (Desktop.Frame frame : frames.subList(0, 3)) {
            // Each image frame begins with a 512-byte field holding a JSON array of lengths. trim
            // drops its padding. Element 0 is the byte length of the info JSON that follows the
            // field, and the thumbnail runs from there to the end of the frame.
            JSONArray lengths = new JSONArray(new String(frame.payload, 0, 512, StandardCharsets.UTF_8).trim());
            int infoLength = lengths.getInt(0);
            JSONObject info = new JSONObject(new String(frame.payload, 512, infoLength, StandardCharsets.UTF_8));
            File file = new File(info.getString("path"));
            byte[] thumbnail = Arrays.copyOfRange(frame.payload, 512 + infoLength, frame.payload.length);
            if (file.equals(damaged)) {
                assertEquals(0, thumbnail.length);
                continue;
            }
            // Width arrives as a string. The damaged file has already been skipped, so only the
            // camera (64) and beach (120) pictures reach here.
            assertEquals(file.equals(camera) ? "64" : "120", info.getString("width"));
            // These pictures are small, so their thumbnail is the whole file.
            assertTrue(Arrays.equals(Files.readAllBytes(file.toPath()), thumbnail));
        }
        assertStatus(FINISH, frames.get(3));
    }

    @Test
    public void newModeListsAllTheCameraAndOneAlbum() throws Exception {
        // The first frame holds the compressed array of both images, and the second is the
        // finishing status.
        List<Desktop.Frame> all = phone.call(AndroidCommand.kCommandTypeGetImageListNewMode.code, version(UUID, null));
        JSONArray images = new JSONArray(inflated(all.get(0)));
        assertEquals(2, images.length());
        assertStatus(FINISH, all.get(1));

        JSONArray cameraList = new JSONArray(inflated(phone.call(AndroidCommand.kCommandTypeGetCameraImageList.code, version(UUID, null)).get(0)));
        assertEquals(1, cameraList.length());
        assertEquals(cameraId, cameraList.getJSONObject(0).getLong("imageId"));
        assertEquals(48, cameraList.getJSONObject(0).getLong("height"));

        // The list order isn't fixed, so the bucketId is taken from whichever entry is the beach
        // picture.
        String album = images.getJSONObject(0).getLong("imageId") == beachId
                ? images.getJSONObject(0).getString("bucketId") : images.getJSONObject(1).getString("bucketId");
        List<Desktop.Frame> inAlbum = phone.call(AndroidCommand.kCommandTypeGetImageListInAlbum.code,
                version(UUID, "{\"albumId\":\"" + album + "\"}"));
        JSONArray trip = new JSONArray(inflated(inAlbum.get(0)));
        assertEquals(1, trip.length());
        assertEquals("beach.png", trip.getJSONObject(0).getString("displayName"));
        // The album's closing frame echoes the requested albumId in its header info.
        assertEquals(album, header(inAlbum.get(1)).getJSONObject("info").getString("albumId"));
    }

    @Test
    public void albumListCountsEachBucket() throws Exception {
        Desktop.Frame reply = phone.call(AndroidCommand.kCommandTypeGetImageAlbumList.code, version(UUID, null)).get(0);
        assertStatus(FINISH, reply);
        JSONArray albums = new JSONArray(inflated(reply));
        assertEquals(2, albums.length());
        for (int i = 0; i < 2; i++) {
            assertTrue(Arrays.asList("Camera", "Trip").contains(albums.getJSONObject(i).getString("bucketName")));
            assertEquals(1, albums.getJSONObject(i).getInt("count"));
        }
    }

    @Test
    public void thumbnailOfALargeImageIsAMicroJpeg() throws Exception {
        // Precondition: beach.png must be past 16 KB, so this covers the large-image thumbnail
        // case.
        assertTrue(beach.length() > 16 * 1024);
        Desktop.Frame reply = phone.call(AndroidCommand.kCommandTypeGetImageThumbnailNewMode.code,
                version(UUID, "{\"id\":" + beachId + ",\"path\":\"" + beach.getPath() + "\"}")).get(0);
        assertStatus(FINISH, reply);
        // The bytes after the reply's JSON header are the thumbnail. FF D8 is the JPEG
        // start-of-image marker, and the decoded image is 96x96.
        byte[] jpeg = rest(reply);
        Bitmap thumbnail = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
        assertEquals(96, thumbnail.getWidth());
        assertEquals(96, thumbnail.getHeight());
    }

    /**
     * Every step goes through uploadStep under its fixed task id and always names the upload
     * upload.png.
     */
    private Desktop.Frame saveStep(String step, byte[] data) throws Exception {
        return phone.uploadStep(AndroidCommand.kCommandTypeDoImageSave.code, "upload.png", step, data);
    }

    @Test
    public void saveInStepsStoresTheUploadAndRecordsIt() throws Exception {
        byte[] png = Files.readAllBytes(beach.toPath());
        // Step 0 opens the upload, each step 1 appends a chunk (split here at byte 100), and step
        // 2 finishes it.
        saveStep("0", new byte[0]);
        saveStep("1", Arrays.copyOf(png, 100));
        saveStep("1", Arrays.copyOfRange(png, 100, png.length));
        Desktop.Frame done = saveStep("2", new byte[0]);
        assertStatus(FINISH, done);
        // The final reply's JSON ends at the first NUL.
        int end = ByteUtils.searchByte(done.payload, (byte) 0);
        JSONObject info = new JSONObject(new String(done.payload, 0, end, StandardCharsets.UTF_8));
        File upload = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "upload.png");
        assertEquals(upload.getPath(), info.getString("path"));
        // The width is 120 because the uploaded bytes are beach.png's.
        assertEquals("120", info.getString("width"));
        assertTrue(Arrays.equals(png, Files.readAllBytes(upload.toPath())));
        // The returned imageId must already have a media-store row.
        try (Cursor row = row(info.getLong("imageId"))) {
            assertTrue(row.moveToFirst());
        }
    }

    @Test
    public void saveNewModeRecordsTheFileAndFailsWhereItIsGone() throws Exception {
        // The file is written but not scanned, so the save command itself must record it.
        File added = picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "added.jpg"),
                30, 20, Bitmap.CompressFormat.JPEG);
        Desktop.Frame reply = phone.call(AndroidCommand.kCommandTypeDoImageSaveNewMode.code,
                version("{\"uuid\":\"u\",\"code\":1}", added.getPath())).get(0);
        assertStatus(FINISH, reply);
        JSONObject info = header(reply).getJSONObject("info");
        assertEquals(added.getPath(), info.getString("path"));
        // Height 20 comes from the 30x20 picture, returned as a string.
        assertEquals("20", info.getString("height"));

        // A path with no file behind it yields the Fail status.
        Desktop.Frame gone = phone.call(AndroidCommand.kCommandTypeDoImageSaveNewMode.code,
                version("{\"uuid\":\"u\",\"code\":1}", added.getPath() + ".gone")).get(0);
        assertStatus(FAIL, gone);
    }

    @Test
    public void renameChangesTitleAndDisplayName() throws Exception {
        // This command takes bare JSON with the id as a string. Renaming to "sunset" keeps the
        // .png extension in the display name.
        Desktop.Frame reply = phone.call(AndroidCommand.kCommandTypeDoImageUpdate.code,
                ("{\"id\":\"" + beachId + "\",\"title\":\"sunset\"}").getBytes(StandardCharsets.UTF_8)).get(0);
        assertStatus(FINISH, reply);
        try (Cursor row = row(beachId)) {
            row.moveToFirst();
            assertEquals("sunset", row.getString(row.getColumnIndex(MediaStore.Images.Media.TITLE)));
            assertEquals("sunset.png", row.getString(row.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
        }
    }

    @Test
    public void deleteOneManyAndAll() throws Exception {
        // Single delete removes both the file and its media row.
        assertStatus(FINISH, phone.call(AndroidCommand.kCommandTypeDoImageDelete.code,
                ("{\"id\":\"" + cameraId + "\"}").getBytes(StandardCharsets.UTF_8)).get(0));
        assertFalse(camera.exists());
        try (Cursor row = row(cameraId)) {
            assertFalse(row.moveToFirst());
        }

        // Rewrites cam1.jpg and rescans it, because the row and file were just deleted. The new id
        // replaces the old one.
        cameraId = scan(picture(camera, 64, 48, Bitmap.CompressFormat.JPEG));
        Desktop.Frame many = phone.call(AndroidCommand.kCommandTypeDoImageDeleteNewMode.code,
                version(UUID, "[" + cameraId + ",99999]")).get(0);
        assertStatus(FINISH, many);
        assertEquals("[" + cameraId + "]", inflated(many));
        assertFalse(camera.exists());

        // Only beach is left at this point, so delete-all reports just its id.
        Desktop.Frame all = phone.call(AndroidCommand.kCommandTypeDoDeleteAllImages.code, version(UUID, null)).get(0);
        assertEquals("[" + beachId + "]", inflated(all));
        assertFalse(beach.exists());
    }

    @Test
    public void createAlbumStoresItsLogoPicture() throws Exception {
        Desktop.Frame reply = phone.call(AndroidCommand.kCommandTypeDoCreatePhotoAlbum.code,
                version(UUID, "{\"albumName\":\"Party\"}")).get(0);
        assertStatus(FINISH, reply);
        // Creating an album writes a logo.png into Pictures/<albumName>.
        File logo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Party/logo.png");
        assertTrue(logo.exists());
        assertEquals("Party", header(reply).getJSONObject("info").getString("bucketName"));
    }

    /**
     * Builds the copy/move request. albumId "7" and albumName "Best" are fixed, and albumDir is
     * the target folder.
     */
    private static String toAlbum(long id, File image, String albumDir) {
        return "{\"imageId\":" + id + ",\"imagePath\":\"" + image.getPath() + "\",\"albumId\":\"7\",\"albumName\":\"Best\",\"albumDir\":\"" + albumDir + "\"}";
    }

    @Test
    public void copyKeepsTheImageAndMoveTakesIt() throws Exception {
        File best = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Best");
        Desktop.Frame copied = phone.call(AndroidCommand.kCommandTypeDoCopyImagesToAlbum.code,
                version(UUID, toAlbum(beachId, beach, best.getPath()))).get(0);
        assertStatus(FINISH, copied);
        assertTrue(beach.exists());
        assertTrue(new File(best, "beach.png").exists());

        // The copy already put beach.png in Best, so the moved file is named beach(1).png.
        Desktop.Frame moved = phone.call(AndroidCommand.kCommandTypeDoMoveImagesToAlbum.code,
                version(UUID, toAlbum(beachId, beach, best.getPath()))).get(0);
        assertStatus(FINISH, moved);
        assertFalse(beach.exists());
        File second = new File(best, "beach(1).png");
        assertEquals(second.getPath(), new JSONObject(inflated(moved)).getString("imagePath"));
        // The move keeps the same media id and updates that row's DATA path to the new file.
        try (Cursor row = row(beachId)) {
            row.moveToFirst();
            assertEquals(second.getPath(), row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA)));
        }
    }
}
