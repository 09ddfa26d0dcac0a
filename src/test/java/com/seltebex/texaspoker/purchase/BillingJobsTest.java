/*
 * Tests BillingManagerNew's purchase flow against BillingClient's static catalogue and purchase
 * list, judging it by the Unity messages it sends. setUp marks the store installed and fills the
 * catalogue. It also makes a new RSA key pair whose public half becomes the app's verification
 * key, sets uid, country and tags, and builds a fresh manager. paid builds purchases signed as the
 * store would, which lets the tests reach the receipt and consume paths; signed with another key,
 * a purchase reaches the rejection path instead.
 */
package com.seltebex.texaspoker.purchase;

import static com.seltebex.texaspoker.TestHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.seltebex.texaspoker.DebugLog;
import com.seltebex.texaspoker.TestHost;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    private KeyPair appKey;
    private BillingManagerNew billing;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        TestHost.install("com.android.vending");
        BillingClient.productDetailsSupported = true;
        // BillingClient keeps this state in static fields, so it is reset before every test.
        BillingClient.purchases.clear();
        BillingClient.catalogue.clear();
        BillingClient.catalogue.put("gamemoney_80000", "$0.99");
        BillingClient.catalogue.put("gold_5", "$4.99");
        appKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        UnityPlugin plugin = UnityPlugin.instance();
        plugin.setUid("12345");
        plugin.setCountry("IN");
        plugin.setVersionTag("indiaen");
        plugin.setGoldTag("true");
        // getEncoded gives the X.509 form, sent as Base64 without line breaks, which
        // SignatureVerifier decodes.
        plugin.setGoogleKey(Base64.encodeToString(appKey.getPublic().getEncoded(), Base64.NO_WRAP));
        billing = newBillingManager();
    }

    private static BillingManagerNew newBillingManager() {
        // Clearing the private static _instance makes instance() build a new manager, so nothing
        // kept by an earlier one carries over.
        ReflectionHelpers.setStaticField(BillingManagerNew.class, "_instance", null);
        return BillingManagerNew.instance();
    }

    /** A purchase as the store hands it over, signed with the given key. */
    private static Purchase paid(String orderId, String productId, KeyPair signer) throws Exception {
        String json = new JSONObject().put("orderId", orderId).put("purchaseToken", "token-" + orderId)
                .put("productId", productId).put("purchaseState", 0)
                .put("obfuscatedAccountId", "12345-IN").toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(json.getBytes());
        return new Purchase(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void catalogueIsSentOnBothPaths() {
        // Runs with and without product-details support; both query paths must send the same JSON
        // list.
        for (boolean productDetails : new boolean[]{true, false}) {
            UnityPlayer.messages.clear();
            BillingClient.productDetailsSupported = productDetails;
            newBillingManager().initService();
            assertEquals(Collections.singletonList("[{\"productId\":\"gamemoney_80000\",\"price\":\"$0.99\"},"
                    + "{\"productId\":\"gold_5\",\"price\":\"$4.99\"}]"), sent("OnQueryInventorySucceeded"));
        }
    }

    @Test
    public void productListsFollowVersionAndGoldTags() {
        for (String id : new String[]{"gold_923", "gold_1212", "gold_27", "gold_27_1"}) {
            BillingClient.catalogue.put(id, "$1");
        }
        // With version "indiaen" and gold tag "false", the list holds gold_923 and gold_27_1 but
        // not gold_1212 or gold_27. The closing quote in "gold_27\"" tells gold_27 apart from
        // gold_27_1.
        UnityPlugin.instance().setGoldTag("false");
        billing.initService();
        String region = sent("OnQueryInventorySucceeded").get(0);
        assertTrue(region.contains("gold_923") && region.contains("gold_27_1"));
        assertFalse(region.contains("gold_1212") || region.contains("gold_27\""));

        UnityPlayer.messages.clear();
        // Version "us" with gold tag "true" selects the opposite set.
        UnityPlugin.instance().setVersionTag("us");
        UnityPlugin.instance().setGoldTag("true");
        newBillingManager().initService();
        String other = sent("OnQueryInventorySucceeded").get(0);
        assertTrue(other.contains("gold_1212") && other.contains("gold_27\""));
        assertFalse(other.contains("gold_923") || other.contains("gold_27_1"));
    }

    @Test
    public void unpaidStoreCancelsThePurchase() {
        billing.initService();
        billing.purchase("gold_5");
        idle();
        // With no purchase in BillingClient's list, loading is shown and then hidden, and
        // PurchaseCancelled carries the product id.
        assertEquals(Arrays.asList("true", "false"), sent("ShowLoading"));
        assertEquals(Collections.singletonList("gold_5"), sent("PurchaseCancelled"));
    }

    @Test
    public void purchaseStopsWithoutUidOrCountry() {
        // Logging is switched on so that the N6 stops reach the log, and switched off again before
        // the asserts.
        DebugLog.enabled = true;
        billing.initService();
        // An empty uid, and then a null country, each stop the purchase before loading is shown
        // and log an N6 case.
        UnityPlugin.instance().setUid("");
        billing.purchase("gold_5");
        UnityPlugin.instance().setUid("12345");
        UnityPlugin.instance().setCountry(null);
        billing.purchase("gold_5");
        idle();
        DebugLog.enabled = false;
        assertTrue(sent("ShowLoading").isEmpty());
        long stops = ShadowLog.getLogsForTag("UnityPlugin").stream().filter(log -> log.msg.contains("N6")).count();
        assertEquals(2, stops);
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndReported() throws Exception {
        billing.initService();
        Purchase purchase = paid("GPA.1", "gold_5", appKey);
        BillingClient.purchases.add(purchase);
        // The signed purchase passes verification, and its receipt goes to Unity as JSON with uid,
        // country, signed data, signature and order id.
        billing.queryPurchases();
        JSONObject receipt = new JSONObject(sent("VerityHttpReceipt").get(0));
        assertEquals("12345", receipt.getString("uid"));
        assertEquals("IN", receipt.getString("country"));
        assertEquals(purchase.getOriginalJson(), receipt.getString("signed_data"));
        assertEquals(purchase.getSignature(), receipt.getString("signature"));
        assertEquals("GPA.1", receipt.getString("orderid"));

        // Server result "0" for the order consumes the purchase and reports PurchaseSuccess,
        // leaving the store list empty.
        billing.VerifyReceiptFinish("GPA.1", "0");
        idle();
        assertEquals(Collections.singletonList("gold_5"), sent("PurchaseSuccess"));
        assertTrue(BillingClient.purchases.isEmpty());

        // a duplicate is consumed without a second PurchaseSuccess
        BillingClient.purchases.add(paid("GPA.2", "gold_5", appKey));
        billing.queryPurchases();
        billing.VerifyReceiptFinish("GPA.2", "1");
        idle();
        assertEquals(1, sent("PurchaseSuccess").size());
        assertTrue(BillingClient.purchases.isEmpty());
    }

    @Test
    public void heldPurchaseIsSentAgainThenConsumedBySku() throws Exception {
        BillingClient.purchases.add(paid("GPA.3", "gold_5", appKey));
        billing.initService();
        billing.purchase("gold_5");
        // The held purchase is sent once at initService and again when purchase asks for the same
        // product.
        assertEquals(2, sent("VerityHttpReceipt").size());
        // consumeServer consumes by product id, wrapping the work in ShowPaymentProcess true and
        // then false.
        billing.consumeServer("gold_5");
        idle();
        assertEquals(Arrays.asList("true", "false"), sent("ShowPaymentProcess"));
        assertEquals(Collections.singletonList("gold_5"), sent("PurchaseSuccess"));
    }

    @Test
    public void badSignatureIsNotHeldAndStoreAnswersAlreadyOwned() throws Exception {
        BillingClient.purchases.add(paid("GPA.4", "gold_5", KeyPairGenerator.getInstance("RSA").generateKeyPair()));
        billing.initService();
        // Signed with a key other than the app's, the purchase fails verification and no receipt
        // is sent.
        assertTrue(sent("VerityHttpReceipt").isEmpty());
        billing.purchase("gold_5");
        idle();
        // Buying the same product meets the store's already-owned answer: ShowPaymentRestart gets
        // "true" and the purchase is cancelled.
        assertEquals(Collections.singletonList("true"), sent("ShowPaymentRestart"));
        assertEquals(Collections.singletonList("gold_5"), sent("PurchaseCancelled"));
        assertTrue(sent("VerityHttpReceipt").isEmpty());
    }

    @Test
    public void unbindServiceEndsTheConnection() {
        billing.initService();
        billing.unbindService();
        BillingClient.productDetailsSupported = false;
        UnityPlayer.messages.clear();
        // A second initService on the unbound manager reconnects and sends the catalogue once
        // more, this time by the path without product details.
        billing.initService();
        assertEquals(1, sent("OnQueryInventorySucceeded").size());
    }
}
