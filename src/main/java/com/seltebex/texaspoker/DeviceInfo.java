/*
 * Static checks that describe the device and the app's install for callers in the game layer. Each
 * check catches its own exceptions and falls back to an empty string or false, so callers never
 * see a throw. isCloneEnvironment and canReadParentDirectory both work from the app's private
 * files directory; the other checks read the system configuration, feature list, build fields or
 * package info.
 */
package com.seltebex.texaspoker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.Build;

import java.io.File;

public class DeviceInfo
{	
	public static String getInstallTime(Context context)
	{
	    String installTime = "";
	    try
	    {
	        PackageManager packageManager = context.getPackageManager();
	        PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
	        // firstInstallTime is milliseconds since the epoch, turned into a decimal string; the
	        // empty string from the start is kept if the lookup fails.
	        installTime = "" + info.firstInstallTime;
	    }
	    catch (NameNotFoundException e)
	    {
	        e.printStackTrace();
	    }

	    return installTime;
	}
	
	public static boolean hasKeyboard(Context context)
	{
	    try
	    {
	        // Only a QWERTY hardware keyboard counts; 12-key or no-keyboard configurations give
	        // false.
	        boolean hasKeyboard = context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
	        DebugLog.log("Unity", "hasKeyboard: " + hasKeyboard);
	        return hasKeyboard;
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        return false;
	    }
	}
	
	public static boolean isPC(Context context)
	{
	    try
	    {
	        boolean isPC = context.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
	        DebugLog.log("Unity", "isPC: " + isPC);
	        return isPC;
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        return false;
	    }
	}
	
	public static boolean isX86()
    {
	    boolean isX86 = false;
	    try
	    {
	    	// SUPPORTED_ABIS exists from API 21; older releases expose only the CPU_ABI and
	    	// CPU_ABI2 fields.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    	{
	    		String[] supportedAbis = Build.SUPPORTED_ABIS;
	    		if (supportedAbis != null)
	    	    {
	    	        final int abiCount = supportedAbis.length;
	    	        for (int i = 0; i < abiCount; i++)
	    	        {
	    	            String cpuAbi = supportedAbis[i];
	    	            // A case-insensitive substring test, so "x86_64" matches as well as "x86";
	    	            // the first match ends the loop.
	    	            if (cpuAbi != null && cpuAbi.toLowerCase().contains("x86"))
	    	            {
	    	                isX86 = true;
	    	                break;
	    	            }
	    	        }
	    	    }
	    	}
	    	else
	    	{
	    		if (Build.CPU_ABI != null && Build.CPU_ABI.toLowerCase().contains("x86"))
	    			isX86 = true;
	    		else if (Build.CPU_ABI2 != null && Build.CPU_ABI2.toLowerCase().contains("x86"))
	    			isX86 = true;
	    	}
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }

	    return isX86;
	}
	
	public static boolean isCloneEnvironment(Context context)
    {
	    boolean clone = false;
	    try
	    {
	    	// The canonical path resolves symbolic links, so the comparisons below see the real
	    	// location of the files directory.
	    	String filePath = context.getFilesDir().getCanonicalPath();
	    	String packageName = context.getPackageName();
	    			
	    	String origPath = "/data/data/" + packageName + "/files";
	    	if (origPath.equals(filePath))
	    		return false;
	    	
	    	// Accepts the standard layout for Android user ids 0 to 19, for example
	    	// "/data/user/0/<package>/files".
	    	for (int i = 0; i < 20; i++)
	    	{
	    		origPath = "/data/user/" + i + "/" + packageName + "/files";
	            if (origPath.equals(filePath))
		    		return false;
	    	}

	    	// Any other path counts as a clone only if it has more than six segments.
	    	// "/data/data/a/b/pkg/files" splits into "", data, data, a, b, pkg, files, which is 7
	    	// segments, so it is true. A nonstandard path with six or fewer segments stays false.
	    	String[] parts = filePath.trim().split("/");
	    	if (parts != null && parts.length > 6)
	    	{
                clone = true;
	    	}
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }

	    return clone;
    }
	
	public static boolean canReadParentDirectory(Context context)
    {
        try
        {
            File files = context.getFilesDir();
            // Appending ".." to the parent of the files directory points two levels up. For
            // "/data/user/0/pkg/files" that is "/data/user/0", and the method checks whether that
            // directory can be read.
            File parentFile = new File(files.getParent() + File.separator + "..");
            if (parentFile.canRead())
            	return true;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
 
        return false;
    }
}
