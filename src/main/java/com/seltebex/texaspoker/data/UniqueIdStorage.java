/*
 * Keeps a single ID string in three places. The first is a hidden ".artrix/<package>" folder in
 * shared external storage. The second is the app's own external data directory. The third is the
 * "UniqueIdAES" entry of the "UniqueId" SharedPreferences. Both file locations use one file name,
 * the hash of "uuid", and read and write share the same directory helpers, so a value written to a
 * location is read back from it. The shared-folder paths are turned off above API 28.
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

public class UniqueIdStorage
{
	public static String readUniqueId(Context context)
	{
		// Returns "" on API 29 and later, or when the file is absent.
		return readFile(context.getPackageName());
	}
	
	public static String getStoredUniqueId(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("UniqueId", Context.MODE_PRIVATE);
		// Gives null when nothing is stored, unlike the file readers, which give "".
		return prefs.getString("UniqueIdAES", null);
	}

	public static void saveUniqueId(Context context, String json)
	{
		writeFile(context.getPackageName(), json);
	}

	public static String readAppDataUniqueId(String pkgName)
	{
		// Builds the directory from the given package name rather than from a Context.
		return readFileIn(getAppDataDirectory(pkgName));
	}

	public static void saveAppDataUniqueId(Context context, String json)
	{
		writeFileIn(getAppDataDirectory(context.getPackageName()), json);
	}
	
	public static void storeUniqueIdPref(Context context, String json)
	{
		SharedPreferences prefs = context.getSharedPreferences("UniqueId", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// commit() writes synchronously and replaces any earlier value.
		editor.putString("UniqueIdAES", json).commit();
	}

	private static String getIdFileName()
	{
		// Every directory holds the ID under this same hashed name.
		return NameHasher.hash("uuid");
	}
	
	private static String getBaseDirectory(String pkgName)
	{
  	   	try 
  	   	{  	   		
	    	File sdCardDir = Environment.getExternalStorageDirectory();	    		
	    	String cardPath = sdCardDir.getCanonicalPath();
	    	cardPath = cardPath + "/.artrix/" + pkgName;
	    	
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

	// 应用自己的 app data 目录, 不需要权限
	static String getAppDataDirectory(String pkgName)
	{
		// Concatenation uses the File's path string, giving
		// "<external>/Android/data/<pkgName>/files".
		return Environment.getExternalStorageDirectory() + "/Android/data/" + pkgName + "/files";
	}

    public static String readFile(String pkgName)
    {
    	// Android 10 起不允许访问外部存储中的公共目录
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
			return "";

		// getBaseDirectory returns null if the external path cannot be resolved.
		return readFileIn(getBaseDirectory(pkgName));
    }

    private static String readFileIn(String basePath)
    {
    	String result = "";

    	// Unmounted or read-only storage gives "".
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
    	{
    		try 
	    	{
		    	String subFileName = getIdFileName();
		    	File file = new File(basePath, subFileName);
		    	
		    	if (file.exists()) 
		    	{	
		    		FileInputStream inputStream = new FileInputStream( file );
			        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			        String line = "";
			        StringBuilder sb = new StringBuilder();
			        
			        try
			        {
			        	// readLine drops line breaks, so a multi-line ID comes back joined into
			        	// one line.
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
    
    private static void writeFile(String pkgName, String content)
    {
       	// Logs the ID content itself when DebugLog is enabled, before the API check.
       	DebugLog.log("UnityPlugin", "writeFile:" + content);

    	// Android 10 起不允许访问外部存储中的公共目录
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
			return;

		writeFileIn(getBaseDirectory(pkgName), content);
    }

    private static void writeFileIn(String basePath, String content)
    {
       	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
       	{
       		try 
	    	{
       			String subFileName = getIdFileName();
       			File dataDir = new File(basePath);		    	   	
    		   	// mkdirs creates the whole chain, including ".artrix" or "Android/data/<package>".
    		   	if (!dataDir.exists())
    		   		dataDir.mkdirs();

    		   	File dataFile = new File(basePath, subFileName);

    		   	if (!dataFile.exists())
    		   		dataFile.createNewFile();

    		   	// Opening the stream truncates the file, so each save overwrites the earlier ID.
    		   	FileOutputStream fos = new FileOutputStream(dataFile);
    		   	try
    		   	{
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
