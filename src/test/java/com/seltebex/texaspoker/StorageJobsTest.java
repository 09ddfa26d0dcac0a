/*
 * Tests ToolsPlugin's storage calls under Robolectric: plain preference data, the saved unique id
 * with its integrity check, the older AES format, encrypted account lists and the list of sibling
 * apps. setUp gives each test a fresh activity, the "UniqueId" preferences that hold the id under
 * "UniqueIdAES", mounted external storage and a known ANDROID_ID.
 */
package com.seltebex.texaspoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import com.seltebex.texaspoker.aes.UUIDUtilsNew;
import com.seltebex.texaspoker.data.AesCodec;
import com.seltebex.texaspoker.data.CryptoProvider;
import com.seltebex.texaspoker.data.NameHasher;
import com.seltebex.texaspoker.data.UniqueIdStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {
    private final ToolsPlugin plugin = ToolsPlugin.Instance();
    private Activity activity;
    private SharedPreferences uuidPrefs;

    @Before
    public void setUp() {
        activity = TestHost.start();
        uuidPrefs = activity.getSharedPreferences("UniqueId", 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setAndroidId("a1b2c3d4");
    }

    private void setAndroidId(String androidId) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    @Test
    public void dataIsKeptReadAndDeleted() {
        plugin.SaveData("settings", "{\"sound\":1}");
        assertEquals("{\"sound\":1}", plugin.ReadData("settings"));
        plugin.DeleteData("settings");
        // A deleted key reads back as the empty string.
        assertEquals("", plugin.ReadData("settings"));
    }

    @Test
    public void savedUuidReadsBackFromPreferencesAndAppData() {
        plugin.SaveUD();
        String saved = uuidPrefs.getString("UniqueIdAES", "");
        assertTrue(saved.startsWith("ARTRIXPOKER"));
        assertEquals(plugin.GetUD(), plugin.GetCD());
        assertEquals(saved, UniqueIdStorage.readAppDataUniqueId(activity.getPackageName()));
    }

    @Test
    public void storedUuidHoldsUntilItsMd5FailsThenDeviceUuid() {
        plugin.SaveUD();
        String saved = plugin.GetUD();
        // A new ANDROID_ID changes the id that GetUD derives, while GetCD keeps returning the
        // stored one.
        setAndroidId("ffee9988");
        assertNotEquals(saved, plugin.GetUD());
        assertEquals(saved, plugin.GetCD());

        String value = uuidPrefs.getString("UniqueIdAES", "");
        // The prefix is 11 characters, so index 11 is the first stored character. It turns to '1'
        // if it was '0' and to '0' otherwise, so it always changes.
        String tampered = "ARTRIXPOKER" + (value.charAt(11) == '0' ? '1' : '0') + value.substring(12);
        uuidPrefs.edit().putString("UniqueIdAES", tampered).commit();
        // Once the check fails, GetCD gives the same id that GetUD derives from the device.
        assertEquals(plugin.GetUD(), plugin.GetCD());
    }

    @Test
    public void olderFormatReadsBack() throws Exception {
        // SHA1PRNG from CryptoProvider, seeded with fixed text, feeds a 256-bit AES key generator,
        // so every run builds the same key.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", new CryptoProvider());
        random.setSeed("KEY_SEED_PLACEHOLDER".getBytes());
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, random);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
        String aes = AesCodec.bytesToHex(cipher.doFinal("{\"uuid\":\"old-uuid\"}".getBytes()));
        // The older stored form is the MD5 hex of the ciphertext hex followed by that hex, without
        // the prefix.
        String stored = NameHasher.hash(aes) + aes;

        assertEquals("old-uuid", UUIDUtilsNew.parseUUID(stored));
        uuidPrefs.edit().putString("UniqueIdAES", stored).commit();
        assertEquals("old-uuid", plugin.GetCD());
    }

    @Test
    public void accountsAreKeptEncryptedUnderEachKey() {
        plugin.SaveAD("[{\"uid\":\"1\"}]");
        plugin.SaveInactiveAccountsData("[{\"uid\":\"2\"}]");
        assertEquals("[{\"uid\":\"1\"}]", plugin.GetAD());
        assertEquals("[{\"uid\":\"2\"}]", plugin.GetInactiveAccountsData());
        String stored = activity.getSharedPreferences("AccountsData", 0).getString("ActiveAccountsData", "");
        // Only the prefix is checked: the stored value is not the JSON that GetAD returns.
        assertTrue(stored.startsWith("ARTRIXPOKER"));
    }

    @Test
    public void appListHasSiblingsButNotWorld() {
        TestHost.install("com.seltebex.texaspoker.vip");
        // This package is installed but is expected to be left out of the list.
        TestHost.install("com.artrix.texaspoker.world");
        plugin.SaveUD();
        String uuid = plugin.GetUD();
        // Entries are "package,uuid" joined by "|", with this app first and each entry carrying
        // the same id.
        assertEquals(activity.getPackageName() + "," + uuid + "|com.seltebex.texaspoker.vip," + uuid,
                plugin.GetAppListData());
    }
}
