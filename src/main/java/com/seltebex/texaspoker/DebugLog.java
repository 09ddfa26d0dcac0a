/*
 * Holds one global switch that gates debug output to Logcat, and a helper that reports whether a
 * package with a given name is installed.
 */
package com.seltebex.texaspoker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class DebugLog
{	public static boolean enabled = false;
	
	public static void log(String tag, String msg)
	{
	    if (enabled)
	    	Log.d(tag, msg);
	}
	
	public static boolean isPackageInstalled(Context context, String packageName)
	{
	    try
	    {
	        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
	        return info != null;
	    }

	    catch(PackageManager.NameNotFoundException e)
	    {
	    }
	    
	    // Reached when the package manager throws NameNotFoundException for a package name it does
	    // not know.
	    return false;
	}
}
