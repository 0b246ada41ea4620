/*
 * Handles incoming control commands: opening the system settings screen, opening this app's
 * details page, checking or requesting app permissions, and cancelling another task. RecvCommand
 * reads the zero-terminated protocol version at the start of the task's byte payload. Only for
 * version 1.0 does it hand the payload and the version's end offset to the matching handler, which
 * then reads the zero-terminated JSON that follows. Handlers that launch an activity register a
 * callback listener under a request id, and that listener sends the result later. Each handler's
 * boolean becomes RecvCommand's return value.
 */
package com.alsaren.module.control;

import android.content.Intent;
import android.net.Uri;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidCommandVersion;
import com.alsaren.AndroidObject;
import com.alsaren.AndroidTask;
import com.alsaren.common.MyAssistId;
import com.alsaren.module.DhModule;
import com.alsaren.module.DhModuleManager;
import com.alsaren.util.ByteUtils;
import com.alsaren.util.ModuleUtil;
import com.alsaren.util.MyAssistIdUtils;
import com.alsaren.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleControlManager extends DhModule {

	public static final int moduleVersion_ = 9;

	/**
	 * Only kPermissionMethodCheck is compared, case-insensitively; any other method string is
	 * passed unchanged to startRequestPermissionAccess.
	 */
	public static final String kPermissionMethodCheck = "check";
	public static final String kPermissionMethodRequest = "request";

	@Override
	public boolean DoCommand(AndroidTask task) {
		return super.DoCommand(task);
	}

	@Override
	public boolean RecvCommand(AndroidTask task) {
		// Stays false for command types with no case, for versions other than 1.0, and whenever
		// parsing throws.
		boolean needSendResult = false;
		AndroidCommand commandType = AndroidCommand.valueOf(task.commandType);
		switch (commandType) {
		case kCommandTypeSwitchPrivacySetting:
			try {
				byte[] objData = (byte[]) task.data;
				// version_end is the index of the first zero byte, so the bytes before it are the
				// version digits parsed as an int; a non-numeric version throws and is caught
				// below.
				int version_end = ByteUtils.searchByte(objData, (byte) 0);
				int version = Integer.parseInt(new String(objData, 0, version_end, "UTF-8"));
				switch (version) {
				case AndroidCommandVersion.kIAUProtocolVersion_1_0:
					needSendResult = switchToSetting(task, objData, version_end);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case kCommandTypeCancel:
			try {
				byte[] objData = (byte[]) task.data;
				int version_end = ByteUtils.searchByte(objData, (byte) 0);
				int version = Integer.parseInt(new String(objData, 0, version_end, "UTF-8"));
				switch (version) {
				case AndroidCommandVersion.kIAUProtocolVersion_1_0:
					needSendResult = cancelTask(task, objData, version_end);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case kCommandTypeRequestAppPermissionAccess:
			try {
				byte[] objData = (byte[]) task.data;
				int version_end = ByteUtils.searchByte(objData, (byte) 0);
				int version = Integer.parseInt(new String(objData, 0, version_end, "UTF-8"));
				switch (version) {
				case AndroidCommandVersion.kIAUProtocolVersion_1_0:
					needSendResult = requestPermissionAccess(task, objData, version_end);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case kCommandTypeJumpToAppPermissionSetting:
			try {
				byte[] objData = (byte[]) task.data;
				int version_end = ByteUtils.searchByte(objData, (byte) 0);
				int version = Integer.parseInt(new String(objData, 0, version_end, "UTF-8"));
				switch (version) {
				case AndroidCommandVersion.kIAUProtocolVersion_1_0:
					needSendResult = jumpToPermissionSetting(task, objData, version_end);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		}
		return needSendResult;
	}

	protected boolean jumpToPermissionSetting(AndroidTask task, byte[] objData, int version_end) {
		// The JSON lies between the version terminator and the next zero byte, so its length is
		// uuid_end - version_end - 1; for example, version_end 1 and uuid_end 30 give the 28 bytes
		// at offsets 2 to 29.
		int uuid_end = ByteUtils.searchByte(objData, (byte) 0, version_end + 1);
		AndroidObject androidObject = new AndroidObject();
		androidObject.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
		androidObject.type = AndroidObject.kIAUObjectContentTypeString;
		try {
			String jsonText = new String(objData, version_end + 1, uuid_end - version_end - 1, "UTF-8");
			JSONObject jsonObject = new JSONObject(jsonText);
			// This is set before the intent is built, so if a later step throws, the failure reply
			// below still carries the payload's uuid.
			task.deviceId = androidObject.uuid = jsonObject.getString("uuid");
			Intent intent = new Intent();
			// This is the app details screen; the package: URI points it at this app.
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.parse("package:" + context.getPackageName()));
			// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
			// that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			CommonCallbackListener callbackListener = new CommonCallbackListener();
			callbackListener.setTaskId(task.taskId);
			callbackListener.setCommand(AndroidCommand.kCommandTypeJumpToAppPermissionSetting.code);
			// A fresh assist request id ties the listener to this launch; the listener later
			// reports the outcome for task.taskId under this command's code.
			ModuleUtil.setCallbackData(intent, MyAssistIdUtils.GetAssistRequestId(),
					callbackListener);
			ModuleUtil.startCommonActivity(intent, true);
			// On a successful launch no reply is sent here; the listener sends it.
			return false;
		} catch (Exception e1) {
			e1.printStackTrace();
			task.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();
		}
		// Reached only when parsing or launching threw, so the task is already marked failed.
		return sendQuickCommand(task, androidObject);
	}

	protected boolean requestPermissionAccess(AndroidTask task, byte[] objData, int version_end) {
		int uuid_end = ByteUtils.searchByte(objData, (byte) 0, version_end + 1);
		AndroidObject androidObject = new AndroidObject();
		androidObject.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
		androidObject.type = AndroidObject.kIAUObjectContentTypeString;
		try {
			String jsonText = new String(objData, version_end + 1, uuid_end - version_end - 1, "UTF-8");
			JSONObject jsonObject = new JSONObject(jsonText);
			task.deviceId = androidObject.uuid = jsonObject.getString("uuid");
			// info must hold a method string and a permissionTypes array; a missing key throws
			// JSONException and takes the failure path.
			JSONObject info = jsonObject.getJSONObject("info");
			String method = info.getString("method");

			JSONArray jsonarrayAppPermission = info.getJSONArray("permissionTypes");
			// Unlike CommonCallbackListener it needs no command code, because it always answers
			// through the module for kCommandTypeRequestAppPermissionAccess.
			PermissionCallbackListener callbackListener = new PermissionCallbackListener();
			callbackListener.setTaskId(task.taskId);
			Intent intent = new Intent();
			// a "check" gets a fresh request id, any other method uses the fixed PLATFORM_PERMISSIONS_REQUEST_ID
			ModuleUtil.setRequestPermissionAccessCallback(intent, 
			method.equalsIgnoreCase(kPermissionMethodCheck)?MyAssistIdUtils.GetAssistRequestId():MyAssistId.PLATFORM_PERMISSIONS_REQUEST_ID, callbackListener );
			// The permission array is passed on as its JSON text, with the method string
			// alongside.
			ModuleUtil.startRequestPermissionAccess(intent, jsonarrayAppPermission.toString(),method);
			return false;
		} catch (Exception e1) {
			e1.printStackTrace();
			task.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();
		}
		return sendQuickCommand(task, androidObject);
	}

	/**
	 * 切换到手机设置界面
	 */
	protected boolean switchToSetting(AndroidTask task, byte[] objData, int version_end) {
		int uuid_end = ByteUtils.searchByte(objData, (byte) 0, version_end + 1);
		AndroidObject androidObject = new AndroidObject();
		// Starts as the task's current device id, so a failure before the payload is parsed still
		// replies to that device.
		androidObject.uuid = task.deviceId;
		androidObject.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
		androidObject.type = AndroidObject.kIAUObjectContentTypeString;
		try {
			String jsonText = new String(objData, version_end + 1, uuid_end - version_end - 1, "UTF-8");
			JSONObject jsonObject = new JSONObject(jsonText);
			// The payload's uuid becomes both the task's device id and the immediate reply's uuid.
			task.deviceId = androidObject.uuid = jsonObject.getString("uuid");
			Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			CommonCallbackListener callbackListener = new CommonCallbackListener();
			callbackListener.setTaskId(task.taskId);
			callbackListener.setCommand(AndroidCommand.kCommandTypeSwitchPrivacySetting.code);
			ModuleUtil.setCallbackData(intent, MyAssistIdUtils.GetAssistRequestId(), callbackListener);
			ModuleUtil.startCommonActivity(intent, true);
		} catch (Exception e1) {
			e1.printStackTrace();
			task.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();
		}
		// Unlike the other launching handlers, this one does not return after the launch, so this
		// reply is sent on success as well as on failure, and the listener may send another one
		// later.
		return sendQuickCommand(task, androidObject);
	}

	/**
	 * It replies through SendMessage with "1" on success and "0" on any failure, and it returns
	 * true only on success.
	 */
	public boolean cancelTask(AndroidTask task, byte[] objData, int version_end) {
		int uuid_end = ByteUtils.searchByte(objData, (byte) 0, version_end + 1);
		try {
			String jsonText = new String(objData, version_end + 1, uuid_end - version_end - 1, "UTF-8");
			JSONObject jsonObject = new JSONObject(jsonText);
			JSONObject info = jsonObject.getJSONObject("info");
			String task_id = info.getString("task_id");
			// task_id arrives as a string and must be numeric before parseLong; for example, "42"
			// becomes 42, while "4a" fails here.
			if (!StringUtils.isNumeric(task_id)) {
				task.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();
				SendMessage("0", task);
				return false;
			}
			long cancelTaskId = Long.parseLong(task_id);
			// The lookup is scoped to the requesting task's connection.
			AndroidTask cancelTask = DhModuleManager.getInstance().getAndroidTask(task.connectObject, cancelTaskId);
			if (cancelTask == null) {
				task.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();
				SendMessage("0", task);
				return false;
			}
			// When a task cancels itself, the Abort write is skipped, and the Finish status set
			// below applies to it.
			if (task != cancelTask) {
				// Locking the target keeps the Doing check and the Abort write together for any
				// other code that synchronizes on the same task; only a running task becomes
				// Abort, and other statuses stay as they are.
				synchronized (cancelTask) {
					if (cancelTask.status == AndroidTask.TaskStatus.kTaskStatusDoing.ordinal()) {
						cancelTask.status = (short) AndroidTask.TaskStatus.kTaskStatusAbort.ordinal();
					}
				}
			}
			// cancel() runs whatever status the target has.
			cancelTask.cancel();
		} catch (Exception e) {
			e.printStackTrace();
			task.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();
			SendMessage("0", task);
			return false;
		}

		task.status = (short) AndroidTask.TaskStatus.kTaskStatusFinish.ordinal();
		SendMessage("1", task);
		return true;
	}

}
