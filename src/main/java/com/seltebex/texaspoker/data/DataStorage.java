/*
 * Keeps the game's key-value strings in the private "DataStorage" preferences file and hands the
 * id and account calls straight to UUIDUtilsNew. saveData and deleteData use commit, which writes
 * to disk before returning. readData gives the empty string for a key never saved, so a missing
 * key and a saved empty value look the same.
 */
package com.seltebex.texaspoker.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.seltebex.texaspoker.aes.UUIDUtilsNew;

public class DataStorage
{
	public static void saveData(Context context, String key, String json)
	{
		SharedPreferences prefs = context.getSharedPreferences("DataStorage", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, json).commit();
	}

	public static String readData(Context context, String key)
	{
		SharedPreferences prefs = context.getSharedPreferences("DataStorage", Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}

	public static void deleteData(Context context, String key)
	{
		SharedPreferences prefs = context.getSharedPreferences("DataStorage", Context.MODE_PRIVATE);
		prefs.edit().remove(key).commit();
	}

	public static void saveUD(Context context)
	{
		UUIDUtilsNew.saveUUID(context);
	}

	public static String readUD(Context context)
	{
		return UUIDUtilsNew.getUUID(context);
	}

	public static String readCD(Context context)
	{
		return UUIDUtilsNew.getCheckUUIDNew(context);
	}

	public static void saveAccountsData(Context context, String json, String key)
	{
		UUIDUtilsNew.saveAccountsData(context, json, key);
	}

	public static String readAccountsData(Context context, String key)
	{
		return UUIDUtilsNew.getAccountsData(context, key);
	}
}
