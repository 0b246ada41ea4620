package com.alsaren.module.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidTask;
import com.alsaren.module.DhModule;
import com.alsaren.module.DhModuleMessage;
import com.alsaren.util.BitmapUtil;
import com.alsaren.util.ByteUtils;
import com.alsaren.util.CommandBytesStream;
import com.alsaren.util.ModuleUtil;
import com.alsaren.util.PackageUtils;
import com.alsaren.util.StringUtils;
import com.alsaren.util.WifiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleAppManager extends DhModule {
	private AppReceiver appReceiver = null;
	public final static int moduleVersion_ = 9;
	
	public void init(Context context) {
		super.init(context);
		
		appReceiver = new AppReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PACKAGE_REMOVED");
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		filter.addAction("android.intent.action.PACKAGE_REPLACED");
		filter.addDataScheme("package");
		context.registerReceiver(appReceiver, filter);
	}
	
	public boolean DoCommand(AndroidTask task) {
		return super.DoCommand(task);
	}
	
	public void destroy() {
		context.unregisterReceiver(appReceiver);
	}

	@Override
	public boolean RecvCommand(AndroidTask task) {
		AndroidCommand command = AndroidCommand.valueOf(task.commandType);
		boolean result = false;
		switch (command) {
		case kCommandTypeGetAppList: {
			result = DoGetAppList(task);
			break;
		}
		case kCommandTypeGetAppCount: {
			result = DoGetAppCount(task);
			break;
		}
		case kCommandTypeGetAppVersionCode: {
			result = DoGetAppVersionCode(task);
			break;
		}
		case kCommandTypeApkInstall:
		case kCommandTypeGetAppInfo: {
			result = DoGetAppInfo(task);
			break;
		}
		case kCommandTypeApkManualUninstall: {
			result = DoManualUninstallApp(task);
			break;
		}
		case kCommandTypeApkManualInstall: {
			result = DoManualInstallApp(task);
			break;
		}
		default:
			break;
		}
		return result;
	}
	
	public boolean DoGetAppVersionCode(AndroidTask task) {

		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int versionCode = pi.versionCode;
			task.status = (short) AndroidTask.TaskStatus.kTaskStatusFinish.ordinal();
			SendMessage("versionCode:"+versionCode, task);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		task.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();
		SendMessage("0", task);
		return false;
	}
	
	public boolean DoGetAppCount(AndroidTask task) {
		if(task.status == AndroidTask.TaskStatus.kTaskStatusAbort.ordinal())
		{
			return false;
		}	
		int count = 0;
		long size = 0;
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			if ((ApplicationInfo.FLAG_SYSTEM & packageInfo.applicationInfo.flags) != 0)
				continue;
			if (context.getPackageName().equalsIgnoreCase(packageInfo.packageName))
				continue;
			count ++;
			String apkPath = packageInfo.applicationInfo.publicSourceDir;
			File apkFile = new File(apkPath);
			size = size + apkFile.length();
		}
		JSONObject jsonObj = new  JSONObject();
		try {
			jsonObj.put("count", count);
			jsonObj.put("size", size);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String buffer = jsonObj.toString();
		if(task.status != AndroidTask.TaskStatus.kTaskStatusAbort.ordinal())
		{
			task.status = (short) AndroidTask.TaskStatus.kTaskStatusFinish.ordinal();
			SendMessage(buffer, task);
		}
		return true;
	}

	public static class AppInfo {
		/** 应用程序的名字 */
		public String appName="";
		/** 应用程序的包名 */
		public String  packageName="";
		/** 应用程序的版本 */
		public String versionName="";
		/** 最后一次更新 */
		public String lastUpdateTime="";
		/** 应用程序的大小 */
		public String appSize="";
		/** 应用程序的绝对路径 */
		public String apkPath="";
		/** 应用程序号 */
		public int versionCode = 0;
		/** 是否安装到外部内存卡上面:1是 0不是 */
		public int isInstalledExternalCard = 0; //AbsolutePath is sdcard
		/**应用程序的图标*/
		public Drawable appIcon = null;
		/**应用程序的图标 bitmap*/
		public Bitmap appBitmap = null;
		/**应用程序的bitmap Byte*/
		public byte[] appBitmapByte = null;
	}

	private AppInfo createAppInfo(PackageInfo info) {
		AppInfo appInfo = new AppInfo();
		appInfo.appName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
		appInfo.packageName = info.packageName;
		appInfo.versionName = info.versionName;
		appInfo.versionCode = info.versionCode;
		appInfo.lastUpdateTime = StringUtils.getDateFormatted(PackageUtils.getLastUpdateTime(info));
		if ((info.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
			appInfo.isInstalledExternalCard = 1;
		appInfo.apkPath = info.applicationInfo.publicSourceDir;
		File apkFile = new File(appInfo.apkPath);
		appInfo.appSize = "" + apkFile.length();
		appInfo.appIcon = info.applicationInfo.loadIcon(context.getPackageManager());
		if (appInfo.appIcon instanceof BitmapDrawable) {
			appInfo.appBitmap = ((BitmapDrawable)appInfo.appIcon).getBitmap();
		}else{
			appInfo.appBitmap = BitmapUtil.drawableToBitmap(appInfo.appIcon);
		}
		if (appInfo.appBitmap!=null) {
			appInfo.appBitmapByte = BitmapUtil.convertBitmap2Bytes(appInfo.appBitmap); 
		}
		return appInfo;
	}
	
	public boolean DoManualInstallApp(AndroidTask task) {
		byte[] recvData = (byte[]) task.data;
		int jsonEnd = 0;
		String fileName;
		String step;
		try {
			jsonEnd = ByteUtils.searchByte(recvData, (byte)0);
			String strJsonData = new String(recvData, 0, jsonEnd, "UTF-8");
			JSONObject jo = new JSONObject(strJsonData);
			fileName = jo.getString("fileName");
			step = jo.getString("step");
		} catch (Exception e) {
			e.printStackTrace();
			task.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();
			SendMessage("0", task);
			return false;
		}

		switch (step) {
		case "0": {
			String storageDir = getFileStorageDir(fileName);
			if (!isInsideDirectory(storageDir, fileName)) {
				task.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();
				SendMessage("0", task);
				return false;
			}
			String[] locationAndFileNameInfo = {fileName, storageDir};
			//create file into the phone.
			task.data = locationAndFileNameInfo;
			NotifyObserver(task, DhModuleMessage.kModuleMessageFileCreate);
			SendMessage("{\"step\":\"0\"}", task);
			break;
		}
		case "1": {
			task.dataLength = jsonEnd + 1;
			NotifyObserver(task, DhModuleMessage.kModuleMessageFileWrite);
			SendMessage("{\"step\":\"1\"}", task);
			break;
		}
		case "2": {
			NotifyObserver(task, DhModuleMessage.kModuleMessageFileComplete);
			if (task.status == AndroidTask.TaskStatus.kTaskStatusFail.ordinal()) {
				SendMessage("{\"step\":\"2\"}", task);
			}else{
				String fileLocation =(String) task.data;
				File apkFile = new File(fileLocation);
				try {
					Intent intent = createAppInstallIntent(apkFile);
					ModuleUtil.startCommonActivity(intent, false);
					task.status = (short) AndroidTask.TaskStatus.kTaskStatusFinish.ordinal();
					SendMessage("{\"step\":\"2\"}", task);
				} catch (Exception e) {
					e.printStackTrace();
					task.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();
					SendMessage("{\"step\":\"2\"}", task);
				}
			}
			break;
		}
		default:
			break;
		}
		return true;
	}

	private static boolean isInsideDirectory(String baseDir, String fileName) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(baseDir, fileName).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	protected Intent createAppInstallIntent(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
		return intent;
	}

	
	/**
     * 下载目录：有SD卡时为外部存储的Download目录，否则为应用数据目录下的Download目录，
     * 都取不到时为应用files目录下的Download目录
     */
	public String getFileStorageDir(String fileName) {
		String storageDirectory = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				storageDirectory = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS).getPath();
			}
		}else{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				storageDirectory = context.getFilesDir().getParent()+"/"+
						Environment.DIRECTORY_DOWNLOADS;
			}
		}
		if (storageDirectory == null) {
			storageDirectory = context.getFilesDir().getPath()+"/Download";
		}
		return storageDirectory;
	}
	
	public boolean DoManualUninstallApp(AndroidTask task) {
		try {
			byte[] content = (byte[]) task.data;
			String packageName = new String(content,"UTF-8");
			Uri packageUri = Uri.parse("package:"+packageName);
			Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			ModuleUtil.startCommonActivity(intent, false);
			
			task.status = (short) AndroidTask.TaskStatus.kTaskStatusFinish.ordinal();
			SendMessage("1", task);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			task.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();
			SendMessage("0", task);
			return false;
		}
	}

	public boolean DoGetAppInfo(AndroidTask task) {
		try {
			byte[] content = (byte[]) task.data;
			String packageName = new String(content,"UTF-8");
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			AppInfo appInfo = createAppInfo(packageInfo);
			List<AppInfo> appInfos = new ArrayList<AppInfo>();
			appInfos.add(appInfo);
			SendAppList(task, appInfos, 0, 0);
			SendAppLogoList(task, appInfos);
			appInfos.clear();
		} catch (Exception e) {
			e.printStackTrace();
			task.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();
			SendMessage("0", task);
			return false;
		}
		task.status = (short) AndroidTask.TaskStatus.kTaskStatusFinish.ordinal();
		SendMessage("1", task);
		return true;
	}
	public boolean DoGetAppList(AndroidTask task){
		int count = 0;
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			if(task.status == AndroidTask.TaskStatus.kTaskStatusAbort.ordinal())
			{
				break;
			}
			PackageInfo packageInfo = packages.get(i);
			if ((ApplicationInfo.FLAG_SYSTEM & packageInfo.applicationInfo.flags) != 0)
				continue;
			if (context.getPackageName().equalsIgnoreCase(packageInfo.packageName))
				continue;
			++count;
			AppInfo appInfo = createAppInfo(packageInfo);
			appInfos.add(appInfo);
			if (count % 20 == 0) {
				SendAppList(task, appInfos, count - 20 , count - 1);
			}
		}
		if(task.status != AndroidTask.TaskStatus.kTaskStatusAbort.ordinal())
		{
			int remainder = count % 20;
			if (remainder > 0)
				SendAppList(task, appInfos, count - remainder , count - 1);
		}
		if(task.status != AndroidTask.TaskStatus.kTaskStatusAbort.ordinal())
		{
			SendAppLogoList(task, appInfos);
			task.status = (short) AndroidTask.TaskStatus.kTaskStatusFinish.ordinal();
		}
		appInfos.clear();
		SendMessage("1", task);
		return true;
	}
	

	/**
	 * 发送应用程序图标列表
	 */
	void SendAppLogoList(AndroidTask task, List<AppInfo> appInfos) {
		byte[] msgBegin = new byte[128];
		byte[] data = null;
		int count = appInfos.size();
		for (int i = 0; i < count; i++) {
			if(task.status == AndroidTask.TaskStatus.kTaskStatusAbort.ordinal())
			{
				return ;
			}
			AppInfo appInfo = appInfos.get(i);
			
			Arrays.fill(msgBegin, (byte) 0);
			
			try {
				byte[] packageName = appInfo.packageName.getBytes("UTF-8");
				byte[] macAddress = WifiUtils.getWifiMacAddress(context).getBytes("UTF-8");
				JSONObject jsonObj = new  JSONObject();
				jsonObj.put("type", "1"); //0:app列表， 1：app图标文件
				jsonObj.put("status", "1");
				jsonObj.put("currentSize", ""+ByteUtils.getByteDataLengthOrZero(appInfo.appBitmapByte));
				jsonObj.put("totalSize", ""+ByteUtils.getByteDataLengthOrZero(appInfo.appBitmapByte));
				jsonObj.put("idSize", ""+packageName.length);
				jsonObj.put("macAddressSize", ""+macAddress.length);
				byte[] header = jsonObj.toString().getBytes("UTF-8");
				System.arraycopy(header, 0, msgBegin, 0, header.length);
				
				data = CommandBytesStream.combByte(msgBegin, packageName);
				data = CommandBytesStream.combByte(data, macAddress);
				data = CommandBytesStream.combByte(data, appInfo.appBitmapByte);

				Log.i("SendAppLogoList data",""+data.length);
				
				SendMessageByteArray(data, task);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	void SendAppList(AndroidTask task, List<AppInfo> appInfos, int beginIndex, int endIndex) {
		byte[] msgBegin = new byte[128];
		
		Arrays.fill(msgBegin, (byte) 0);
		
		JSONArray appinfosArray = new JSONArray();

		String macAddress = WifiUtils.getWifiMacAddress(context);
		for (int i = beginIndex; i <= endIndex; ++i) {
			AppInfo appInfo = appInfos.get(i);
			
			JSONObject jsonObj = new  JSONObject();   
			try {
				jsonObj.put("appName", appInfo.appName);
				jsonObj.put("packageName", appInfo.packageName);
				jsonObj.put("versionName", appInfo.versionName);
				jsonObj.put("lastUpdateTime", appInfo.lastUpdateTime);
				jsonObj.put("appSize", appInfo.appSize);
				jsonObj.put("apkPath", appInfo.apkPath);
				jsonObj.put("versionCode", ""+appInfo.versionCode);
				jsonObj.put("macAddress", macAddress);
				jsonObj.put("isInstalledExternalCard", ""+appInfo.isInstalledExternalCard);
			} catch (JSONException e) {
				e.printStackTrace();
			}	 
			appinfosArray.put(jsonObj);
		}

		String json = appinfosArray.toString(); 
		Log.i("SendAppList: ", json);
		
		try {
			byte[] data = json.getBytes("UTF-8");
			
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append("{\"type\":\"0\",\"currentSize\" :\"");
			//数据正文长度
			strBuffer.append(""+data.length);
			strBuffer.append("\"}");
			Log.i("SendAppList header: ",strBuffer.toString());

			byte[] header = strBuffer.toString().getBytes("UTF-8");
			System.arraycopy(header, 0, msgBegin, 0, header.length);
			
			data = CommandBytesStream.combByte(msgBegin, data);
			Log.i("SendAppList data",""+data.length);
			
			SendMessageByteArray(data, task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
