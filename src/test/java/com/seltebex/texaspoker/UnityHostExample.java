/*
 * Runs the plugin as the game would and prints each result instead of asserting. It prepares the
 * device with the store package and a known ANDROID_ID, puts two products in BillingClient's
 * catalogue, and sets the player's uid, country and version tag. It then calls the storage,
 * permission and install-time tools before starting billing and buying gold_5.
 */
package com.seltebex.texaspoker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.seltebex.texaspoker.purchase.BillingManagerNew;
import com.seltebex.texaspoker.purchase.UnityPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part: starts the plugin on a device with the store installed and calls it as the
 * game's scripts would, printing each result (UnitySendMessage prints each message).
 * Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Activity activity = TestHost.start();
        TestHost.install("com.android.vending");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d");
        // BillingClient's static catalogue maps product id to price for the product queries.
        BillingClient.catalogue.put("gamemoney_80000", "$0.99");
        BillingClient.catalogue.put("gold_5", "$4.99");
        UnityPlugin.instance().setUid("12345");
        UnityPlugin.instance().setCountry("IN");
        UnityPlugin.instance().setVersionTag("indiaen");

        ToolsPlugin tools = ToolsPlugin.Instance();
        tools.SaveData("settings", "{\"sound\":1}");
        System.out.println("ReadData: " + tools.ReadData("settings"));
        tools.SaveUD();
        System.out.println("GetUD: " + tools.GetUD());
        System.out.println("GetCD: " + tools.GetCD());
        tools.SaveAD("[{\"uid\":\"12345\"}]");
        System.out.println("GetAD: " + tools.GetAD());
        System.out.println("GetAppListData: " + tools.GetAppListData());
        System.out.println("isPermissionGranter: " + PermissionsUtils.isPermissionGranter(Manifest.permission.CAMERA));
        System.out.println("getInstallTime: " + DeviceInfo.getInstallTime(activity));

        BillingManagerNew.instance().initService();
        BillingManagerNew.instance().purchase("gold_5");
        // Idling the main looper lets the purchase's posted work run, so its messages print before
        // the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
