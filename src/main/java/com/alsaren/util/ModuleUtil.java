package com.alsaren.util;

import android.content.Intent;

import com.alsaren.common.CallbackListener;
import com.alsaren.common.MyAssistId;
import com.alsaren.module.DhModuleManager;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;

/**
 * Hands activities and permission requests to the platform, and the platform's results back to the
 * listener kept under each request id.
 */
public class ModuleUtil {

    public static final String EXTRA_REQUEST_ID = "requestId";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_METHOD = "method";

    private static final HashMap<Integer, CallbackListener> callbacks = new HashMap<>();

    /**
     * In an activity the platform starts it for a result; otherwise the manager's context starts it.
     */
    public static void startCommonActivity(Intent intent, boolean inActivity) {
        DhModuleManager manager = DhModuleManager.getInstance();
        if (inActivity) {
            manager.notifyListener(MyAssistId.PLATFORM_COMMAND_START_ACTIVITY_IN_ACTIVITY, intent);
        } else {
            manager.context.startActivity(intent);
        }
    }

    public static void setCallbackData(Intent intent, int requestId, CallbackListener listener) {
        synchronized (callbacks) {
            callbacks.put(requestId, listener);
        }
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
    }

    public static void setRequestPermissionAccessCallback(Intent intent, int requestId, CallbackListener listener) {
        setCallbackData(intent, requestId, listener);
    }

    /**
     * permissions is a JSON array of permission names; method is "check" or "request".
     */
    public static void startRequestPermissionAccess(Intent intent, String permissions, String method) {
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_METHOD, method);
        DhModuleManager.getInstance().notifyListener(MyAssistId.PLATFORM_COMMAND_NOTIFY_PERMISSION_ACCESS, intent);
    }

    /**
     * Hands a result to the listener kept under requestId, once.
     */
    public static void notifyCallback(int requestId, Object result) {
        CallbackListener listener;
        synchronized (callbacks) {
            listener = callbacks.remove(requestId);
        }
        if (listener != null) {
            listener.propertyChange(new PropertyChangeEvent(ModuleUtil.class, String.valueOf(requestId), null, result));
        }
    }
}
