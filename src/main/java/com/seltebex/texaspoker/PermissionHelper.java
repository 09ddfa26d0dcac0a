/*
 * Entry points for permission checks and requests from Unity. A non-empty permission name causes a
 * PermissionFragment to be added to the current Unity activity, and that fragment sends the result
 * back later. An empty name is answered at once.
 */
package com.seltebex.texaspoker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

public class PermissionHelper {
    public static boolean hasPermission(String permissionName) {
        return PermissionsUtils.hasPermission(permissionName);
    }

    public static void requestPermission(String permissionName) {
        // A null or empty name skips the request and reports OnGranter with an empty string, the
        // same message the fragment sends for empty results.
        if(TextUtils.isEmpty(permissionName)) {
            UnityPlayer.UnitySendMessage("DontDestory", "OnGranter", "");
        } else {
            FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();
            Fragment permissionRequester = new PermissionFragment();
            Bundle args = new Bundle();
            args.putString("PermissionKey", permissionName);
            permissionRequester.setArguments(args);
            FragmentTransaction ft = fm.beginTransaction();
            // Container id 0 adds the fragment without a view; its onStart then sends the
            // permission request.
            ft.add(0, permissionRequester);
            ft.commit();
        }

    }
}
