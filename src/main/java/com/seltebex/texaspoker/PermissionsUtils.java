/*
 * Static helpers that check and request Android runtime permissions against the Unity player's
 * current activity and report back to Unity through UnitySendMessage. When a check finds the
 * permission missing, it either tells Unity that a rationale should be shown or starts a request.
 * A request works by attaching a PermissionFragment that carries the permission name under the key
 * PermissionKey. Empty names and devices below Marshmallow count as granted.
 */
package com.seltebex.texaspoker;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class PermissionsUtils {

    /**
     * Returns true only when the permission is already held, the name is empty, or the API level
     * predates runtime permissions. Otherwise it returns false and, as a side effect, either sends
     * OnRationale to Unity or launches a request, so the real answer arrives later rather than
     * through this return value.
     */
    public static boolean isPermissionGranter(String permission) {
        if (TextUtils.isEmpty(permission)) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            boolean flag = false;
            int checkSelfPermission = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission);
            if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
                flag = true;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission)) {
                    UnityPlayer.UnitySendMessage("DontDestory", "OnRationale", permission);
                    DebugLog.log("UnityPlugin", "OnRationale:" + permission);
                } else {
                    requestPermission(permission);
                }
            }
            return flag;
        }
    }

    /**
     * Pure check with no side effects. On API levels above P (28) it returns false before looking
     * at the name, so the storage helpers in AppListUtils and UUIDUtilsNew skip external storage
     * on those devices even when the permission was granted.
     */
    public static boolean hasPermission(String permission) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            return false;
        }

        if (TextUtils.isEmpty(permission)) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            boolean flag = false;
            int checkSelfPermission = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission);
            if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
                flag = true;
            }
            return flag;
        }
    }

    public static void requestPermission(String permission) {
        // An empty name is answered at once with OnGranter and an empty argument, matching the way
        // the checks above treat empty names as granted.
        if (TextUtils.isEmpty(permission)) {
            UnityPlayer.UnitySendMessage("DontDestory", "OnGranter", "");
            return;
        }
        // The fragment is added with container id 0, so it has no view and exists only to run the
        // request; commit is asynchronous, so the request starts after this method returns.
        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        PermissionFragment permissionFragment = new PermissionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PermissionKey", permission);
        permissionFragment.setArguments(bundle);
        FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        beginTransaction.add(0, permissionFragment);
        beginTransaction.commit();
    }
}
