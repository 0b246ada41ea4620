/*
 * Tests the control commands that need the activity: opening settings screens for a result,
 * checking and requesting permissions, and cancelling tasks. Requests go out through Phone as
 * payloads whose JSON carries a uuid and an optional info object. Some replies come only after the
 * test plays the system's part, feeding a result into the shadow activity or calling
 * onRequestPermissionsResult. Each test starts on a fresh Phone with its greeting consumed.
 */
package com.pelsaza;

import static com.pelsaza.Phone.assertStatus;
import static com.pelsaza.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidTask.TaskStatus;
import com.alsaren.common.MyAssistId;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import desktop.Desktop;

@RunWith(RobolectricTestRunner.class)
public class ControlModuleTest {
    private static final int FINISH = TaskStatus.kTaskStatusFinish.ordinal();
    private static final int FAIL = TaskStatus.kTaskStatusFail.ordinal();

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.next();
    }

    /**
     * The activity is started on the UI thread after the command arrives, so this polls up to 500
     * rounds of Phone.idle(10). Each call consumes the entry it returns and throws AssertionError
     * if none appears.
     */
    private ShadowActivity.IntentForResult startedForResult() throws Exception {
        for (int i = 0; i < 500; i++) {
            Phone.idle(10);
            ShadowActivity.IntentForResult started = shadowOf(phone.activity).getNextStartedActivityForResult();
            if (started != null) {
                return started;
            }
        }
        throw new AssertionError("no activity started for a result");
    }

    @Test
    public void settingsOpenWithAReplyNowAndTheResultLater() throws Exception {
        // This command replies at once with DOING and the same uuid. After RESULT_OK is fed back,
        // a FINISH reply with the same task id carries info.resultCode -1, the value of RESULT_OK.
        phone.send(AndroidCommand.kCommandTypeSwitchPrivacySetting.code, Desktop.payload(1, "{\"uuid\":\"u1\"}", null));
        Desktop.Frame now = phone.next();
        assertStatus(Phone.DOING, now);
        assertEquals("u1", Phone.header(now).getString("uuid"));
        ShadowActivity.IntentForResult settings = startedForResult();
        assertEquals(Settings.ACTION_SETTINGS, settings.intent.getAction());

        shadowOf(phone.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Desktop.Frame later = phone.next();
        assertStatus(FINISH, later);
        assertEquals(now.taskId, later.taskId);
        assertEquals("u1", Phone.header(later).getString("uuid"));
        assertEquals(Activity.RESULT_OK, Phone.header(later).getJSONObject("info").getInt("resultCode"));
    }

    @Test
    public void appDetailsOpenAndTheResultIsTheReply() throws Exception {
        // The next frame read after the result is the FINISH reply, here with RESULT_CANCELED, 0.
        long taskId = phone.send(AndroidCommand.kCommandTypeJumpToAppPermissionSetting.code, Desktop.payload(1, "{\"uuid\":\"u2\"}", null));
        ShadowActivity.IntentForResult details = startedForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        // The details screen targets this app's own package.
        assertEquals("package:com.pelsaza", details.intent.getDataString());

        shadowOf(phone.activity).receiveResult(details.intent, Activity.RESULT_CANCELED, null);
        Desktop.Frame reply = phone.next();
        assertEquals(taskId, reply.taskId);
        assertStatus(FINISH, reply);
        assertEquals(Activity.RESULT_CANCELED, Phone.header(reply).getJSONObject("info").getInt("resultCode"));
    }

    /**
     * permissions("check", CAMERA) gives
     * {"uuid":"u3","info":{"method":"check","permissionTypes":["android.permission.CAMERA"]}};
     * String.join adds the quotes and commas between several names.
     */
    private static byte[] permissions(String method, String... names) {
        return Desktop.payload(1, "{\"uuid\":\"u3\",\"info\":{\"method\":\"" + method + "\",\"permissionTypes\":[\""
                + String.join("\",\"", names) + "\"]}}", null);
    }

    @Test
    public void permissionCheckAnswersEachPermission() throws Exception {
        // With CAMERA granted and READ_CONTACTS not, the check is answered at once without a
        // request, and the reply body maps each name to true or false.
        shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Desktop.Frame reply = phone.call(AndroidCommand.kCommandTypeRequestAppPermissionAccess.code,
                permissions("check", Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS)).get(0);
        assertStatus(FINISH, reply);
        JSONObject result = new JSONObject(Phone.inflated(reply));
        assertTrue(result.getBoolean(Manifest.permission.CAMERA));
        assertEquals(false, result.getBoolean(Manifest.permission.READ_CONTACTS));
    }

    @Test
    public void permissionRequestIsAnsweredWithTheUsersChoice() throws Exception {
        long taskId = phone.send(AndroidCommand.kCommandTypeRequestAppPermissionAccess.code,
                permissions("request", Manifest.permission.CAMERA));
        // The request runs on the UI thread, so this polls for it; its request code shows the
        // permission request uses PLATFORM_PERMISSIONS_REQUEST_ID.
        ShadowActivity.PermissionsRequest request = null;
        for (int i = 0; i < 500 && request == null; i++) {
            Phone.idle(10);
            request = shadowOf(phone.activity).getLastRequestedPermission();
        }
        assertNotNull(request);
        assertEquals(MyAssistId.PLATFORM_PERMISSIONS_REQUEST_ID, request.requestCode);

        // Plays the system dialog's answer by calling the activity's callback directly; the reply
        // then goes to the waiting task.
        phone.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Desktop.Frame reply = phone.next();
        assertEquals(taskId, reply.taskId);
        assertTrue(new JSONObject(Phone.inflated(reply)).getBoolean(Manifest.permission.CAMERA));
    }

    @Test
    public void permissionRequestWithBadJsonFails() throws Exception {
        // The JSON is cut off, so the reply is FAIL, and after the main looper is drained no
        // permission request has been made.
        Desktop.Frame reply = phone.call(AndroidCommand.kCommandTypeRequestAppPermissionAccess.code,
                Desktop.payload(1, "{\"uuid\":\"u4\",\"info\":{\"method\":", null)).get(0);
        assertStatus(FAIL, reply);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(phone.activity).getLastRequestedPermission());
    }

    /**
     * Builds a cancel payload with the target task id as a string under info.task_id.
     */
    private static byte[] cancel(String taskId) {
        return Desktop.payload(1, "{\"uuid\":\"u5\",\"info\":{\"task_id\":\"" + taskId + "\"}}", null);
    }

    @Test
    public void cancelStopsATaskOfTheSameLinkAndFailsForAnUnknownOne() throws Exception {
        // A settings task left waiting for its result on this link is cancelled with FINISH "1".
        // An unknown id gets FAIL "0", and an id that is not a number also fails.
        long pending = phone.send(AndroidCommand.kCommandTypeJumpToAppPermissionSetting.code, Desktop.payload(1, "{\"uuid\":\"u6\"}", null));
        startedForResult();
        Desktop.Frame cancelled = phone.call(AndroidCommand.kCommandTypeCancel.code, cancel(String.valueOf(pending))).get(0);
        assertStatus(FINISH, cancelled);
        assertEquals("1", text(cancelled));

        Desktop.Frame unknown = phone.call(AndroidCommand.kCommandTypeCancel.code, cancel("999999")).get(0);
        assertStatus(FAIL, unknown);
        assertEquals("0", text(unknown));
        Desktop.Frame notANumber = phone.call(AndroidCommand.kCommandTypeCancel.code, cancel("12a")).get(0);
        assertStatus(FAIL, notANumber);
    }
}
