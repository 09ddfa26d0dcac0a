package com.seltebex.texaspoker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Does Unity's and the device's part for the tests. */
public class TestHost {
    /** A new activity as UnityPlayer.currentActivity, with no messages sent yet. */
    public static Activity start() {
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(UnityPlayer.currentActivity.getPackageManager()).installPackage(info);
    }

    /** The messages sent to this method, in order. */
    public static List<String> sent(String methodName) {
        List<String> list = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            if (message[1].equals(methodName)) {
                list.add(message[2]);
            }
        }
        return list;
    }
}
