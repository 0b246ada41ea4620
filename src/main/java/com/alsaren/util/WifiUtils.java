/*
 * Reads the device's Wi-Fi MAC address from WifiManager's connection info.
 */
package com.alsaren.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtils {

    /**
     * The Wi-Fi MAC address, or "" where there is none.
     */
    public static String getWifiMacAddress(Context context) {
        // Any exception, such as a null WifiManager or a denied permission, is logged and also
        // gives "".
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            return StringUtils.NullToEmptyString(info.getMacAddress());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
