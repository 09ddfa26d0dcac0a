/*
 * Tests, under Robolectric, how PermissionsUtils and PermissionHelper check and request a
 * permission and which Unity messages they send. The shadow package manager's rationale flag
 * decides between asking the system and sending OnRationale. A request leaves a
 * PermissionFragment, and the tests call its onRequestPermissionsResult directly to play the
 * user's answer. TestHost gives each test a fresh activity with no messages recorded.
 */
package com.seltebex.texaspoker;

import static com.seltebex.texaspoker.TestHost.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PermissionJobsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private Activity activity;
    private ShadowActivity shadowActivity;
    private ShadowPackageManager shadowPackageManager;

    @Before
    public void setUp() {
        activity = TestHost.start();
        shadowActivity = shadowOf(activity);
        shadowPackageManager = shadowOf(activity.getPackageManager());
    }

    /** The permissions the system was last asked for. */
    private String[] requested() {
        // Runs pending main-looper work first, so whatever the request posted has happened before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowActivity.getNextStartedActivity();
        // Robolectric records a permission request as a started activity whose intent carries the
        // requested names under this extra.
        return request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
    }

    @Test
    public void grantedPermissionIsNotAsked() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionsUtils.isPermissionGranter(CAMERA));
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void rationaleIsSentInsteadOfAsking() {
        shadowPackageManager.setShouldShowRequestPermissionRationale(CAMERA, true);
        assertFalse(PermissionsUtils.isPermissionGranter(CAMERA));
        assertEquals(Collections.singletonList(CAMERA), sent("OnRationale"));
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void fragmentAsksAndAnswersEachResult() {
        // Each row holds a grant result, the rationale flag after the answer and the expected
        // message. 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, and a denial reads as
        // "never ask again" only when the flag is false.
        String[][] cases = {{"0", "false", "OnGranter"}, {"-1", "true", "OnDenied"}, {"-1", "false", "OnDeniedNeverAsk"}};
        for (String[] result : cases) {
            UnityPlayer.messages.clear();
            // The flag must be false while asking; true would send OnRationale instead of a
            // request.
            shadowPackageManager.setShouldShowRequestPermissionRationale(CAMERA, false);
            assertFalse(PermissionsUtils.isPermissionGranter(CAMERA));
            assertArrayEquals(new String[]{CAMERA}, requested());

            PermissionFragment fragment = (PermissionFragment) activity.getFragmentManager().getFragments().get(0);
            // Set again just before the answer, since the denial case is judged by the flag at
            // that moment.
            shadowPackageManager.setShouldShowRequestPermissionRationale(CAMERA, Boolean.parseBoolean(result[1]));
            fragment.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{Integer.parseInt(result[0])});
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.singletonList(CAMERA), sent(result[2]));
            // The fragment removes itself after answering, so the next row finds none.
            assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        }
    }

    @Test
    public void emptyNameCountsAsGranted() {
        // An empty name counts as held for the check and for both request methods, and each
        // request answers OnGranter with the empty name.
        assertTrue(PermissionsUtils.isPermissionGranter(""));
        PermissionsUtils.requestPermission("");
        PermissionHelper.requestPermission("");
        assertEquals(Arrays.asList("", ""), sent("OnGranter"));
    }

    @Test
    public void helperAsksAndChecksLikePermissionsUtils() {
        PermissionHelper.requestPermission(CAMERA);
        assertArrayEquals(new String[]{CAMERA}, requested());

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // From Android 10 the code treats the permission as not held.
        assertFalse(PermissionHelper.hasPermission(CAMERA));
        int sdk = Build.VERSION.SDK_INT;
        // Lowering SDK_INT to Android 9 by reflection makes the granted permission count as held;
        // the finally block restores the real level for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertTrue(PermissionHelper.hasPermission(CAMERA));
            assertTrue(PermissionsUtils.hasPermission(CAMERA));
            assertFalse(PermissionHelper.hasPermission(Manifest.permission.READ_CONTACTS));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
