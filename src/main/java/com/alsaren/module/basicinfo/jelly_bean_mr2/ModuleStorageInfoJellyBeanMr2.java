/*
 * Reads StatFs block counts and block size through the 64-bit getters, each call gated on the
 * running SDK level being at least moduleVersion_; below that level every method returns 0 without
 * touching the StatFs.
 */
package com.alsaren.module.basicinfo.jelly_bean_mr2;

import android.os.Build;
import android.os.StatFs;

import com.alsaren.module.basicinfo.ModuleStorageInfo;

public class ModuleStorageInfoJellyBeanMr2 extends ModuleStorageInfo {

	/**
	 * 18 is the API level that added these long getters; these methods always compare against this
	 * field, even in subclasses that declare their own moduleVersion_, because static fields are
	 * not overridden.
	 */
	public static final int moduleVersion_ = 18;

	@Override
	public long getAvailableBlocksLong(StatFs stat) {
		if (Build.VERSION.SDK_INT >= moduleVersion_) {
			return stat.getAvailableBlocksLong();
		}
		// A caller cannot tell this 0 apart from a volume that really reports zero blocks.
		return 0;
	}

	@Override
	public long getFreeBlocksLong(StatFs stat) {
		if (Build.VERSION.SDK_INT >= moduleVersion_) {
			return stat.getFreeBlocksLong();
		}
		return 0;
	}

	@Override
	public long getBlockSizeLong(StatFs stat) {
		if (Build.VERSION.SDK_INT >= moduleVersion_) {
			return stat.getBlockSizeLong();
		}
		return 0;
	}

	@Override
	public long getBlockCountLong(StatFs stat) {
		if (Build.VERSION.SDK_INT >= moduleVersion_) {
			return stat.getBlockCountLong();
		}
		return 0;
	}

}
