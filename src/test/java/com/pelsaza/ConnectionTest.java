/*
 * Tests the link between desktop clients and the app's server through the Phone harness. The
 * server records its port, version and id in the server info file, greets each client and answers
 * commands. Frames that arrive split across writes, or several in one write, are still each
 * answered. Given an address extra, the phone connects out instead, echoes the desktop's probe and
 * sends a heartbeat when idle.
 */
package com.pelsaza;

import static com.pelsaza.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidTask;
import com.alsaren.module.DhModuleManager;
import com.pelsaza.service.CommunicateService;
import com.pelsaza.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import desktop.Desktop;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private static final int VERSION_CODE = AndroidCommand.kCommandTypeGetAppVersionCode.code;

    @Test
    public void usbLinkRecordsItsServerGreetsAndAnswers() throws Exception {
        Phone phone = new Phone();
        File info = new File(phone.activity.getExternalFilesDir(null), HomeActivity.SERVER_INFO_FILE);
        // The file has three lines: port=<n>, which must match the port the desktop reached, then
        // version=1, then id=7.
        String[] lines = new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8).split("\n");
        assertEquals(phone.desktop.getSocket().getPort(), Integer.parseInt(lines[0].substring("port=".length())));
        assertEquals("version=1", lines[1]);
        assertEquals("id=7", lines[2]);

        Desktop.Frame greeting = phone.next();
        assertEquals(AndroidCommand.kCommandTypeAppConnectAccept.code, greeting.command);
        assertEquals("1", text(greeting));
        assertEquals("versionCode:1", text(phone.call(VERSION_CODE, new byte[0]).get(0)));

        // The service started again with a new id: it stays recorded as more clients connect.
        AndroidTask again = new AndroidTask();
        again.commandType = AndroidCommand.kCommandTypeCommunicate.code;
        again.taskId = 8;
        // Hands the communicate module a task with id 8 directly; it arrives while a client is
        // already connected.
        DhModuleManager.getInstance().getModule(AndroidCommand.kCommandTypeCommunicate).RecvCommand(again);
        Desktop second = new Desktop(new Socket(InetAddress.getLoopbackAddress(), phone.desktop.getSocket().getPort()));
        phone.listen(second);
        assertEquals(AndroidCommand.kCommandTypeAppConnectAccept.code, phone.next().command);
        // The pauses give the server time to rewrite the file before its third line is read.
        Phone.idle(300);
        Phone.idle(0);
        assertEquals("id=8", Files.readAllLines(info.toPath()).get(2));
    }

    @Test
    public void framesSplitAcrossReadsOrSharingOneAreEachAnswered() throws Exception {
        Phone phone = new Phone();
        phone.next();
        OutputStream out = phone.desktop.getSocket().getOutputStream();
        byte[] first = Desktop.frame(1, VERSION_CODE, new byte[0]);
        byte[] second = Desktop.frame(2, VERSION_CODE, "padding".getBytes(StandardCharsets.UTF_8));
        // Only 20 bytes arrive, then 200 ms pass before the rest, so the server has to keep the
        // partial frame until it is complete; the reply carries task id 1.
        out.write(first, 0, 20);
        out.flush();
        Phone.idle(200);
        out.write(Arrays.copyOfRange(first, 20, first.length));
        out.flush();
        assertEquals(1, phone.next().taskId);

        // Both frames go out in one write; the replies may come in either order, so their ids are
        // sorted before comparing.
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        out.write(both);
        out.flush();
        long[] answered = {phone.next().taskId, phone.next().taskId};
        Arrays.sort(answered);
        assertArrayEquals(new long[]{1, 2}, answered);
    }

    @Test
    public void wifiLinkEchoesTheDesktopsProbe() throws Exception {
        // Port 0 picks a free loopback port with a backlog of one; the 10 second timeouts make a
        // failure end the test instead of hanging it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            new Phone(new Intent().putExtra(CommunicateService.EXTRA_ADDRESS, "127.0.0.1:" + server.getLocalPort()));
            Socket wifi = server.accept();
            wifi.setSoTimeout(10000);
            // Writes 36 bytes of value 22 and expects the first eight to come back unchanged.
            byte[] probe = new byte[36];
            Arrays.fill(probe, (byte) 22);
            wifi.getOutputStream().write(probe);
            byte[] echo = new byte[8];
            new DataInputStream(wifi.getInputStream()).readFully(echo);
            assertArrayEquals(Arrays.copyOf(probe, 8), echo);
        }
    }

    @Test
    public void wifiLinkConnectsOutToTheDesktopAndGetsTheHeartbeatWhenIdle() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            Phone phone = new Phone(new Intent().putExtra(CommunicateService.EXTRA_ADDRESS,
                    "127.0.0.1:1;" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort()));
            Desktop wifi = new Desktop(server.accept());
            phone.listen(wifi);
            Desktop.Frame heartbeat;
            // Frames are skipped until one with the unknown command type; its payload is the
            // single byte 15, and a toast reports the Wi-Fi connection.
            do {
                heartbeat = phone.next();
            } while (heartbeat.command != AndroidCommand.kCommandTypeUnknow.code);
            assertArrayEquals(new byte[]{15}, heartbeat.payload);
            assertEquals("Desktop connected over Wi-Fi", ShadowToast.getTextOfLatestToast());

            // Commands are answered over the Wi-Fi link as well.
            assertEquals("versionCode:1", text(phone.call(wifi, VERSION_CODE, new byte[0]).get(0)));
        }
    }
}
