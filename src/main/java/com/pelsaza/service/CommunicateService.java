/*
 * Runs as a started service that holds the module wiring. onCreate creates the module manager and
 * sets up one media manager that the image and video modules share. It registers the storage
 * module classes by version, then maps each command to the module that handles it. onStartCommand
 * runs on every start and asks the communicate manager to open its links.
 */
package com.pelsaza.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidTask;
import com.alsaren.module.DhModule;
import com.alsaren.module.DhModuleManager;
import com.alsaren.module.app.ModuleAppManager;
import com.alsaren.module.basicinfo.ModuleStorageInfo;
import com.alsaren.module.basicinfo.jelly_bean_mr2.ModuleStorageInfoJellyBeanMr2;
import com.alsaren.module.basicinfo.lollipop.ModuleStorageInfoLollipop;
import com.alsaren.module.communicate.ModuleCommunicateManager;
import com.alsaren.module.control.ModuleControlManager;
import com.alsaren.module.image.ModuleImageManager;
import com.alsaren.module.media.ModuleMediaManager;
import com.alsaren.module.video.ModuleVideoManager;
import com.pelsaza.ui.HomeActivity;

import static com.alsaren.AndroidCommand.*;

/**
 * Creates the modules, joins them to the communicate manager, and opens the desktop links: the USB
 * server (the long extra "id" is recorded with its port) and, with the extra "address"
 * ("host:port;host:port"), the Wi-Fi link.
 */
public class CommunicateService extends Service {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ADDRESS = "address";

    private DhModuleManager manager;
    private ModuleCommunicateManager communicateManager;

    @Override
    public void onCreate() {
        super.onCreate();
        manager = DhModuleManager.createInstance(this);
        // The platform listener is attached only when the home activity has already set one;
        // otherwise none is attached at this point.
        if (HomeActivity.platform != null) {
            manager.attachListener(HomeActivity.platform);
        }
        communicateManager = new ModuleCommunicateManager();
        // The media manager gets no commands of its own. It is set up and connected here, and it
        // is reached only through the image and video modules.
        ModuleMediaManager mediaManager = new ModuleMediaManager();
        mediaManager.init(this);
        mediaManager.Connect(communicateManager);

        ModuleImageManager imageManager = new ModuleImageManager();
        imageManager.setMediaManager(mediaManager);
        ModuleVideoManager videoManager = new ModuleVideoManager();
        videoManager.setMediaManager(mediaManager);

        // Each storage class is registered under its moduleVersion_. filterAdaptiveModule below
        // then supplies the instance that answers kCommandTypeGetStorageInfo.
        manager.filterAddAdaptiveModule(ModuleStorageInfo.moduleVersion_, ModuleStorageInfo.class);
        manager.filterAddAdaptiveModule(ModuleStorageInfoJellyBeanMr2.moduleVersion_, ModuleStorageInfoJellyBeanMr2.class);
        manager.filterAddAdaptiveModule(ModuleStorageInfoLollipop.moduleVersion_, ModuleStorageInfoLollipop.class);

        // add connects each module to communicateManager and then maps each listed command to that
        // module.
        add(communicateManager, kCommandTypeCommunicate, kCommandTypeCommunicateStartWifiConnect);
        add(new ModuleAppManager(), kCommandTypeGetAppList, kCommandTypeGetAppCount, kCommandTypeGetAppVersionCode,
                kCommandTypeApkInstall, kCommandTypeGetAppInfo, kCommandTypeApkManualUninstall, kCommandTypeApkManualInstall);
        add(new ModuleControlManager(), kCommandTypeSwitchPrivacySetting, kCommandTypeCancel,
                kCommandTypeRequestAppPermissionAccess, kCommandTypeJumpToAppPermissionSetting);
        add(manager.filterAdaptiveModule(), kCommandTypeGetStorageInfo);
        add(imageManager, kCommandTypeGetImageCountAndSize, kCommandTypeGetCameraImageCountAndSize,
                kCommandTypeDoImageDelete, kCommandTypeDoImageUpdate, kCommandTypeDoImageSave, kCommandTypeDoImageSaveNewMode,
                kCommandTypeDoMoveImagesToAlbum, kCommandTypeDoCopyImagesToAlbum, kCommandTypeGetImageListInAlbum,
                kCommandTypeDoCreatePhotoAlbum, kCommandTypeGetImageAlbumList, kCommandTypeGetImageList,
                kCommandTypeGetCameraImageList, kCommandTypeGetImageListNewMode, kCommandTypeGetImageThumbnailNewMode,
                kCommandTypeDoImageDeleteNewMode, kCommandTypeDoDeleteAllImages);
        add(videoManager, kCommandTypeGetVideoCountAndSize, kCommandTypeGetVideoList, kCommandTypeDoVideoDelete,
                kCommandTypeDoDeleteAllVideos, kCommandTypeDoVideoUpdateNewMode, kCommandTypeDoVideoSaveNewMode,
                kCommandTypeGetVideoListNewMode, kCommandTypeGetVideoThumbnailNewMode, kCommandTypeDoVideoDeleteNewMode);
    }

    private void add(DhModule module, AndroidCommand... commands) {
        // The communicate manager is the hub the others connect to, so it is not connected to
        // itself.
        if (module != communicateManager) {
            module.Connect(communicateManager);
        }
        for (AndroidCommand command : commands) {
            manager.AddModule(command, module);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AndroidTask communicate = new AndroidTask();
        communicate.commandType = kCommandTypeCommunicate.code;
        // A null intent has to be handled because START_STICKY lets the system restart the service
        // after it is killed and deliver a null intent. The id then defaults to 0.
        communicate.taskId = intent == null ? 0 : intent.getLongExtra(EXTRA_ID, 0);
        communicateManager.RecvCommand(communicate);

        // The Wi-Fi step runs only when an address was given, and only after the USB task, so a
        // start without an address opens only the USB server.
        String address = intent == null ? null : intent.getStringExtra(EXTRA_ADDRESS);
        if (address != null) {
            AndroidTask wifi = new AndroidTask();
            wifi.commandType = kCommandTypeCommunicateStartWifiConnect.code;
            wifi.data = address;
            communicateManager.RecvCommand(wifi);
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients reach the service only by starting it.
        return null;
    }
}
