/*
 * Supplies two identifiers: the device's ANDROID_ID from secure settings, and a new random UUID on
 * every call.
 */
package com.seltebex.texaspoker.aes;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class UniqueIdUtil {
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getRandomUUID() {
		return UUID.randomUUID().toString();
	}
}
