/*
 * A headless fragment that asks for one runtime permission and reports the outcome to the Unity
 * object "DontDestory". The permission name arrives in the "PermissionKey" argument. The request
 * goes out in onStart with request code 1. The callback sends OnGranter, OnDenied or
 * OnDeniedNeverAsk with the permission name, then removes the fragment through the current Unity
 * activity.
 */
package com.seltebex.texaspoker;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class PermissionFragment extends Fragment {
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onStart() {
        super.onStart();
        // getArguments() must hold "PermissionKey", which PermissionHelper.requestPermission sets
        // before adding the fragment.
        this.requestPermissions(new String[]{this.getArguments().getString("PermissionKey")}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 1) {
            // Empty result arrays occur when the permission interaction is interrupted; that case
            // is sent as OnGranter with an empty string.
            if(permissions != null && permissions.length != 0 && grantResults != null && grantResults.length != 0) {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage("DontDestory", "OnGranter", permissions[0]);
                    DebugLog.log("UnityPlugin", "OnGranter:" + permissions[0]);
                } else {
                    // After a denial, a false rationale flag means the system will not show the
                    // dialog again, which the code reports as OnDeniedNeverAsk.
                    if(this.shouldShowRequestPermissionRationale(permissions[0])) {
                        UnityPlayer.UnitySendMessage("DontDestory", "OnDenied", permissions[0]);
                        DebugLog.log("UnityPlugin", "OnDenied:" + permissions[0]);
                    } else {
                        UnityPlayer.UnitySendMessage("DontDestory", "OnDeniedNeverAsk", permissions[0]);
                        DebugLog.log("UnityPlugin", "OnDeniedNeverAsk:" + permissions[0]);
                    }
                }
            } else {
                UnityPlayer.UnitySendMessage("DontDestory", "OnGranter", "");
            }

            // Removal runs for any result with request code 1, so one fragment serves one request.
            FragmentTransaction ft = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }

    }
}
