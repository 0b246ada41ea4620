/*
 * Shows the device's memory figures, frees memory by ending other apps' background processes, and
 * carries out the commands that the module manager posts as property-change events while this
 * instance holds the static platform role. onCreate claims that role, attaches as a listener and
 * starts CommunicateService with the launching intent's extras. Each event is moved onto the UI
 * thread and dispatched by its name in onPlatformCommand. Results of the activities, intent
 * senders and permission requests it starts come back through onActivityResult and
 * onRequestPermissionsResult. Both pass them to ModuleUtil.notifyCallback under the request id
 * that started them.
 */
package com.pelsaza.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.alsaren.common.MyAssistId;
import com.alsaren.module.DhModuleManager;
import com.alsaren.module.control.ModuleControlManager;
import com.alsaren.module.media.ModuleMediaManager;
import com.alsaren.util.ModuleUtil;
import com.pelsaza.R;
import com.pelsaza.data.DataManager;
import com.pelsaza.data.FileSize;
import com.pelsaza.databinding.ActivityHomeBinding;
import com.pelsaza.service.CommunicateService;
import com.pelsaza.viewModel.HomeViewModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home screen. It starts the connection service and, while it lives, is the platform that
 * answers the modules' PLATFORM_COMMAND_* notifications.
 */
public class HomeActivity extends Activity implements PropertyChangeListener {
    /**
     * Name of the file, in the app's external files folder, that the server-info command
     * overwrites; Start and the tests poll for it and read the port from its first line.
     */
    public static final String SERVER_INFO_FILE = "server_info.txt";

    /**
     * The activity currently answering platform commands. It is set in onCreate and cleared in
     * onDestroy only if it still points to the same instance, so a newer HomeActivity keeps the
     * role when an older one is destroyed after it.
     */
    public static HomeActivity platform;

    private ActivityHomeBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityHomeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        showMemory(null);
        binding.cleanMemory.setOnClickListener(v -> cleanMemory());
        binding.exit.setOnClickListener(v -> finish());
        binding.fileManager.setOnClickListener(v -> startActivity(new Intent(this, ImageActivity.class)));

        // Claimed before the listener is attached, so propertyChange accepts events for this
        // instance from the first one on.
        platform = this;
        DhModuleManager.getInstance().attachListener(this);
        Intent service = new Intent(this, CommunicateService.class);
        // Extras such as the id and address that Start puts on the launch intent are passed to the
        // service; a launch without extras starts it with a bare intent.
        if (getIntent().getExtras() != null) {
            service.putExtras(getIntent().getExtras());
        }
        startService(service);
    }

    @Override
    protected void onDestroy() {
        if (platform == this) {
            platform = null;
        }
        super.onDestroy();
    }

    /**
     * Builds a fresh view model and rebinds it on every call; cleaned is the formatted amount
     * freed by the last cleaning, or null for the first display.
     */
    private void showMemory(String cleaned) {
        HomeViewModel viewModel = new HomeViewModel(this);
        viewModel.setCleanMemory(cleaned);
        binding.setViewModel(viewModel);
        binding.availableMemory.setText(viewModel.getAvailableMemoryStr());
        binding.totalMemory.setText(viewModel.getTotalMemoryStr());
        // Progress is used memory as a whole percentage of total, truncated: used 2684354560 of
        // 4294967296 gives 62. A total of 0 is raised to 1 so the division cannot fail.
        binding.cleanMemory.setProgress((int) (viewModel.getUsedMemory() * 100 / Math.max(viewModel.getTotalMemory(), 1)));
    }

    /**
     * Reads available memory before and after asking the system to end the background processes of
     * every other running process name, and shows the gain. A gain below zero is shown as 0.
     */
    private void cleanMemory() {
        long before = DataManager.getAvailMemory(this);
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            // Skips its own package so the app does not end its own process.
            if (!process.processName.equals(getPackageName())) {
                activityManager.killBackgroundProcesses(process.processName);
            }
        }
        showMemory(FileSize.FormatFileSize(Math.max(DataManager.getAvailMemory(this) - before, 0)));
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Events may be fired from any thread, so handling is posted to the UI thread. The
        // platform check runs again there because this activity may have been replaced or
        // destroyed between posting and running.
        runOnUiThread(() -> {
            if (platform == this) {
                onPlatformCommand(event.getPropertyName(), (Intent) event.getNewValue());
            }
        });
    }

    /**
     * The request id, 0 if the extra is missing, becomes the request code so the result can be
     * routed back. Any exception in a branch, such as bad JSON, a missing extra or a failed write,
     * is printed and does not escape onto the UI thread.
     */
    private void onPlatformCommand(String command, Intent intent) {
        int requestId = intent.getIntExtra(ModuleUtil.EXTRA_REQUEST_ID, 0);
        try {
            switch (command) {
                case MyAssistId.PLATFORM_COMMAND_START_ACTIVITY_IN_ACTIVITY:
                    startActivityForResult(intent, requestId);
                    break;
                case MyAssistId.PLATFORM_COMMAND_REQUEST_USER_DELETE_FILE:
                    // The user's answer to this sender comes back through onActivityResult under
                    // requestId.
                    IntentSender sender = intent.getParcelableExtra(ModuleMediaManager.EXTRA_INTENT_SENDER);
                    startIntentSenderForResult(sender, requestId, null, 0, 0, 0);
                    break;
                case MyAssistId.PLATFORM_COMMAND_NOTIFY_PERMISSION_ACCESS:
                    // The permission names arrive as a JSON array string, and the current state of
                    // each is read. In check mode those states go straight into
                    // onRequestPermissionsResult, so a check and a real request reply in the same
                    // form. Otherwise the system request runs and its answer arrives through that
                    // same callback.
                    JSONArray names = new JSONArray(intent.getStringExtra(ModuleUtil.EXTRA_PERMISSIONS));
                    String[] permissions = new String[names.length()];
                    int[] results = new int[names.length()];
                    for (int i = 0; i < permissions.length; i++) {
                        permissions[i] = names.getString(i);
                        results[i] = checkSelfPermission(permissions[i]);
                    }
                    if (ModuleControlManager.kPermissionMethodCheck.equalsIgnoreCase(intent.getStringExtra(ModuleUtil.EXTRA_METHOD))) {
                        onRequestPermissionsResult(requestId, permissions, results);
                    } else {
                        requestPermissions(permissions, requestId);
                    }
                    break;
                case MyAssistId.PLATFORM_COMMAND_REQUEST_RECORD_SERVER_INFO:
                    // Replaces the file's whole content with the content extra in UTF-8;
                    // try-with-resources closes the stream even if the write throws.
                    try (OutputStream out = new FileOutputStream(new File(getExternalFilesDir(null), SERVER_INFO_FILE))) {
                        out.write(intent.getStringExtra("content").getBytes(StandardCharsets.UTF_8));
                    }
                    break;
                case MyAssistId.PLATFORM_COMMAND_NOTIFY_CLIENT_CONNECTED:
                    Toast.makeText(this, R.string.client_connected, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code and the result code are passed on; the data intent is not
        // forwarded.
        ModuleUtil.notifyCallback(requestCode, resultCode);
    }

    /**
     * Hands {"<permission>": granted, ...} to the listener kept under requestCode.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A permission maps to true only when its result equals PERMISSION_GRANTED: CAMERA granted
        // and READ_CONTACTS denied give {CAMERA: true, READ_CONTACTS: false}. A JSON error is
        // printed and the entries built so far are still sent, so the callback always fires.
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < permissions.length; i++) {
                result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ModuleUtil.notifyCallback(requestCode, result.toString());
    }
}
