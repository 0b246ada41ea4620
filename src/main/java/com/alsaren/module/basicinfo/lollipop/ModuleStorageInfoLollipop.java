/*
 * Builds one size record for each external media directory the context reports, measuring the
 * volume root rather than the app's own folder. Each path is trimmed of its app-specific tail and
 * sized through getDiskSize. The removable and read-only flags are then read from Environment for
 * the untrimmed directory.
 */
package com.alsaren.module.basicinfo.lollipop;

import android.os.Environment;

import com.alsaren.module.basicinfo.jelly_bean_mr2.ModuleStorageInfoJellyBeanMr2;
import com.alsaren.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ModuleStorageInfoLollipop extends ModuleStorageInfoJellyBeanMr2 {

	public static final int moduleVersion_ = 21;

	@Override
	public List<StorageUtils.DiskSizeInfo> QueryVolumeStorage() {
		File[] externalMediaDirs = context.getExternalMediaDirs();
		List<StorageUtils.DiskSizeInfo> retVal = new ArrayList<StorageUtils.DiskSizeInfo>();
		// Example: /storage/emulated/0/Android/media/com.x contains this tail at index 19, so
		// substring keeps /storage/emulated/0.
		String internalTailPath = "/Android/media/" + context.getPackageName();

		for (File dir : externalMediaDirs) {
			// The returned array can hold null for a volume that is not available, so those
			// entries are skipped.
			if (dir == null) {
				continue;
			}

			String filePath = dir.getAbsolutePath();
			int index = filePath.indexOf(internalTailPath);
			if (index != -1) {
				filePath = filePath.substring(0, index);
			}
			StorageUtils.DiskSizeInfo diskSizeInfo = this.getDiskSize(filePath);
			// The record is added before its flags are set; the later writes still show because
			// the list holds the same object.
			retVal.add(diskSizeInfo);

			diskSizeInfo.removable = Environment.isExternalStorageRemovable(dir);
			String state = Environment.getExternalStorageState(dir);
			// Only a read-only mount sets the flag; every other state leaves readonly as it was.
			if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				diskSizeInfo.readonly = true;
			}

		}
		return retVal;
	}

}
