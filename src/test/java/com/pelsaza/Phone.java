package com.pelsaza;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pelsaza.service.CommunicateService;
import com.pelsaza.ui.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import desktop.Desktop;
import device.MediaStoreProvider;

/**
 * The app as its launcher and service join it, with the media store stand-in, and a desktop on its
 * USB link whose frames are read in the background while the main looper runs.
 */
public class Phone {
    public static final int DOING = 2;

    public final HomeActivity activity;
    public final Desktop desktop;
    private final BlockingQueue<Desktop.Frame> frames = new LinkedBlockingQueue<>();
    private long nextTaskId = 100;

    public Phone() throws Exception {
        this(new Intent().putExtra(CommunicateService.EXTRA_ID, 7L));
    }

    public Phone(Intent intent) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        Robolectric.buildService(CommunicateService.class, intent).create().startCommand(0, 1);
        File info = new File(activity.getExternalFilesDir(null), HomeActivity.SERVER_INFO_FILE);
        for (int i = 0; i < 500 && !info.exists(); i++) {
            idle(10);
        }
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
        for (int i = 0; i < 1000; i++) {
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
        long taskId = nextTaskId++;
        desktop.send(taskId, command, payload);
        return taskId;
    }

    /** Sends a command and returns its frames up to the first whose status is no longer Doing. */
    public List<Desktop.Frame> call(int command, byte[] payload) throws Exception {
        long taskId = send(command, payload);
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

    public static String text(Desktop.Frame frame) {
        return new String(frame.payload, java.nio.charset.StandardCharsets.UTF_8);
    }

    public static void assertStatus(int status, Desktop.Frame frame) {
        assertTrue("status " + frame.status + ": " + Desktop.describe(frame.payload), frame.status == status);
    }
}
