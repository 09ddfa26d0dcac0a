/*
 * Stores small string blobs in three kinds of place. The first is files under a hidden ".artrix"
 * folder in shared external storage. The second is files in the app's own external data directory.
 * The third is the "AccountsData" SharedPreferences. File names pass through NameHasher.hash, so
 * reads must use the same name the write used. Access to the shared folder is turned off above API
 * 28, and there reads return "" and writes do nothing. Every IO failure is printed and swallowed.
 */
package com.seltebex.texaspoker.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.seltebex.texaspoker.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ExternalStorage
{
	public static String readWorldData(Context context, String key)
	{
		// World data always uses the "com.artrix.texaspoker.world" folder, whatever the calling
		// package is.
		return readFile("com.artrix.texaspoker.world", key);
	}
	
	public static String readAccountsPref(Context context, String key)
	{
		SharedPreferences prefs = context.getSharedPreferences("AccountsData", Context.MODE_PRIVATE);
		// A missing key gives "".
		return prefs.getString(key, "");
	}
	
	public static void writeWorldData(Context context, String json, String key)
	{
		writeFile("com.artrix.texaspoker.world", json, key);
	}
	
	public static void writeAccountsPref(Context context, String json, String key)
	{
		SharedPreferences prefs = context.getSharedPreferences("AccountsData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// commit() writes synchronously before this method returns.
		editor.putString(key, json).commit();
	}

	public static void writeAppData(Context context, String json, String key)
	{
		// Skips the API-level gate that writeFile has, and writes to
		// "<external>/Android/data/<package>/files".
		writeFileIn(UniqueIdStorage.getAppDataDirectory(context.getPackageName()), json, key);
	}

	private static String encodeFileName(String name)
	{
		return NameHasher.hash(name);
	}
	
	private static String getBaseDirectory(String path)
	{
  	   	try 
  	   	{   		
	    	File sdCardDir = Environment.getExternalStorageDirectory();	    		
	    	String cardPath = sdCardDir.getCanonicalPath();
	    	// For example, "/storage/emulated/0" becomes "/storage/emulated/0/.artrix/" + path.
	    	cardPath = cardPath + "/.artrix/" + path;
	    	
	    	return cardPath;
	    } 
  	   	catch (IOException e) 
  	   	{
	    	e.printStackTrace();
	    } 
  	   	catch (Exception e) 
  	   	{
	        e.printStackTrace();
	    }
  	   	
  	   	return null;
	}

    public static String readFile(String path, String fileName)
    {
    	String result = "";

    	// Android 10 起不允许访问外部存储中的公共目录
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
			return result;

    	// Unmounted or read-only storage leaves the result as "".
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    	{
    		try 
	    	{
		    	String basePath = getBaseDirectory(path);
		    	String subFileName = encodeFileName(fileName);		    	
		    	File file = new File(basePath, subFileName);		   
		    	if (file.exists())
		    	{	
		    		FileInputStream inputStream = new FileInputStream( file );
			        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			        String line = "";
			        StringBuilder sb = new StringBuilder();
			        
			        try
			        {
			        	// readLine strips line terminators, so "a\nb" on disk comes back as "ab".
			        	while ((line = reader.readLine()) != null) 
			        	{
			        		sb.append(line);
			        	}
			        }
			        finally
			        {
			        	reader.close();
			        }
		            result = sb.toString();
		    	}
	    	} 
    		catch (IOException e) 
    		{
	    		e.printStackTrace();
	    	}
    		catch (Exception e) 
    		{
	        	e.printStackTrace();
	    	}
    	}
		
    	return result;
    }
    
    private static void writeFile(String path, String content, String fileName)
    {   	
    	// Logs before the API check, so the name is logged even when nothing is written.
    	DebugLog.log("UnityPlugin", "writeFile:" + fileName);

    	// Android 10 起不允许访问外部存储中的公共目录
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
			return;

		writeFileIn(getBaseDirectory(path), content, fileName);
    }

    private static void writeFileIn(String basePath, String content, String fileName)
    {
       	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
       	{
       		try 
	    	{
       			String subFileName = encodeFileName(fileName);
       			File dataDir = new File(basePath);		    	   	
    		   	// mkdirs also creates any missing parent folders, such as ".artrix" itself.
    		   	if (!dataDir.exists())
    		   		dataDir.mkdirs();

    		   	File dataFile = new File(basePath, subFileName);

    		   	if (!dataFile.exists())
    		   		dataFile.createNewFile();

    		   	// FileOutputStream truncates an existing file, so the new content replaces the
    		   	// old.
    		   	FileOutputStream fos = new FileOutputStream(dataFile);
    		   	try
    		   	{
    		   		// Written with the default charset, the same one that readFile's
    		   		// InputStreamReader uses.
    		   		fos.write(content.getBytes());
    		   	}
    		   	finally
    		   	{
    		   		fos.close();
    		   	}
	    	} 
	       	catch (IOException e) 
	       	{
		    	e.printStackTrace();
		    } 
       		catch (Exception e) 
       		{
	            e.printStackTrace();
	        }
       	}
    }

}
