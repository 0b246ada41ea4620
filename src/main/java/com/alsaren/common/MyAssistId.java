/*
 * Shared identifiers: string names for platform commands and notifications, the integer id used
 * for permission requests, and the two app connection type names.
 */
package com.alsaren.common;

public class MyAssistId {

    public static final String PLATFORM_COMMAND_START_ACTIVITY_IN_ACTIVITY = "PLATFORM_COMMAND_START_ACTIVITY_IN_ACTIVITY";

    public static final String PLATFORM_COMMAND_IS_IN_FOREGROUND = "PLATFORM_COMMAND_IS_IN_FOREGROUND";

    public static final String PLATFORM_COMMAND_REQUEST_USER_DELETE_FILE = "PLATFORM_COMMAND_REQUEST_USER_DELETE_FILE";

    public static final String PLATFORM_COMMAND_REQUEST_RECORD_SERVER_INFO = "PLATFORM_COMMAND_REQUEST_RECORD_SERVER_INFO";

    /**
     * The only integer among these identifiers; the others are strings equal to their own names.
     */
    public static final int PLATFORM_PERMISSIONS_REQUEST_ID = 4;

    public static final String PLATFORM_COMMAND_NOTIFY_CLIENT_CONNECTED = "PLATFORM_COMMAND_NOTIFY_CLIENT_CONNECTED";
    public static final String PLATFORM_COMMAND_NOTIFY_PERMISSION_ACCESS = "PLATFORM_COMMAND_NOTIFY_PERMISSION_ACCESS";

    public static final String AppConnectTypeWifi  = "wifi";
    public static final String AppConnectTypeAdb   = "adb";
}
