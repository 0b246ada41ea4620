/*
 * Reads the system's memory figures through ActivityManager.
 */
package com.pelsaza.data;

import android.app.ActivityManager;
import android.content.Context;

/**
 * The device's memory figures, in bytes.
 */
public class DataManager {

    public static long getAvailMemory(Context context) {
        return getMemoryInfo(context).availMem;
    }

    public static long getTotalMemory(Context context) {
        return getMemoryInfo(context).totalMem;
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        // A fresh MemoryInfo is filled on every call. Each getter therefore returns a current
        // snapshot, and the two values may come from different moments.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }
}
