/*
 * Turns package broadcasts into tasks for the app module. A removal is reported at once as a
 * finished uninstall task named by the package. Any other action counts as an install: the package
 * name goes into the task data as UTF-8 bytes, and the manager fetches the app's details before
 * anything is sent.
 */
package com.alsaren.module.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidTask;

import java.nio.charset.StandardCharsets;

/**
 * Tells the connected desktops of an app that was installed, replaced or removed.
 */
public class AppReceiver extends BroadcastReceiver {

	private final ModuleAppManager manager;

	public AppReceiver(ModuleAppManager manager) {
		this.manager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The data URI has the form package:name, so its scheme-specific part is the bare package
		// name.
		String packageName = intent.getData().getSchemeSpecificPart();
		AndroidTask task = new AndroidTask();
		if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			task.commandType = AndroidCommand.kCommandTypeApkUninstall.code;
			task.status = (short) AndroidTask.TaskStatus.kTaskStatusFinish.ordinal();
			manager.SendMessage(packageName, task);
		} else {
			task.commandType = AndroidCommand.kCommandTypeApkInstall.code;
			task.data = packageName.getBytes(StandardCharsets.UTF_8);
			manager.DoGetAppInfo(task);
		}
	}
}
