/*
 * Creates, seals, stores and reads back a device id and account records. A value is wrapped as
 * JSON, encrypted with AesCodec, prefixed by a 32-character NameHasher digest of the ciphertext,
 * and then prefixed by the ARTRIXPOKER tag. Reading strips the tag, recomputes the digest and
 * decrypts only on a match. Untagged records follow an older layout that AesDecryptor decrypts.
 * Saves go to preferences, app data and, when hasPermission allows, external storage; reads try
 * preferences before external storage.
 */
package com.seltebex.texaspoker.aes;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import com.seltebex.texaspoker.DebugLog;
import com.seltebex.texaspoker.PermissionsUtils;
import com.seltebex.texaspoker.data.AesCodec;
import com.seltebex.texaspoker.data.AesDecryptor;
import com.seltebex.texaspoker.data.ExternalStorage;
import com.seltebex.texaspoker.data.NameHasher;
import com.seltebex.texaspoker.data.UniqueIdStorage;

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
		DebugLog.log("UnityPlugin", "getJsonuuid:" + uuid);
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
			aesStr = AesCodec.encrypt(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aesStr;
	}
	
	/**
	 * Layout: the 11-character tag, then the digest, then the ciphertext, so a reader finds the
	 * ciphertext starting at offset 43. Returns null when the JSON is empty or encryption fails,
	 * and then the save methods write nothing.
	 */
	public static String getMd5JsonNew(String jsonStr)
	{
		DebugLog.log("UnityPlugin", "getMd5Json");
		String aesJson = getAESJson(jsonStr);
		DebugLog.log("UnityPlugin", "getAESJson:" + aesJson);
		if (TextUtils.isEmpty(aesJson))
		{
			return null;
		}

		String md5str = NameHasher.hash(aesJson);
		DebugLog.log("UnityPlugin", "getMD5Str:" + md5str);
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
		// Preferences and app data are always written, while the external copy is written only
		// where hasPermission passes, which excludes devices above API 28.
		DebugLog.log("UnityPlugin", "saveUUID:" + md5Json);
		//保存sharedPreferences
		UniqueIdStorage.storeUniqueIdPref(context, md5Json);
		//保存SD卡
		if (PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			UniqueIdStorage.saveUniqueId(context, md5Json);
		}
		//保存app data
		UniqueIdStorage.saveAppDataUniqueId(context, md5Json);
	}
	
	/**
	 * Older untagged layout: the first 32 characters are the digest and the rest is ciphertext. A
	 * string shorter than 32 characters throws from substring, which parseUUID catches before
	 * returning null.
	 */
	public static String parseSaveData(String md5Json)
	{
		if (TextUtils.isEmpty(md5Json))
		{
			return null;
		}
		
		String md5 = md5Json.substring(0, 32);
		String aes = md5Json.substring(32);
		
		String checkMd5 = NameHasher.hash(aes);
		if (md5.equals(checkMd5))
		{
			String json = null;
			try {
				json = AesDecryptor.decrypt(aes);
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
				uuid = map.get("uuid");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return uuid;
	}

	/**
	 * Tagged layout: once the 11-character tag is removed, characters 0 to 31 are the digest. A
	 * digest mismatch or a decryption failure yields null rather than an exception, but a string
	 * that is too short throws from substring.
	 */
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

		String checkMd5 = NameHasher.hash(aes);

		if (md5.equals(checkMd5))
		{
			String json = null;
			try {
				json = AesCodec.decrypt(aes);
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

		// Hashes "android" plus the Android ID into a name-based UUID, so the result stays stable
		// for a given Android ID. When that ID is empty, the value from UniqueIdUtil.getRandomUUID
		// is hashed instead.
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
		// External storage is read only when preferences hold nothing; app data is not consulted
		// here.
		String currentUUID = UniqueIdStorage.getStoredUniqueId(context);
		if (TextUtils.isEmpty(currentUUID) && PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			currentUUID = UniqueIdStorage.readUniqueId(context);
		}

		String uuid = getUUIDFromSave(context, currentUUID);
		DebugLog.log("UnityPlugin", "getCheckUUIDNew: " + uuid);
		return uuid;
	}

	//读取已存在的uuid值, 没有uuid值, 则创建一个新的
	public static String getUUIDFromSave(Context context, String currentUUID){
		// The parser is chosen by the tag prefix. An empty, unparseable or id-less record falls
		// back to getUUID, which always builds a non-empty string, so this method never returns
		// null or empty.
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
				uuid = map.get("uuid");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return uuid;
	}

    /**
	 * @method 保存账号密码
     * */
	public static void saveAccountsData(Context context, String json, String key)
	{
		// Account records use the same sealed layout and the same three stores as the id, kept
		// separate by key.
		String md5Json = getMd5JsonNew(json);
		if (TextUtils.isEmpty(md5Json))
		{
			return;
		}

		ExternalStorage.writeAccountsPref(context, md5Json, key);
		if (PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ExternalStorage.writeWorldData(context, md5Json, key);
		}
		ExternalStorage.writeAppData(context, md5Json, key);
	}

    /**
	 * @method 读取账号密码
     * */
	public static String getAccountsData(Context context, String key)
	{
		// Reads preferences first, then external storage when permitted; the app data copy written
		// by saveAccountsData is not read here. An empty result becomes an empty string, and a
		// record that fails the digest check becomes null.
		String data = ExternalStorage.readAccountsPref(context, key);
		if (TextUtils.isEmpty(data) && PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			data = ExternalStorage.readWorldData(context, key);
		}
		data = TextUtils.isEmpty(data) ? "" : parseSaveDataNew(data);
		return data;
	}
}
