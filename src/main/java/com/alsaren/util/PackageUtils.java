/*
 * Reads when a package was last installed or updated, in milliseconds since the epoch.
 */
package com.alsaren.util;

import android.content.pm.PackageInfo;

public class PackageUtils {

    public static long getLastUpdateTime(PackageInfo info) {
        return info.lastUpdateTime;
    }
}
