/*
 * Stand-in for the phone's system screens, which Robolectric has not got: the settings app, the
 * permission dialog and the package installer. answer() answers what the app started since the last call:
 * a screen that the launcher started for a result gets RESULT_CANCELED (as Android answers one started
 * with FLAG_ACTIVITY_NEW_TASK); a permission request is allowed for what the manifest declares and denied
 * otherwise; the install screen installs the apk's package and broadcasts ACTION_PACKAGE_ADDED; the
 * uninstall screen removes the package and broadcasts ACTION_PACKAGE_REMOVED. Other screens go unanswered.
 * The start's serving loop calls it each time it idles the main looper.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

public class SystemScreens {
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final Activity launcher;
    private final PackageManager pm;

    public SystemScreens(Activity launcher) {
        this.launcher = launcher;
        pm = launcher.getPackageManager();
    }

    public void answer() throws Exception {
        ShadowActivity.IntentForResult screen;
        while ((screen = shadowOf(launcher).getNextStartedActivityForResult()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(screen.intent.getAction())) {
                String[] permissions = screen.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                shadowOf(launcher).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, allow(permissions)));
            } else {
                shadowOf(launcher).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
            }
        }
        Intent started;
        while ((started = shadowOf(launcher.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(started.getAction()) && APK_TYPE.equals(started.getType())) {
                install(new File(started.getData().getPath()));
            } else if (Intent.ACTION_DELETE.equals(started.getAction())) {
                uninstall(started.getData().getSchemeSpecificPart());
            }
        }
    }

    private int[] allow(String[] permissions) throws Exception {
        String[] declared = pm.getPackageInfo(launcher.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (declared != null && Arrays.asList(declared).contains(permissions[i])) {
                shadowOf(launcher.getApplication()).grantPermissions(permissions[i]);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        return results;
    }

    private void install(File apk) {
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        if (info == null) {
            return;
        }
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = info.applicationInfo.loadLabel(pm);
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setApplicationIcon(info.packageName, pm.getDefaultActivityIcon());
        launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", info.packageName, null)));
    }

    private void uninstall(String packageName) {
        shadowOf(pm).removePackage(packageName);
        launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", packageName, null)));
    }
}
