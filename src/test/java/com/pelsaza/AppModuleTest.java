/*
 * Tests the app commands through a Phone harness connected to the app's server. Each test starts
 * after the connect-accept greeting, with a fake package whose source APK is a 1234-byte file.
 * Replies are frames whose payload begins with a 128-byte JSON header followed by a body, and the
 * helpers split the two. The tests cover counting, listing and describing apps, uploading an APK
 * in steps and opening the install screen, the uninstall screen, and package broadcasts that reach
 * every connected client.
 */
package com.pelsaza;

import static com.pelsaza.Phone.assertStatus;
import static com.pelsaza.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidTask.TaskStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import desktop.Desktop;

@RunWith(RobolectricTestRunner.class)
public class AppModuleTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Frames carry status as the enum's ordinal, so comparisons use the ordinal.
     */
    private static final int FINISH = TaskStatus.kTaskStatusFinish.ordinal();
    private static final int FAIL = TaskStatus.kTaskStatusFail.ordinal();
    private static final String GAME = "com.example.game";

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        // The first frame is the connect-accept greeting; consuming it here leaves next() for the
        // command replies.
        assertEquals(AndroidCommand.kCommandTypeAppConnectAccept.code, phone.next().command);
        install();
    }

    /**
     * The package's source dir points at the temporary file, so its reported size is that file's
     * length, 1234 bytes.
     */
    private void install() throws Exception {
        File apk = temp.newFile("game.apk");
        Files.write(apk.toPath(), new byte[1234]);
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.versionName = "2.1";
        info.versionCode = 21;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        info.applicationInfo.nonLocalizedLabel = "Game";
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static JSONObject header(Desktop.Frame frame) throws Exception {
        // The header is JSON text padded to 128 bytes; trim drops the padding before parsing.
        return new JSONObject(new String(frame.payload, 0, 128, StandardCharsets.UTF_8).trim());
    }

    private static byte[] body(Desktop.Frame frame) {
        return Arrays.copyOfRange(frame.payload, 128, frame.payload.length);
    }

    private static Intent nextStartedActivity() {
        // Returns the activities recorded by the shadow application in start order, consuming each
        // one, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void appCountAndSizeLeaveOutThisApp() throws Exception {
        // Only the installed game is counted, so the app under test appears in neither count nor
        // size.
        JSONObject json = new JSONObject(text(phone.call(AndroidCommand.kCommandTypeGetAppCount.code, new byte[0]).get(0)));
        assertEquals(1, json.getInt("count"));
        assertEquals(1234, json.getLong("size"));
    }

    @Test
    public void appListHasEachAppThenItsIcon() throws Exception {
        List<Desktop.Frame> frames = phone.call(AndroidCommand.kCommandTypeGetAppList.code, new byte[0]);
        // Three frames: the list, one icon, then the final status.
        assertEquals(3, frames.size());
        assertEquals("0", header(frames.get(0)).getString("type"));
        JSONObject app = new JSONArray(new String(body(frames.get(0)), StandardCharsets.UTF_8).trim()).getJSONObject(0);
        assertEquals(GAME, app.getString("packageName"));
        assertEquals("Game", app.getString("appName"));
        assertEquals("1234", app.getString("appSize"));

        JSONObject icon = header(frames.get(1));
        assertEquals("1", icon.getString("type"));
        byte[] iconBody = body(frames.get(1));
        // The icon body holds the package name (idSize bytes, 16 for com.example.game), then
        // macAddressSize bytes, then a PNG of totalSize bytes that starts with the PNG signature.
        int idSize = icon.getInt("idSize");
        assertEquals(GAME, new String(iconBody, 0, idSize, StandardCharsets.UTF_8));
        byte[] png = Arrays.copyOfRange(iconBody, idSize + icon.getInt("macAddressSize"), iconBody.length);
        assertEquals(icon.getInt("totalSize"), png.length);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertStatus(FINISH, frames.get(2));
    }

    @Test
    public void appInfoAnswersForOneAppAndFailsForAnUnknownOne() throws Exception {
        List<Desktop.Frame> frames = phone.call(AndroidCommand.kCommandTypeGetAppInfo.code, GAME.getBytes(StandardCharsets.UTF_8));
        assertEquals(3, frames.size());
        assertTrue(new String(body(frames.get(0)), StandardCharsets.UTF_8).contains("\"versionName\":\"2.1\""));
        assertStatus(FINISH, frames.get(2));

        // An unknown package sent with the install command gets a FAIL frame whose text is "0".
        List<Desktop.Frame> unknown = phone.call(AndroidCommand.kCommandTypeApkInstall.code, "com.example.none".getBytes(StandardCharsets.UTF_8));
        assertStatus(FAIL, unknown.get(0));
        assertEquals("0", text(unknown.get(0)));
    }

    @Test
    public void versionCodeIsThisApps() throws Exception {
        Desktop.Frame frame = phone.call(AndroidCommand.kCommandTypeGetAppVersionCode.code, new byte[0]).get(0);
        assertStatus(FINISH, frame);
        assertEquals("versionCode:1", text(frame));
    }

    /**
     * Sends one step of the manual-install upload: the file name, the step number as a string, and
     * that step's data.
     */
    private Desktop.Frame installStep(String fileName, String step, byte[] data) throws Exception {
        return phone.uploadStep(AndroidCommand.kCommandTypeApkManualInstall.code, fileName, step, data);
    }

    @Test
    public void manualInstallUploadsTheFileThenOpensTheInstallScreen() throws Exception {
        // Step 0 opens the upload and echoes its step, each step 1 appends its data in order, and
        // step 2 completes with FINISH. After that the file holds "first,second" and an
        // ACTION_VIEW intent for the APK type has been started.
        assertEquals("{\"step\":\"0\"}", text(installStep("game.apk", "0", new byte[0])));
        installStep("game.apk", "1", "first,".getBytes(StandardCharsets.UTF_8));
        installStep("game.apk", "1", "second".getBytes(StandardCharsets.UTF_8));
        Desktop.Frame done = installStep("game.apk", "2", new byte[0]);
        assertStatus(FINISH, done);
        assertEquals("{\"step\":\"2\"}", text(done));

        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "game.apk");
        assertEquals("first,second", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        Intent install = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void manualInstallWithoutExternalStorageUploadsIntoTheAppsOwnFolder() throws Exception {
        // With external storage unmounted, the upload lands in Download under the parent of the
        // app's files folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        installStep("game.apk", "0", new byte[0]);
        installStep("game.apk", "1", "apk".getBytes(StandardCharsets.UTF_8));
        assertStatus(FINISH, installStep("game.apk", "2", new byte[0]));
        File apk = new File(phone.activity.getFilesDir().getParent(), Environment.DIRECTORY_DOWNLOADS + "/game.apk");
        assertEquals("apk", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        assertEquals(Uri.fromFile(apk), nextStartedActivity().getData());
    }

    @Test
    public void manualInstallRefusesANameOutsideTheDownloads() throws Exception {
        // The name would resolve outside Download to the external storage root. Step 0 fails and
        // nothing is written there, and step 2 fails as well.
        Desktop.Frame frame = installStep("../evil.apk", "0", new byte[0]);
        assertStatus(FAIL, frame);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "evil.apk").exists());
        Desktop.Frame complete = installStep("../evil.apk", "2", new byte[0]);
        assertStatus(FAIL, complete);
    }

    @Test
    public void manualUninstallOpensTheUninstallScreen() throws Exception {
        Desktop.Frame frame = phone.call(AndroidCommand.kCommandTypeApkManualUninstall.code, GAME.getBytes(StandardCharsets.UTF_8)).get(0);
        assertStatus(FINISH, frame);
        Intent uninstall = nextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The uninstall screen is targeted with a package: URI for the game.
        assertEquals("package:" + GAME, uninstall.getDataString());
    }

    @Test
    public void installedAndRemovedAppsAreReported() throws Exception {
        // The first link completes a request, then a second client joins on the same port with a
        // 10 second read timeout and gets its own greeting and answer, so both links are live
        // before the broadcast.
        phone.call(AndroidCommand.kCommandTypeGetAppVersionCode.code, new byte[0]);
        Desktop second = new Desktop(new Socket(InetAddress.getLoopbackAddress(), phone.desktop.getSocket().getPort()));
        second.getSocket().setSoTimeout(10000);
        assertEquals(AndroidCommand.kCommandTypeAppConnectAccept.code, second.read().command);
        second.send(1, AndroidCommand.kCommandTypeGetAppVersionCode.code, new byte[0]);
        assertEquals("versionCode:1", text(second.read()));
        // Any frames before FINISH must still be install frames; the finished one reads "1", and
        // the second client gets the same sequence.
        phone.activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        Desktop.Frame added;
        do {
            added = phone.next();
            assertEquals(AndroidCommand.kCommandTypeApkInstall.code, added.command);
        } while (added.status != FINISH);
        assertEquals("1", text(added));
        Desktop.Frame alsoAdded;
        do {
            alsoAdded = second.read();
            assertEquals(AndroidCommand.kCommandTypeApkInstall.code, alsoAdded.command);
        } while (alsoAdded.status != FINISH);

        phone.activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + GAME)));
        // Removal produces one uninstall frame whose text is the package name.
        Desktop.Frame removed = phone.next();
        assertEquals(AndroidCommand.kCommandTypeApkUninstall.code, removed.command);
        assertEquals(GAME, text(removed));
    }
}
