/*
 * Reports storage volumes to the desktop as a JSON array. RecvCommand answers only
 * kCommandTypeGetStorageInfo. QueryVolumeStorage lists the volumes, getDiskSize turns each path's
 * StatFs into byte figures through the four overridable getters, and each entry becomes one JSON
 * object that is sent with a finished status.
 */
package com.alsaren.module.basicinfo;

import android.os.Environment;
import android.os.StatFs;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidTask;
import com.alsaren.module.DhModule;
import com.alsaren.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Storage figures through StatFs's int getters; subclasses for later SDKs override the getters and
 * the volume query.
 */
public class ModuleStorageInfo extends DhModule {

	public static final int moduleVersion_ = 9;

	public long getAvailableBlocksLong(StatFs stat) {
		return stat.getAvailableBlocks();
	}

	public long getFreeBlocksLong(StatFs stat) {
		return stat.getFreeBlocks();
	}

	public long getBlockSizeLong(StatFs stat) {
		return stat.getBlockSize();
	}

	public long getBlockCountLong(StatFs stat) {
		return stat.getBlockCount();
	}

	public StorageUtils.DiskSizeInfo getDiskSize(String path) {
		StatFs stat = new StatFs(path);
		long blockSize = getBlockSizeLong(stat);
		StorageUtils.DiskSizeInfo info = new StorageUtils.DiskSizeInfo();
		info.path = path;
		// The getters return long, so the product is taken in long: 1,000,000 blocks of 4096 bytes
		// give 4,096,000,000, which is past the int range but does not wrap.
		info.total = getBlockCountLong(stat) * blockSize;
		info.available = getAvailableBlocksLong(stat) * blockSize;
		info.free = getFreeBlocksLong(stat) * blockSize;
		return info;
	}

	/**
	 * Only the primary external storage is listed, so this base version always returns exactly one
	 * entry. Its removable and readonly flags come from Environment rather than from StatFs.
	 */
	public List<StorageUtils.DiskSizeInfo> QueryVolumeStorage() {
		List<StorageUtils.DiskSizeInfo> retVal = new ArrayList<StorageUtils.DiskSizeInfo>();
		StorageUtils.DiskSizeInfo info = getDiskSize(Environment.getExternalStorageDirectory().getPath());
		info.removable = Environment.isExternalStorageRemovable();
		info.readonly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
		retVal.add(info);
		return retVal;
	}

	@Override
	public boolean RecvCommand(AndroidTask task) {
		// Any other command returns false with nothing sent, leaving it for another module.
		if (AndroidCommand.valueOf(task.commandType) != AndroidCommand.kCommandTypeGetStorageInfo) {
			return false;
		}
		try {
			JSONArray volumes = new JSONArray();
			for (StorageUtils.DiskSizeInfo info : QueryVolumeStorage()) {
				JSONObject json = new JSONObject();
				json.put("path", info.path);
				json.put("total", info.total);
				json.put("available", info.available);
				json.put("free", info.free);
				json.put("removable", info.removable);
				json.put("readonly", info.readonly);
				volumes.put(json);
			}
			task.status = (short) AndroidTask.TaskStatus.kTaskStatusFinish.ordinal();
			return SendMessage(volumes.toString(), task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception while the JSON is built, such as a JSONException from put, ends up here:
		// the desktop gets "0" with a failed status and the method returns false.
		task.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();
		SendMessage("0", task);
		return false;
	}
}
