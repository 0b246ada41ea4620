/*
 * Drives the video commands end to end under Robolectric with media-scanner and video-retriever
 * shadows. Each test sends a command code and payload through Phone, then checks the returned
 * frames, the files under the public Movies directory and the MediaStore rows. start() runs before
 * every test and leaves one encoded, scanned clip, so counts and lists expect that clip unless a
 * test adds files. New-mode commands take a payload built by version() and answer with deflated
 * text read back through inflated().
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

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidTask.TaskStatus;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import desktop.Desktop;
import device.ShadowMediaScanner;
import device.ShadowVideoRetriever;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaScanner.class, ShadowVideoRetriever.class})
public class VideoModuleTest {
    private static final int FINISH = TaskStatus.kTaskStatusFinish.ordinal();
    private static final int FAIL = TaskStatus.kTaskStatusFail.ordinal();
    private static final String UUID = "{\"uuid\":\"u\"}";

    private Phone phone;
    private File clip;
    private long clipId;

    // Makes a placeholder video of 2048 zero bytes under the Movies directory, creating the
    // directory first. Tests that need only a file and its record use this directly.
    private static File video(String name) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[2048]);
        return file;
    }

    /** A four-second H.264 clip, one frame a second. */
    private static File clip(String name) throws Exception {
        File file = video(name);
        // One frame per second, so the four frames below make the four-second clip that
        // listNewMode expects.
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 1);
        for (int i = 0; i < 4; i++) {
            encoder.encodeNativeFrame(Picture.create(160, 120, ColorSpace.RGB));
        }
        encoder.finish();
        return file;
    }

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.next();
        clip = clip("clip.mp4");
        clipId = ImageModuleTest.scan(clip);
    }

    // Always version 1; a null text sends only the version and JSON parts, with nothing deflated
    // after them.
    private static byte[] version(String json, String text) {
        return Desktop.payload(1, json, text);
    }

    @Test
    public void countAndSize() throws Exception {
        // Only the clip from start() exists, so count is 1 and size is its length on disk.
        JSONObject json = new JSONObject(text(phone.call(AndroidCommand.kCommandTypeGetVideoCountAndSize.code, new byte[0]).get(0)));
        assertEquals(1, json.getInt("count"));
        assertEquals(clip.length(), json.getLong("size"));
    }

    @Test
    public void listWithThumbnails() throws Exception {
        List<Desktop.Frame> frames = phone.call(AndroidCommand.kCommandTypeGetVideoList.code, new byte[0]);
        // One data frame, then a status frame.
        assertEquals(2, frames.size());
        // The first 512 bytes hold a padded JSON array of lengths. lengths[0] is the size of the
        // info JSON starting at offset 512, and lengths[1] is the size of the thumbnail after it.
        // With [120, 900], the info spans bytes 512 to 631 and the thumbnail starts at 632.
        JSONArray lengths = new JSONArray(new String(frames.get(0).payload, 0, 512, StandardCharsets.UTF_8).trim());
        JSONObject info = new JSONObject(new String(frames.get(0).payload, 512, lengths.getInt(0), StandardCharsets.UTF_8));
        assertEquals("clip", info.getString("name"));
        int thumbnail = lengths.getInt(1);
        assertTrue(thumbnail > 0);
        assertEquals((byte) 0x89, frames.get(0).payload[512 + lengths.getInt(0)]);
        assertEquals("video/mp4", info.getString("format"));
        assertStatus(FINISH, frames.get(1));
    }

    @Test
    public void listNewMode() throws Exception {
        // No text part; the first frame inflates to a JSON array whose first entry must be the
        // clip.
        List<Desktop.Frame> frames = phone.call(AndroidCommand.kCommandTypeGetVideoListNewMode.code, version(UUID, null));
        JSONObject video = new JSONArray(inflated(frames.get(0))).getJSONObject(0);
        assertEquals(clipId, video.getLong("id"));
        assertEquals(clip.getPath(), video.getString("path"));
        // Four frames at one per second make four seconds, shown as 00:00:04.
        assertEquals("00:00:04", video.getString("playTime"));
        assertStatus(FINISH, frames.get(1));
    }

    @Test
    public void thumbnail() throws Exception {
        // The text names the clip by both id and path; the bytes rest() returns must start with
        // 0x89.
        Desktop.Frame reply = phone.call(AndroidCommand.kCommandTypeGetVideoThumbnailNewMode.code,
                version(UUID, "{\"id\":" + clipId + ",\"path\":\"" + clip.getPath() + "\"}")).get(0);
        assertStatus(FINISH, reply);
        assertEquals((byte) 0x89, rest(reply)[0]);
    }

    // True only while MediaStore still has a row for the id, since moveToFirst is false on an
    // empty cursor.
    private boolean recorded(long id) {
        try (Cursor row = phone.activity.getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), null, null, null, null)) {
            return row.moveToFirst();
        }
    }

    @Test
    public void deleteOneManyAndAll() throws Exception {
        // The old-mode delete takes plain JSON bytes, with id and isSdCard as strings, and must
        // remove both the file and its row.
        Desktop.Frame one = phone.call(AndroidCommand.kCommandTypeDoVideoDelete.code,
                ("{\"id\":\"" + clipId + "\",\"isSdCard\":\"1\"}").getBytes(StandardCharsets.UTF_8)).get(0);
        assertStatus(FINISH, one);
        assertFalse(clip.exists());
        assertFalse(recorded(clipId));

        long second = ImageModuleTest.scan(video("second.mp4"));
        // 99999 matches no record, so the reply lists only the id actually deleted: [second].
        Desktop.Frame many = phone.call(AndroidCommand.kCommandTypeDoVideoDeleteNewMode.code, version(UUID, "[" + second + ",99999]")).get(0);
        assertStatus(FINISH, many);
        assertEquals("[" + second + "]", inflated(many));

        long third = ImageModuleTest.scan(video("third.mp4"));
        // The clip and second are already gone, so deleting all returns just [third].
        Desktop.Frame all = phone.call(AndroidCommand.kCommandTypeDoDeleteAllVideos.code, version(UUID, null)).get(0);
        assertEquals("[" + third + "]", inflated(all));
        assertFalse(recorded(third));
    }

    @Test
    public void renameMovesTheFileAndTakesTheNextFreeName() throws Exception {
        File taken = video("holiday.mp4");
        // The path must be the one recorded under the id.
        assertStatus(FAIL, phone.call(AndroidCommand.kCommandTypeDoVideoUpdateNewMode.code, version(UUID,
                "{\"id\":" + clipId + ",\"name\":\"trip\",\"path\":\"" + taken.getPath() + "\",\"isSdCard\":1}")).get(0));
        assertTrue(taken.exists());
        // Renaming the clip to holiday collides with holiday.mp4, so the next free name in the
        // same directory, holiday(1).mp4, is taken and the clip's old file disappears.
        Desktop.Frame reply = phone.call(AndroidCommand.kCommandTypeDoVideoUpdateNewMode.code, version(UUID,
                "{\"id\":" + clipId + ",\"name\":\"holiday\",\"path\":\"" + clip.getPath() + "\",\"isSdCard\":1}")).get(0);
        assertStatus(FINISH, reply);
        File renamed = new File(taken.getParentFile(), "holiday(1).mp4");
        JSONObject json = new JSONObject(inflated(reply));
        assertEquals("holiday(1).mp4", json.getString("name"));
        assertEquals(renamed.getPath(), json.getString("path"));
        assertTrue(renamed.exists());
        assertFalse(clip.exists());
    }

    @Test
    public void saveNewModeScansTheFile() throws Exception {
        File added = video("added.mp4");
        // The text part is the file's path, deflated by version(); the JSON adds code 1 beside the
        // uuid.
        Desktop.Frame reply = phone.call(AndroidCommand.kCommandTypeDoVideoSaveNewMode.code,
                version("{\"uuid\":\"u\",\"code\":1}", added.getPath())).get(0);
        assertStatus(FINISH, reply);
        JSONObject info = header(reply).getJSONObject("info");
        assertEquals(added.getPath(), info.getString("path"));
        // The id in the reply's info must have a MediaStore row, showing the file was scanned.
        assertTrue(recorded(info.getLong("id")));
    }
}
