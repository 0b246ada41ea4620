package com.alsaren.module.control;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidCommandVersion;
import com.alsaren.AndroidObject;
import com.alsaren.AndroidTask;
import com.alsaren.common.CallbackListener;
import com.alsaren.module.DhModule;
import com.alsaren.module.DhModuleManager;

import java.beans.PropertyChangeEvent;

import org.json.JSONObject;

/**
 * Reports a permission check or request result for task taskId. The new value must be JSON text,
 * which is forwarded as dataStr.
 */
public class PermissionCallbackListener implements CallbackListener {

	private long taskId;

	/**
	 * @return the taskId
	 */
	public long getTaskId() {
		return taskId;
	}

	/**
	 * @param taskId
	 *            the taskId to set
	 */
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		String newValue = (String) event.getNewValue();
		AndroidTask task = DhModuleManager.getInstance().getAndroidTask(null, this.taskId);
		try {
			// Parsing comes before the status change, so an unparsable value leaves the task's
			// status unchanged and sends no reply.
			JSONObject jsonObj = new JSONObject(newValue);
			DhModule module = DhModuleManager.getInstance().getModule(AndroidCommand.kCommandTypeRequestAppPermissionAccess);
			task.status = (short) AndroidTask.TaskStatus.kTaskStatusFinish.ordinal();
			AndroidObject androidObject = new AndroidObject();
			androidObject.uuid = task.deviceId;
			androidObject.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
			androidObject.type = AndroidObject.kIAUObjectContentTypeString;
			androidObject.dataStr = jsonObj.toString();
			module.sendQuickCommand(task, androidObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
