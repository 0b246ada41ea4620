/*
 * Reports the outcome of an activity started for an earlier task. The creator sets taskId and
 * command before registering the listener. When the property change fires, the new value is
 * wrapped as a resultCode JSON object. The task with that id is marked finished, and the reply
 * goes out through the module registered for the stored command.
 */
package com.alsaren.module.control;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidCommandVersion;
import com.alsaren.AndroidObject;
import com.alsaren.AndroidTask;
import com.alsaren.common.CallbackListener;
import com.alsaren.module.DhModule;
import com.alsaren.module.DhModuleManager;

import java.beans.PropertyChangeEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonCallbackListener implements CallbackListener {

	private long taskId;
	private int command;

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

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// The event's new value must be an Integer; any other type throws ClassCastException,
		// which the catch below does not handle.
		Integer newValue = (Integer) event.getNewValue();
		// The connection argument is null, so the task is looked up by its id alone.
		AndroidTask task = DhModuleManager.getInstance().getAndroidTask(null, this.taskId);
		try {
			DhModule module = DhModuleManager
					.getInstance().getModule(AndroidCommand.valueOf(this.command));
			task.status = (short) AndroidTask.TaskStatus.kTaskStatusFinish.ordinal();
			AndroidObject androidObject = new AndroidObject();
			androidObject.uuid = task.deviceId;
			androidObject.version = AndroidCommandVersion.kIAUProtocolVersion_1_0;
			androidObject.type = AndroidObject.kIAUObjectContentTypeString;
			JSONObject json = new JSONObject();
			// Example: a new value of 0 gives info {"resultCode":0}.
			json.put("resultCode", newValue);
			androidObject.info = json.toString();
			// The status is set to finished before this call, so the reply is sent with the task
			// already in that state.
			module.sendQuickCommand(task, androidObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
