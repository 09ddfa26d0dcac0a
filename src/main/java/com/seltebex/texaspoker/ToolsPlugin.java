/*
 * A lazily created singleton that Unity calls into. Most methods forward to DataStorage,
 * UniqueIdUtil or AppListUtils and pass UnityPlayer.currentActivity as the Context, so they need a
 * live Unity activity. The last two methods start activities: the photo picker and the SMS
 * composer.
 */
package com.seltebex.texaspoker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.seltebex.texaspoker.aes.AppListUtils;
import com.seltebex.texaspoker.aes.UniqueIdUtil;
import com.seltebex.texaspoker.data.DataStorage;
import com.unity3d.player.UnityPlayer;

public class ToolsPlugin 
{
	private static ToolsPlugin _instance = null;

	/**
	 * Built on the first call and reused after that; the class holds no other state.
	 */
	public static ToolsPlugin Instance()
	{
		if( _instance == null )
		{
			_instance = new ToolsPlugin();
		}

		return _instance;
	}

	public void SaveData(String key, String jsonContent)
	{
		DataStorage.saveData(UnityPlayer.currentActivity, key, jsonContent);
	}

	public void SaveUD()
	{
		DataStorage.saveUD(UnityPlayer.currentActivity);
	}

	public void SaveAD(String jsonContent)
	{
		// Active and inactive account data go through the same DataStorage methods and differ only
		// in the key, so each Get method must use the same key as its Save method.
		DataStorage.saveAccountsData(UnityPlayer.currentActivity, jsonContent, "ActiveAccountsData");
	}

	public void SaveInactiveAccountsData(String jsonContent)
	{
		DataStorage.saveAccountsData(UnityPlayer.currentActivity, jsonContent, "InactiveAccountsData");
	}

	public String ReadData(String key)
	{
		return DataStorage.readData(UnityPlayer.currentActivity, key);
	}

	public void DeleteData(String key)
	{
		DataStorage.deleteData(UnityPlayer.currentActivity, key);
	}

	public String GetUD()
	{
		return DataStorage.readUD(UnityPlayer.currentActivity);
	}

	public String GetCD() 
	{
		return DataStorage.readCD(UnityPlayer.currentActivity);
	}

	public String GetAD() 
	{
		return DataStorage.readAccountsData(UnityPlayer.currentActivity, "ActiveAccountsData");
	}

	public String GetInactiveAccountsData()
	{
		return DataStorage.readAccountsData(UnityPlayer.currentActivity, "InactiveAccountsData");
	}

	public String GetAndroidId()
	{		
		return UniqueIdUtil.getAndroidId(UnityPlayer.currentActivity);
	}

	public String GetAppListData()
	{
		return AppListUtils.GetAppList(UnityPlayer.currentActivity);
	}

	/**
	 * The three strings are passed as extras to the SelectPhoto activity; nothing comes back
	 * through this method.
	 */
	public void SelectPhoto(String type, String path, String scriptObj)
	{
		Intent intent = new Intent(UnityPlayer.currentActivity,SelectPhoto.class);
		intent.putExtra("type", type);
		intent.putExtra("path", path);
		intent.putExtra("scriptObj", scriptObj);
		UnityPlayer.currentActivity.startActivity(intent);
	}

	public void SendSMSTo(String sms)
	{
		// The "smsto:" URI has no recipient, so the user picks one; the text goes in the
		// "sms_body" extra. If no app handles the intent, the exception is caught and nothing
		// opens.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", sms);
		try
		{
			UnityPlayer.currentActivity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}

}
