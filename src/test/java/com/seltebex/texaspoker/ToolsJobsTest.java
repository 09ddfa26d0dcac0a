/*
 * Tests ToolsPlugin's device tools under Robolectric: the photo flow through SelectPhoto, the SMS
 * composer, ANDROID_ID and the device-info helpers. For photos the test plays both sides.
 * selectPhoto builds SelectPhoto from the intent the plugin started and checks which picker it
 * opened, and answer hands the picker's result back.
 */
package com.seltebex.texaspoker;

import static com.seltebex.texaspoker.TestHost.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {
    private final ToolsPlugin plugin = ToolsPlugin.Instance();
    private Activity activity;
    private String path;

    @Before
    public void setUp() {
        activity = TestHost.start();
        path = new File(activity.getCacheDir(), "photo.jpg").getPath();
    }

    /** SelectPhoto as ToolsPlugin starts it, with the picker it opened. */
    private SelectPhoto selectPhoto(String type, String action) {
        plugin.SelectPhoto(type, path, "Avatar");
        // Building the activity from the plugin's intent gives it the type, path and object name
        // extras, and setup runs onCreate, which starts the picker.
        SelectPhoto select = Robolectric.buildActivity(SelectPhoto.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // peek leaves the picker intent queued, so answer can still take it.
        assertEquals(action, shadowOf(select).peekNextStartedActivityForResult().intent.getAction());
        return select;
    }

    private static void answer(SelectPhoto select, int resultCode, Intent data) {
        // receiveResult needs the intent that was started for result, so that the reply reaches
        // onActivityResult.
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivityForResult().intent, resultCode, data);
        // onActivityResult finishes the activity whatever the result was.
        assertTrue(select.isFinishing());
    }

    @Test
    public void galleryPickIsWrittenToPathAndReported() throws Exception {
        SelectPhoto select = selectPhoto("gallery", Intent.ACTION_PICK);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver serves these three bytes for the picked URI, so the written file
        // must hold exactly them.
        shadowOf(select.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        answer(select, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Collections.singletonList(path), sent("OnSelectPhoto"));
    }

    @Test
    public void cameraPictureIsWrittenAndCancelSendsEmpty() {
        SelectPhoto camera = selectPhoto("camera", MediaStore.ACTION_IMAGE_CAPTURE);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The camera answer carries its picture as a Bitmap in the "data" extra; only a non-empty
        // file is checked, not the JPEG bytes.
        answer(camera, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
        assertTrue(new File(path).length() > 0);

        // A cancelled pick with no data reports the empty string, recorded after the earlier path.
        answer(selectPhoto("gallery", Intent.ACTION_PICK), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(path, ""), sent("OnSelectPhoto"));
    }

    @Test
    public void smsComposerGetsTheText() {
        plugin.SendSMSTo("join my table");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:", intent.getDataString());
        assertEquals("join my table", intent.getStringExtra("sms_body"));

        // A device with no messaging app: nothing starts, and the game goes on.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With activity checking on, starting an intent that no app handles throws
        // ActivityNotFoundException, so this passes only if the call deals with that itself.
        plugin.SendSMSTo("join my table");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void androidIdIsTheDevices() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9f8e7d6c");
        assertEquals("9f8e7d6c", plugin.GetAndroidId());
    }

    @Test
    public void deviceInfoReadsPackagesAndFeatures() throws Exception {
        // The store package is absent until TestHost installs it in the shadow package manager.
        assertFalse(DebugLog.isPackageInstalled(activity, "com.android.vending"));
        TestHost.install("com.android.vending");
        assertTrue(DebugLog.isPackageInstalled(activity, "com.android.vending"));

        PackageManager packageManager = activity.getPackageManager();
        assertFalse(DeviceInfo.isPC(activity));
        shadowOf(packageManager).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        assertTrue(DeviceInfo.isPC(activity));
        long installed = packageManager.getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
        // Install time comes back as the package's firstInstallTime, in milliseconds since the
        // epoch, written as decimal text.
        assertEquals("" + installed, DeviceInfo.getInstallTime(activity));
    }
}
