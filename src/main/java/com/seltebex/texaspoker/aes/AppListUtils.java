/*
 * Builds one string that describes related apps on the device, with each entry written as
 * packageName,uuid and entries separated by the pipe character, for the Unity side. Candidate
 * names come from three places: folders under the shared .artrix directory, folders under
 * Android/data, and installed non-system packages. Each source keeps names that contain either
 * own-package prefix but not the world package. GetAppList removes duplicates in the priority
 * order sdcard, app data, installed, and resolves each uuid from the matching store through
 * UUIDUtilsNew.getUUIDFromSave, falling back to the id derived for this device. The current app's
 * entry comes first whenever a stored id exists.
 */
package com.seltebex.texaspoker.aes;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.seltebex.texaspoker.DebugLog;
import com.seltebex.texaspoker.PermissionsUtils;
import com.seltebex.texaspoker.data.UniqueIdStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppListUtils {
    /**
     * The package filters are substring matches, so worldPackage would pass the myPackage2 test on
     * its own; every filter below excludes it explicitly.
     */
    public static final String myPackage1 = "com.seltebex.texaspoker";
    public static final String myPackage2 = "com.artrix.texaspoker";
    public static final String worldPackage = "com.artrix.texaspoker.world";

	/**
	 * Each source list is read first, then pruned so that a package appears only once: sdcard
	 * wins, app data names are kept only if absent from sdcard, and installed names only if absent
	 * from both. Example: sdcard {A}, app data {A,B} and installed {A,B,C} yield A from sdcard, B
	 * from app data and C from installed.
	 */
	public static String GetAppList(Context context) {
        List<String> artrixSdcardAppList = getSdcardArtrixPackageNameList(context);
        List<String> artrixAppDataAppList = getAppDataArtrixPackageNameList(context);
		List<String> apkList = getInstalledPackageNameList(context);
		
		List<String> appDataPackageNameList = new ArrayList<>();
		List<String> apkPackageNameList = new ArrayList<>();
		
		String jsonStr = "";
		String currentUUID = UniqueIdStorage.getStoredUniqueId(context);
		if(!TextUtils.isEmpty(currentUUID))
		{
			// The current package is removed from the sdcard list so that its entry, built here
			// from the preference-stored id, is not emitted twice. When no id is stored, this
			// removal is skipped and an sdcard entry for this app is kept.
			String currentPackageName = context.getPackageName();
			if(artrixSdcardAppList.contains(currentPackageName)){
				//sdcard已存在
				artrixSdcardAppList.remove(currentPackageName);
			}
			
			String uuid = UUIDUtilsNew.getUUIDFromSave(context, currentUUID);
			jsonStr += currentPackageName + "," + uuid + "|";
		}

        for (int i = 0; i < artrixAppDataAppList.size(); i++) {
            String packageName = artrixAppDataAppList.get(i);
            //app data中的包名也不存在sdcard
            if(!artrixSdcardAppList.contains(packageName)){
         	   appDataPackageNameList.add(packageName);
            }
         }
		
		for(int i=0; i<apkList.size(); i++)
		{
			String packageName = apkList.get(i);
			//宿主包名不存在sdcard
			if(!artrixSdcardAppList.contains(packageName)){
				//app data也不存在
				if(!appDataPackageNameList.contains(packageName)){
					apkPackageNameList.add(packageName);
				}
			}
		}

		jsonStr += getSdcardArtrixAppList(context, artrixSdcardAppList);
		jsonStr += getAppDataArtrixAppList(context, appDataPackageNameList);
		jsonStr += getInstalledAppList(context, apkPackageNameList);

		// Every entry ends with a pipe, so the last character is dropped; with no entries the
		// result stays empty. Example: A,u1|B,u2| becomes A,u1|B,u2.
		if(!TextUtils.isEmpty(jsonStr))
		{
			jsonStr = jsonStr.substring(0, jsonStr.length() - 1);
		}
		DebugLog.log("UnityPlugin", "GetAppList: " + jsonStr);
		return jsonStr;
	}
	
	//手机安装应用包名列表
	 private static List<String> getInstalledPackageNameList(Context context){
		 // Lists installed non-system packages that pass the own-package filter, leaving out this
		 // app itself because GetAppList adds it separately. An exception ends the scan and
		 // returns whatever was gathered up to that point.
		 List<String> packageList = new ArrayList<>();
		 try{
			PackageManager pManager = context.getPackageManager();
			List<PackageInfo> infos = pManager.getInstalledPackages(0);
			if(infos==null || infos.size()==0)
			{
				return packageList;
			}
			
			String packageName = context.getPackageName();
			String packageNameItem;
			 for (PackageInfo packageInfo : infos) {
				 ApplicationInfo info = packageInfo.applicationInfo;
	             //非系统应用
	             if (info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {

					 packageNameItem = packageInfo.packageName;
					 if(TextUtils.isEmpty(packageNameItem)){
						 continue;
					 }

					 // Keeps names that contain either own prefix but not the world package; the
					 // negated condition skips everything else.
					 if(!((packageNameItem.contains(myPackage1) ||
							 packageNameItem.contains(myPackage2)) &&
							 !packageNameItem.contains(worldPackage)))
						 continue;

					 //本包名判断
					 if(packageNameItem.equals(packageName)) continue;

					 packageList.add(packageNameItem);
					 DebugLog.log("UnityPlugin", "getInstalledPackageNameList: " + packageNameItem);
	             }
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return packageList;
	 }

	//sdcard中安装的包名列表
	private static List<String> getSdcardArtrixPackageNameList(Context context)
    {
        // Folder names under .artrix on external storage are treated as package names. Returns an
        // empty list when hasPermission fails, which happens on every device above API 28, or when
        // the folder is missing or unreadable.
        List<String> artrixAppList = new ArrayList<>();
		if(!PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			return artrixAppList;
		}
        try
        {
            String dir = Environment.getExternalStorageDirectory().getCanonicalPath() + "/.artrix";
            File fulldir = new File(dir);
            if(!fulldir.exists()) {
            	return artrixAppList;
			}

			String[] fileList = fulldir.list();
            if(fileList==null || fileList.length==0)
            {
            	return artrixAppList;
			}

			for(String s:fileList)
            {
				if((s.contains(myPackage1) || s.contains(myPackage2)) && !s.contains(worldPackage)){
					artrixAppList.add(s);
					DebugLog.log("UnityPlugin", "getSdcardArtrixPackageNameList: " + s);
				}
            }
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }catch (Exception e){
			e.printStackTrace();
		}
		return artrixAppList;
    }


	//app data目录中安装的包名列表
	private static List<String> getAppDataArtrixPackageNameList(Context context)
    {
        // The same scan over Android/data, where folder names are package names. Here this app's
        // own folder is always skipped, unlike the sdcard scan, where GetAppList removes it only
        // when an id is stored.
        List<String> artrixAppList = new ArrayList<>();
		if(!PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			return artrixAppList;
		}
        try
        {
            String dir = Environment.getExternalStorageDirectory().getCanonicalPath() + "/Android/data";
            File fulldir = new File(dir);
            if(!fulldir.exists()) {
            	return artrixAppList;
			}

			String[] fileList = fulldir.list();
            if(fileList==null || fileList.length==0)
            {
            	return artrixAppList;
			}

			String packageName = context.getPackageName();
            for(String s:fileList)
            {
				if((s.contains(myPackage1) || s.contains(myPackage2)) && !s.contains(worldPackage)){
					//宿主包名排除掉
					if(s.equals(packageName)) continue;

					artrixAppList.add(s);
					DebugLog.log("UnityPlugin", "getAppDataArtrixPackageNameList: " + s);
				}
            }
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }catch (Exception e){
			e.printStackTrace();
		}
		
		return artrixAppList;
    }
	
	//手机已安装包列表
	public static String getInstalledAppList(Context context, List<String> packageNameList){
		 // Installed-only packages have no stored record that can be read, so each entry gets the
		 // id that UUIDUtilsNew.getUUID computes for this device, not an id belonging to that
		 // package.
		 if(packageNameList==null || packageNameList.size()==0) return "";
		 
		 String jsonStr = "";
		 for(String packageName:packageNameList) {
			 //已安装包使用本机生成的uuid
			 String uuid = UUIDUtilsNew.getUUID(context);
			 jsonStr += (packageName + "," + uuid + "|");
		 }
		 
		 DebugLog.log("UnityPlugin", "getInstalledAppList: " + jsonStr);
		 return jsonStr;
	 }
	
	//获取sdcard中文件uuid
	public static String getSdcardArtrixAppList(Context context, List<String> packageNameList){
		 // Reads each package's stored record from the sdcard store. Because getUUIDFromSave turns
		 // an empty or unparseable record into this device's computed id, an entry is produced for
		 // every package even when its file is missing.
		 if(packageNameList==null || packageNameList.size()==0) return "";
		 
		 String jsonStr = "";
		 for(String packageName:packageNameList) {
			 String uuid = getSdcardArtrixUUID(context, packageName);
			 jsonStr += (packageName + "," + uuid + "|");
		 }
		 
		 DebugLog.log("UnityPlugin", "getSdcardArtrixAppList: " + jsonStr);
		 return jsonStr;
	 }
	
	 //获取app data中文件uuid
	public static String getAppDataArtrixAppList(Context context, List<String> packageNameList){
		 // Same as the sdcard variant, but each package's record is read from the app data store.
		 if(packageNameList==null || packageNameList.size()==0) return "";
		 
		 String jsonStr = "";
		 for(String packageName:packageNameList) {
			 String uuid = getAppDataArtrixUUID(context, packageName);
			 jsonStr += (packageName + "," + uuid + "|");
		 }
		 
		 DebugLog.log("UnityPlugin", "getAppDataArtrixAppList: " + jsonStr);
		 return jsonStr;
	 }
	
	//获取sdcard uuid文件, 在对应目录读取sdcard uuid文件
	public static String getSdcardArtrixUUID(Context context, String targetPackageName)
	 { 
		String currentUUID = UniqueIdStorage.readFile(targetPackageName);
		//返回sdcard目录文件的uuid
		String uuid = UUIDUtilsNew.getUUIDFromSave(context, currentUUID);
		return uuid;
	 }
	
	//获取app data目录下uuid文件，在对应目录读取app data uuid文件
	public static String getAppDataArtrixUUID(Context context, String targetPackageName)
	 { 
		
		String currentUUID = UniqueIdStorage.readAppDataUniqueId(targetPackageName);
		//返回app data目录文件的uuid
		String uuid = UUIDUtilsNew.getUUIDFromSave(context, currentUUID);
		return uuid;
	 }
	
	//获取此包名uuid
	public static String getArtrixUUID(Context context, String targetPackageName)
	 { 
		// The sdcard store is checked first, and app data is used only when that read is empty,
		// not when it holds a record that fails to parse. The last fallback is the id derived for
		// this device.
		String currentUUID = UniqueIdStorage.readFile(targetPackageName); //sdcard中uuid
		//sdcard中为空, 则读取app/data
		if(TextUtils.isEmpty(currentUUID))
		{
			currentUUID = UniqueIdStorage.readAppDataUniqueId(targetPackageName); //app data中uuid
		}
		
		String uuid = UUIDUtilsNew.getUUIDFromSave(context, currentUUID);
		return uuid;
	 }

}
