package com.seltebex.texaspoker.aes;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import com.seltebex.texaspoker.CommonTools;
import com.seltebex.texaspoker.PermissionsUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.UUID;

public class UUIDUtilsNew {
	public static final String AESNEWTAG = "ARTRIXPOKER";

	private static String getJson(HashMap<String, String> map)
	{
		return JsonUtil.createJson(map);
	}
	
	public static String getJson(Context context)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		String uuid = getUUID(context);
		CommonTools.logDebug("UnityPlugin", "getJsonuuid:" + uuid);
		if (!TextUtils.isEmpty(uuid))
		{
			map.put("uuid", uuid);
		}
		
		return getJson(map);
	}
	
	private static String getAESJson(String json)
	{
		if (TextUtils.isEmpty(json))
		{
			return null;
		}

		String aesStr = null;
		try {
			aesStr = AESUtilNew.encrypt(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aesStr;
	}
	
	public static String getMd5JsonNew(String jsonStr)
	{
		CommonTools.logDebug("UnityPlugin", "getMd5Json");
		String aesJson = getAESJson(jsonStr);
		CommonTools.logDebug("UnityPlugin", "getAESJson:" + aesJson);
		if (TextUtils.isEmpty(aesJson))
		{
			return null;
		}

		String md5str = MD5Util.getMD5Str(aesJson);
		CommonTools.logDebug("UnityPlugin", "getMD5Str:" + md5str);
		String str = md5str + aesJson;
		str = AESNEWTAG + str;
		return str;
	}
	
	public static void saveUUID(Context context)
	{
		String json = getJson(context);
		saveUUID(context, json);
	}
	
	private static void saveUUID(Context context, String json)
	{
		String md5Json = getMd5JsonNew(json);
		if (TextUtils.isEmpty(md5Json))
		{
			return;
		}
		CommonTools.logDebug("UnityPlugin", "saveUUID:" + md5Json);
		//保存sharedPreferences
		SaveUtil.saveSharedPreferencesUUID(context, md5Json);
		//保存SD卡
		if (PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			SaveUtil.saveSdcardUUID(context, md5Json);
		}
		//保存app data
		SaveUtil.SaveAppDataUUID(context, md5Json);
	}
	
	public static String parseSaveData(String md5Json)
	{
		if (TextUtils.isEmpty(md5Json))
		{
			return null;
		}
		
		String md5 = md5Json.substring(0, 32);
		String aes = md5Json.substring(32);
		
		String checkMd5 = MD5Util.getMD5Str(aes);
		if (md5.equals(checkMd5))
		{
			String json = null;
			try {
				json = AESUtil.decrypt(aes);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
		
		return null;
	}
	
	public static String parseUUID(String md5Json)
	{
		String uuid = null;
		try {
			String json = parseSaveData(md5Json);
			if (TextUtils.isEmpty(json))
			{
				return null;
			}
			
			HashMap<String, String> map = JsonUtil.parseJson(json);
			if (map != null && map.containsKey("uuid"))
			{
				uuid = (String) map.get("uuid");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return uuid;
	}

	public static String parseSaveDataNew(String md5Json)
	{
		if (TextUtils.isEmpty(md5Json))
		{
			return null;
		}

		//去掉aes tag
		String data = md5Json.substring(AESNEWTAG.length());
		String md5 = data.substring(0, 32);
		String aes = data.substring(32);

		String checkMd5 = MD5Util.getMD5Str(aes);

		if (md5.equals(checkMd5))
		{
			String json = null;
			try {
				json = AESUtilNew.decrypt(aes);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		return null;
	}

	/**
	 * @method getUUID
	 * 类描述：根据android id生成一个uuid
	 */
	public static String getUUID(Context context) {

		String androidID = UniqueIdUtil.getAndroidId(context);
		String id = "android" + (TextUtils.isEmpty(androidID) ? UniqueIdUtil.getRandomUUID() : androidID);

		String uniqueId = id;
		try {
			uniqueId = UUID.nameUUIDFromBytes(id.getBytes("UTF-8")).toString().toLowerCase();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return uniqueId;
	}

	//读取所有的uuid, 判断顺序：sharedPreferences > sdcard
	public static String getCheckUUIDNew(Context context) {
		String currentUUID = SaveUtil.getSharedPreferencesUUID(context);
		if (TextUtils.isEmpty(currentUUID) && PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			currentUUID = SaveUtil.getSdcardValue(context);
		}

		String uuid = getUUIDFromSave(context, currentUUID);
		CommonTools.logDebug("UnityPlugin", "getCheckUUIDNew: " + uuid);
		return uuid;
	}

	//读取已存在的uuid值, 没有uuid值, 则创建一个新的
	public static String getUUIDFromSave(Context context, String currentUUID){
		String uuid;
		if(!TextUtils.isEmpty(currentUUID))
		{
			//aes tag
			if(currentUUID.startsWith(AESNEWTAG))
			{
				uuid = parseUUIDNew(currentUUID);
			}
			else {
				uuid = parseUUID(currentUUID);
			}

			if(TextUtils.isEmpty(uuid))
			{
				uuid = getUUID(context);
			}
		}else{
			uuid = getUUID(context);
		}

		return uuid;
	}

	public static String parseUUIDNew(String uuidStr)
	{
		String uuid = null;
		try {
			String json = parseSaveDataNew(uuidStr);
			if (TextUtils.isEmpty(json))
			{
				return null;
			}

			HashMap<String, String> map = JsonUtil.parseJson(json);
			if (map != null && map.containsKey("uuid"))
			{
				uuid = (String) map.get("uuid");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return uuid;
	}

    /**
	 * @method 保存账号密码
     * */
	public static void saveAccountsData(Context context, String account, String psd)
	{
		String astrKey = getMd5JsonNew(account);
		if (TextUtils.isEmpty(astrKey))
		{
			return;
		}

		AccountsSaveUtil.saveSharedPreferences(context, astrKey, psd);
		if (PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			AccountsSaveUtil.saveSdcardData(context, astrKey, psd);
		}
		AccountsSaveUtil.SaveAppDataUUID(context, astrKey, psd);
	}

    /**
	 * @method 读取账号密码
     * */
	public static String getAccountsData(Context context, String account)
	{
		String astrKey = account;
		String psdStr = AccountsSaveUtil.getSharedPreferences(context, astrKey);
		if (TextUtils.isEmpty(psdStr) && PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			psdStr = AccountsSaveUtil.getSdcardData(context, astrKey);
		}
		psdStr = TextUtils.isEmpty(psdStr) ? "" : parseSaveDataNew(psdStr);
		return psdStr;
	}
}
