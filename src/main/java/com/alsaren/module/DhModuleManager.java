/*
 * Central registry that maps commands to modules, picks an SDK-specific module class, tracks
 * in-flight tasks per connection and forwards string-keyed events to property change listeners.
 * createInstance installs a new singleton that holds a context, while getInstance lazily creates
 * one without a context if none exists. Tasks are stored per connect object, then per task id, and
 * every access to that map except getAllConnectObject runs under its own lock.
 */
package com.alsaren.module;

import android.content.Context;
import android.os.Build;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidTask;
import com.alsaren.util.AndroidUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class DhModuleManager {

    public Context context;

    /**
     * Maps a maximum SDK version to a DhModule subclass; filterAdaptiveModule consumes and clears
     * it.
     */
    private HashMap<Integer, Class> adaptiveModules = new HashMap<>();
    private HashMap<AndroidCommand, DhModule> supportedModules = new HashMap<>();
    private HashMap<Object, HashMap<Long, AndroidTask>> connectIdToAndroidTask = new HashMap<>();

    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    public void notifyListener(String message, Object newValue) {
        // The old value is always null, so PropertyChangeSupport fires every time, even when
        // newValue repeats.
        pcs.firePropertyChange(message, null, newValue);
    }
    public void attachListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }


    private DhModuleManager() {
    }

    private static DhModuleManager manager;

    /**
     * Replaces any existing singleton, including one made by getInstance, so later getInstance
     * calls return this instance with its context.
     */
    public static DhModuleManager createInstance(Context context) {
        DhModuleManager dhModuleManager = new DhModuleManager();

        manager = dhModuleManager;

        dhModuleManager.context = context;

        return manager;
    }

    public static DhModuleManager getInstance() {
        // 双重检查加锁，保证只有一个实例
        if (manager == null) {
            synchronized (DhModuleManager.class) {
                if (manager == null) {
                    manager = new DhModuleManager();
                }
            }
        }
        return manager;
    }

    public Set<Object> getAllConnectObject() {

        // Returns the HashMap's live key view, which reflects later additions and removals.
        return connectIdToAndroidTask.keySet();
    }

    public void addTask(AndroidTask task) {

        synchronized (connectIdToAndroidTask) {
            if (!connectIdToAndroidTask.containsKey(task.connectObject)) {
                connectIdToAndroidTask.put(task.connectObject, new HashMap<Long, AndroidTask>());
            }

            HashMap<Long, AndroidTask> theMap = connectIdToAndroidTask.get(task.connectObject);
            // A second task with the same id on the same connection is ignored, and the first one
            // stays registered.
            if (!theMap.containsKey(task.taskId)) {
                theMap.put(task.taskId, task);
            }
        }
    }

    /**
     * Destroys every registered module and removes all listeners, but leaves the singleton in
     * place.
     */
    public void destroy() {
        Collection<DhModule> values = supportedModules.values();
        for (DhModule m : values) {
            m.destroy();
        }

        PropertyChangeListener[] listeners = pcs.getPropertyChangeListeners();
        for (PropertyChangeListener l : listeners) {
            pcs.removePropertyChangeListener(l);
        }

        adaptiveModules.clear();
        supportedModules.clear();
        synchronized (connectIdToAndroidTask) {
            connectIdToAndroidTask.clear();
        }
    }

    /**
     * Drops every task tracked for that connection at once.
     */
    public void removeConnectObject(Object connectObject) {
        synchronized (connectIdToAndroidTask) {

            if (connectIdToAndroidTask.containsKey(connectObject)) {
                connectIdToAndroidTask.remove(connectObject);
            }
        }
    }
    public AndroidTask getAndroidTask(Object connectKey, long taskId) {
        Long boxedTaskId = taskId;

        synchronized (connectIdToAndroidTask) {

            // With a known key only that connection is searched, so a task id registered under
            // another connection gives null; with a null or unknown key every connection is
            // scanned, and the first hit in HashMap order wins.
            if (connectKey != null && connectIdToAndroidTask.containsKey(connectKey)) {
                HashMap<Long, AndroidTask> theMap = connectIdToAndroidTask.get(connectKey);
                if (theMap.containsKey(boxedTaskId)) {
                    return theMap.get(boxedTaskId);
                }
            } else {
                Collection<HashMap<Long, AndroidTask>> theMapList = connectIdToAndroidTask.values();
                for (HashMap<Long, AndroidTask> theMap : theMapList) {
                    if (theMap.containsKey(boxedTaskId)) {
                        return theMap.get(boxedTaskId);
                    }
                }
            }

            return null;
        }

    }
    public void filterAddAdaptiveModule(Integer maxSdkVersion, Class module) {
        adaptiveModules.put(maxSdkVersion, module);
    }

    public DhModule getModule(AndroidCommand type) {
        return supportedModules.get(type);
    }


    public DhModule filterAdaptiveModule() {

        // If no class comes back or the class cannot be instantiated, the exception is printed and
        // null is returned.
        Class clz = AndroidUtils.getAdaptiveClass(adaptiveModules, Build.VERSION.SDK_INT);

        DhModule module = null;
        try {

            // Needs an accessible no-argument constructor on the chosen class.
            module = (DhModule) clz.newInstance();
            module.init(context);

        } catch (Exception e) {

            e.printStackTrace();
        }
        // Cleared even after a failure, so modules must be registered again before another call.
        adaptiveModules.clear();

        return module;
    }
    public void AddModule(AndroidCommand type, DhModule module) {
        if (module.getContext() == null) module.init(context);

        // One module may serve several commands; a later registration for the same command
        // replaces the earlier one.
        supportedModules.put(type, module);
    }
}
