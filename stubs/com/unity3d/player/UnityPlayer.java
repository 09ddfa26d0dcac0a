// Stand-in for Unity's player, the host program that loads this plugin (not served here): only
// the members the plugin calls. UnitySendMessage prints each message and keeps it, in order.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Each message sent, as {gameObject, methodName, message}. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
        messages.add(new String[]{gameObject, methodName, message});
    }
}
