/*
 * Runs the app under Robolectric as a standing phone that a desktop client can use. launch mounts
 * external storage, registers the media store provider and the app icon, then sets up HomeActivity
 * and CommunicateService with one intent and polls the main looper until the server info file
 * appears. run loads the memory and storage figures from system properties into the shadows and
 * prints the home screen's memory text and the server info. It then keeps idling the main looper
 * and letting SystemScreens answer until the time runs out.
 */
package com.pelsaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.pelsaza.databinding.ActivityHomeBinding;
import com.pelsaza.service.CommunicateService;
import com.pelsaza.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import device.MediaStoreProvider;
import device.ShadowMediaScanner;
import device.ShadowVideoRetriever;
import device.SystemScreens;

/**
 * The app's start on its Robolectric host: the phone with its storage, media store and scanner,
 * the launcher screen and the connection service, then the app serving for -Dseconds (default 600),
 * with the phone's system screens answering what the app starts.
 * Options: -Did=N (recorded with the port), -Dwifi=host:port (the phone connects out to it),
 * -Dmemory=TOTAL,AVAILABLE (bytes), -Dstorage=BLOCKS,FREE,AVAILABLE (4 KiB blocks).
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaScanner.class, ShadowVideoRetriever.class})
public class Start {
    /** The phone's external volume. */
    public static File volume;

    /** Starts the phone's launcher screen and service with intent, and waits for the server to record its port. */
    public static HomeActivity launch(Intent intent) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Marks both the global state and the added volume as mounted, so code that checks either
        // one sees usable storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        volume = ShadowEnvironment.addExternalDir("volume");
        ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
        // Puts the fake media store under the "media" authority, which MediaStore URIs resolve to.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        PackageManager pm = application.getPackageManager();
        // Registers the icon that the package manager already resolves for this app, so later icon
        // lookups for the package return that drawable.
        shadowOf(pm).setApplicationIcon(application.getPackageName(),
                pm.getApplicationIcon(pm.getApplicationInfo(application.getPackageName(), 0)));

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Under Robolectric the startService call in onCreate only records the intent, so the
        // service is created here and given the same intent with flags 0 and start id 1.
        Robolectric.buildService(CommunicateService.class, intent).create().startCommand(0, 1);
        File info = new File(activity.getExternalFilesDir(null), HomeActivity.SERVER_INFO_FILE);
        // Up to 500 passes with 10 ms sleeps, about five seconds plus idle time; each pass drains
        // the main looper so posted work such as the server-info write can run. The method returns
        // even if the file never appears.
        for (int i = 0; i < 500 && !info.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    // Splits a comma-separated property, or the defaults, into trimmed longs: "4294967296,
    // 1610612736" gives {4294967296, 1610612736}. A non-number throws NumberFormatException, and
    // the array is as long as the input, so callers that index fixed positions need that many
    // parts.
    private static long[] figures(String name, String defaults) {
        String[] parts = System.getProperty(name, defaults).split(",");
        long[] values = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Long.parseLong(parts[i].trim());
        }
        return values;
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Shadowed before launch, so the home screen's first memory display reads these figures.
        long[] memory = figures("memory", "4294967296,1610612736");
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = memory[0];
        memoryInfo.availMem = memory[1];
        shadowOf(application.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);

        Intent intent = new Intent().putExtra(CommunicateService.EXTRA_ID, Long.getLong("id", 1));
        if (System.getProperty("wifi") != null) {
            intent.putExtra(CommunicateService.EXTRA_ADDRESS, System.getProperty("wifi"));
        }
        HomeActivity activity = launch(intent);
        long[] storage = figures("storage", "8000000,3000000,2900000");
        // Registered after launch because volume is created inside launch; registerStats takes int
        // counts, so the figures are cast.
        ShadowStatFs.registerStats(volume, (int) storage[0], (int) storage[1], (int) storage[2]);

        // The first child of the content view is the root the activity inflated, so binding it
        // again gives access to the home screen's views.
        ActivityHomeBinding home = ActivityHomeBinding.bind(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        System.out.println("home screen: " + home.appName.getText() + ", available memory " + home.availableMemory.getText()
                + ", total memory " + home.totalMemory.getText());
        File info = new File(activity.getExternalFilesDir(null), HomeActivity.SERVER_INFO_FILE);
        System.out.println("server info: " + new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8).replace('\n', ' '));

        // Runs for -Dseconds, 600 by default, counted from here.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 600) * 1000;
        System.out.println("serving until " + new java.util.Date(end));
        SystemScreens screens = new SystemScreens(activity);
        // Every 20 ms it drains posted work and lets the system screens answer whatever the app
        // has started.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            screens.answer();
            Thread.sleep(20);
        }
    }
}
