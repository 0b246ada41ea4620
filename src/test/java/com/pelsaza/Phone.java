package com.pelsaza;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alsaren.util.ByteUtils;
import com.alsaren.util.CommandBytesStream;
import com.pelsaza.ui.HomeActivity;

import org.json.JSONObject;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import desktop.Desktop;

/**
 * The app as the start launches it, and a desktop on its
 * USB link whose frames are read in the background while the main looper runs.
 */
public class Phone {
    public static final int DOING = 2;

    public final File volume;
    public final HomeActivity activity;
    public final Desktop desktop;
    private final BlockingQueue<Desktop.Frame> frames = new LinkedBlockingQueue<>();
    private long nextTaskId = 100;

    public Phone() throws Exception {
        this(new Intent().putExtra(com.pelsaza.service.CommunicateService.EXTRA_ID, 7L));
    }

    public Phone(Intent intent) throws Exception {
        activity = Start.launch(intent);
        volume = Start.volume;
        File info = new File(activity.getExternalFilesDir(null), HomeActivity.SERVER_INFO_FILE);
        String port = Files.readAllLines(info.toPath()).get(0).substring("port=".length());
        desktop = new Desktop(new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port)));
        listen(desktop);
    }

    /** Reads desktop's frames into the queue that next() takes them from. */
    public void listen(Desktop peer) {
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    frames.put(peer.read());
                }
            } catch (Exception e) {
                // the link closed
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
    }

    /** The next frame, running the main looper while it waits. */
    public Desktop.Frame next() throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Desktop.Frame frame = frames.poll(10, TimeUnit.MILLISECONDS);
            if (frame != null) {
                return frame;
            }
        }
        fail("no frame came");
        return null;
    }

    public long send(int command, byte[] payload) throws Exception {
        return send(desktop, command, payload);
    }

    public long send(Desktop via, int command, byte[] payload) throws Exception {
        long taskId = nextTaskId++;
        via.send(taskId, command, payload);
        return taskId;
    }

    public List<Desktop.Frame> call(int command, byte[] payload) throws Exception {
        return call(desktop, command, payload);
    }

    /** Sends a command and returns its frames up to the first whose status is no longer Doing. */
    public List<Desktop.Frame> call(Desktop via, int command, byte[] payload) throws Exception {
        long taskId = send(via, command, payload);
        List<Desktop.Frame> result = new ArrayList<>();
        Desktop.Frame frame;
        do {
            frame = next();
            if (frame.taskId == taskId) {
                result.add(frame);
            }
        } while (frame.taskId != taskId || frame.status == DOING);
        return result;
    }

    /** One step of a file upload: {"fileName","step"}, NUL, then data; one task id serves the whole upload. */
    public Desktop.Frame uploadStep(int command, String fileName, String step, byte[] data) throws Exception {
        byte[] json = ("{\"fileName\":\"" + fileName + "\",\"step\":\"" + step + "\"}\0").getBytes(StandardCharsets.UTF_8);
        desktop.send(50, command, CommandBytesStream.combByte(json, data));
        return next();
    }

    public static String text(Desktop.Frame frame) {
        return new String(frame.payload, StandardCharsets.UTF_8);
    }

    private static int headerEnd(Desktop.Frame frame) {
        int versionEnd = ByteUtils.searchByte(frame.payload, (byte) 0);
        return ByteUtils.searchByte(frame.payload, (byte) 0, versionEnd + 1);
    }

    /** The JSON of a "version\0json\0..." reply. */
    public static JSONObject header(Desktop.Frame frame) throws Exception {
        int versionEnd = ByteUtils.searchByte(frame.payload, (byte) 0);
        return new JSONObject(new String(frame.payload, versionEnd + 1, headerEnd(frame) - versionEnd - 1, StandardCharsets.UTF_8));
    }

    /** What follows the JSON of a version reply. */
    public static byte[] rest(Desktop.Frame frame) {
        return Arrays.copyOfRange(frame.payload, headerEnd(frame) + 1, frame.payload.length);
    }

    public static String inflated(Desktop.Frame frame) {
        return Desktop.inflate(frame.payload, headerEnd(frame) + 1);
    }

    public static void assertStatus(int status, Desktop.Frame frame) {
        assertTrue("status " + frame.status + ": " + Desktop.describe(frame.payload), frame.status == status);
    }
}
