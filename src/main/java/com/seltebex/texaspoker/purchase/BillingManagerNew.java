/*
 * Connects the Unity game to the Android billing library and carries each in-app purchase from
 * product lookup through launch, signature check, server hand-off and consumption. The game calls
 * initService first, which chooses the product id lists, connects the client and loads product
 * prices that are sent back to Unity as a JSON array. Purchases reported by the billing library
 * are signature-checked, kept in the shared mPurchases list and passed to Unity as JSON for server
 * verification. Unity then calls VerifyReceiptFinish with the order id, which consumes the
 * matching purchase and removes it from the list in the consume callback.
 */
package com.seltebex.texaspoker.purchase;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.seltebex.texaspoker.DebugLog;
import com.seltebex.texaspoker.security.SignatureVerifier;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a lazily created singleton through instance(), so every field below is shared by all
 * callers and callbacks.
 */
public class BillingManagerNew {
    private static BillingManagerNew _instance;
    /**
     * True only between a successful setup callback and a disconnect, or a SERVICE_DISCONNECTED
     * result seen by setServiceNotConnected; executeServiceRequest reads it to decide whether to
     * reconnect first.
     */
    private boolean mIsServiceConnected;
    private static final String TAG = "UnityPlugin";
    /**
     * Signature-checked purchases still waiting to be consumed, keyed in practice by purchase
     * token; null until initService or AddPurchase creates it.
     */
    private ArrayList<Purchase> mPurchases = null;

    private String[] skusChips = null;
    private String[] skusCoins = null;
    /**
     * Product id of the last purchase flow launched, reported back to Unity if the flow ends with
     * a non-OK result.
     */
    private String currentSku;
    /**
     * Set when purchase() finds the requested product already held, and cleared once that product
     * is consumed, so the consume callback knows to hide the payment-process view.
     */
    private String ownedSku;
    /**
     * Value from the last consumeServer call; the consume callback sends PurchaseSuccess only when
     * it is non-empty and not "1", and it applies to whichever consume finishes next.
     */
    private String duplicate;
    /**
     * Chosen at connection time from the PRODUCT_DETAILS feature check; it selects the
     * ProductDetails or the SkuDetails path for queries, launches and reading product ids.
     */
    private boolean isSupportProductDetails;

    private BillingClient mBillingClient;
    private List<SkuDetails> mSkuDetailsList;
    private List<ProductDetails> mProductDetailsList;

    /**
     * Adds a purchase unless one with the same purchase token is already stored, so repeated
     * reports of one purchase from the update listener and from queryPurchases keep a single
     * entry.
     */
    private void AddPurchase(Purchase purchase) {
        if (mPurchases == null) {
            mPurchases = new ArrayList();
        }
        for (int i = 0; i < mPurchases.size(); ++i) {
            if (mPurchases.get(i).getPurchaseToken().equals(purchase.getPurchaseToken()))
                return;
        }

        mPurchases.add(purchase);
    }

    /**
     * Returns only the first product id of the purchase, read with the same API family as
     * isSupportProductDetails, or "" when the purchase lists none.
     */
    private String GetProductId(Purchase purchase){
        String productId = "";
        List<String> list;
        if (isSupportProductDetails){
            list = purchase.getProducts();
        }else {
            list = purchase.getSkus();
        }

        if (list != null && list.size() > 0){
            productId = list.get(0);
        }
        DebugLog.log(TAG, "GetProductId:　" + productId+",isSupportProductDetails:"+isSupportProductDetails);
        return productId;
    }

    /**
     * Removes every entry sharing the purchase token; when the list was never created it only logs
     * the purchase data instead.
     */
    private void RemovePurchase(Purchase purchase) {
        if (mPurchases == null) {
            UnityPlugin.instance().logPurchaseData(purchase.getOrderId(),"N10","RemovePurchase-"+purchase.toString());

            return;
        }

        for (int i = 0; i < mPurchases.size(); ++i) {
            if (mPurchases.get(i).getPurchaseToken().equals(purchase.getPurchaseToken()))
            {
                mPurchases.remove(i);
                // Steps back after a removal so the element shifted into slot i is checked too
                // rather than skipped.
                i--;
            }
        }
    }

    /**
     * Runs the request at once when connected; otherwise it is handed to startServiceConnection,
     * which runs it only after a successful setup, so on a failed setup or a missing store package
     * the request never runs.
     */
    private void executeServiceRequest(Runnable runnable) {

        if (mBillingClient != null && mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * The account id sent with a purchase has the form uid-country, so "12345-US" yields "US"
     * here; a payload with no dash, such as "12345", yields "".
     */
    private String getPayloadCountry(String payload) {
        DebugLog.log(TAG, "getPayloadCountry:　" + payload);
        if (TextUtils.isEmpty(payload)) {
            return "";
        }

        String country = "";
        try {
            String[] parts = payload.trim().split("-");
            if (null != parts && parts.length > 1) {
                country = parts[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return country;
    }

    /**
     * Takes the text before the first dash of the same payload, so "12345-US" yields "12345"; an
     * empty or null payload yields "".
     */
    private String getPayloadUid(String payload) {

        DebugLog.log(TAG, "getPayloadUid:　" + payload);
        if (TextUtils.isEmpty(payload)) {
            return "";
        }
        String uid = "";
        try {
            String[] parts = payload.trim().split("-");
            if (null != parts && parts.length > 0) {
                uid = parts[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uid;
    }

    /**
     * Linear search of the last loaded product details by exact product id; returns null when
     * details were never loaded or the id is not among them, and purchase() then stops without
     * launching a flow.
     */
    private ProductDetails getProductDetails(String sku) {
        DebugLog.log(TAG, "getProductDetails:　" + sku+",isSupportProductDetails:"+isSupportProductDetails);
        if (mProductDetailsList == null || mProductDetailsList.size() == 0) {
            return null;
        }
        for (int i = 0; i < mProductDetailsList.size(); i++) {
            ProductDetails productDetails = mProductDetailsList.get(i);
            String productId = productDetails.getProductId();
            if (productId.equals(sku)) {
                return productDetails;
            }
        }

        return null;
    }

    /**
     * Same lookup over the SkuDetails list, used when the device lacks ProductDetails support.
     */
    private SkuDetails getSkuDetails(String sku) {
        DebugLog.log(TAG, "getSkuDetails:　" + sku+",isSupportProductDetails:"+isSupportProductDetails);
        if (mSkuDetailsList == null || mSkuDetailsList.size() == 0) {
            return null;
        }
        for (int i = 0; i < mSkuDetailsList.size(); i++) {
            SkuDetails skuDetails = mSkuDetailsList.get(i);
            String skuId = skuDetails.getSku();
            if (skuId.equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    /**
     * Finds the stored purchase for a token reported by the consume callback; null means it was
     * already removed or never stored, and the callback then does nothing further.
     */
    private Purchase getPurchaseByToken(String token) {
        if (mPurchases == null) {
            return null;
        }
        for (int i = 0; i < mPurchases.size(); i++) {
            Purchase purchase = mPurchases.get(i);
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Builds the two product id lists queried at startup from the game's version tag; for example
     * a "ukraine" tag gives four chip ids and four coin ids, eight queried in all, while an
     * unmatched tag falls to the last branch.
     */
    private void initData() {
        String t1high = "gold_27";
        String t2high = "gold_288";
        // When the gold tag is exactly "false", two of the coin ids are replaced by their
        // alternate ids in every branch below.
        if ("false".equals(UnityPlugin.instance().getGoldTag())) {
            t1high = "gold_27_1";
            t2high = "gold_288_1";
        }

        String version = UnityPlugin.instance().getVersionTag();
        if ("indiaen".equals(version) ||
                "canada".equals(version) ||
                "canadafr".equals(version) ||
                "hu".equals(version) ||
                "no".equals(version) ||
                "cz".equals(version) ||
                "la".equals(version) ||
                "polska".equals(version) ||
                "th".equals(version) ||
                "romania".equals(version) ||
                "sv".equals(version)) {

            skusChips = new String[]{"gamemoney_880000", "gamemoney_80000", "gamemoney_420000", "gamemoney_4600000", "gamemoney_9600000", "gamemoney_14760000"};
            skusCoins = new String[]{"gold_55", "gold_5", t1high, t2high, "gold_600", "gold_923"};
        } else if ("rus".equals(version) ||
                "br".equals(version) ||
                "portugal".equals(version)) {
            skusChips = new String[]{"gamemoney_880000", "gamemoney_80000", "gamemoney_420000", "gamemoney_4600000", "gamemoney_9600000"};
            skusCoins = new String[]{"gold_55", "gold_5", t1high, t2high, "gold_600"};
        } else if ("ukraine".equals(version)) {
            skusChips = new String[]{"gamemoney_880000", "gamemoney_80000", "gamemoney_420000", "gamemoney_4600000"};
            skusCoins = new String[]{"gold_55", "gold_5", t1high, t2high};
        } else if ("world".equals(version)) {
            skusChips = new String[]{"gamemoney_880000", "gamemoney_80000", "gamemoney_420000", "gamemoney_4600000", "gamemoney_9600000", "gamemoney_20000000", "gamemoney_2100000"};
            skusCoins = new String[]{"gold_55", "gold_5", t1high, t2high, "gold_600", "gold_1250", "gold_130"};
        } else {
            skusChips = new String[]{"gamemoney_880000", "gamemoney_80000", "gamemoney_420000", "gamemoney_4600000", "gamemoney_9600000", "gamemoney_19400000"};
            skusCoins = new String[]{"gold_55", "gold_5", t1high, t2high, "gold_600", "gold_1212"};
        }
    }

    /**
     * Only the SERVICE_DISCONNECTED code clears the connected flag; other failures leave it set,
     * so the next request is sent without reconnecting.
     */
    private void setServiceNotConnected(BillingResult billingResult) {
        if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            mIsServiceConnected = false;
            DebugLog.log(TAG, "setServiceNotConnected:");
        }
    }

    /**
     * Receives results of launched purchase flows and other purchase updates from the billing
     * client.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

            setServiceNotConnected(billingResult);
            int responseCode = billingResult.getResponseCode();
            DebugLog.log(TAG, "purchasesUpdatedListener resultCode: " + responseCode);
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // Shows the loading view while each reported purchase is checked; it is hidden
                // again in verifyValidSignature for purchases that are not yet PURCHASED, or in
                // the consume callback.
                UnityPlayer.UnitySendMessage("DontDestory", "ShowLoading", "true");
                if (list != null) {
                    for (Purchase purchase : list) {
                        verifyValidSignature(purchase);
                    }
                }
                return;
            }

            UnityPlayer.UnitySendMessage("DontDestory", "ShowLoading", "false");
            if (!TextUtils.isEmpty(currentSku)) {
                UnityPlayer.UnitySendMessage("DontDestory", "PurchaseCancelled", currentSku);
            }
            // An already-owned result means an earlier purchase was never consumed, so held
            // purchases are queried again and go back through signature checking and server
            // verification.
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                UnityPlayer.UnitySendMessage("DontDestory", "ShowPaymentRestart", "true");
                queryPurchases();
            } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                UnityPlayer.UnitySendMessage("DontDestory", "DisablePurchaseShowSwitchApp", "");
            }
            DebugLog.log(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
        }
    };

    /**
     * Handles the product details reply: it stores the list for later purchase lookups and sends
     * Unity an array such as [{"productId":"gold_5","price":"..."}].
     */
    ProductDetailsResponseListener productDetailsListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {

            // Runs before the result is checked, so held purchases are re-queried and re-verified
            // on every details reply, failed ones included.
            queryPurchases();
            setServiceNotConnected(billingResult);
            DebugLog.log(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                return;
            }

            if (list == null || list.size() == 0) {
                return;
            }
            mProductDetailsList = list;
            StringBuilder str = new StringBuilder();

            str.append("[");
            for (ProductDetails detail : list) {
                str.append(jsonString(detail));
                str.append(",");

            }
            // Drops the trailing comma after the last element; the list is known to be non-empty
            // here.
            str.deleteCharAt(str.length() - 1);

            str.append("]");
            DebugLog.log(TAG, "mQueryFinishedListener:　" + str.toString());
            // An array shorter than ten characters is not sent to Unity.
            if (str.length() < 10) {
                return;
            }
            UnityPlayer.UnitySendMessage("DontDestory", "OnQueryInventorySucceeded", str.toString());
        }
    };

    /**
     * Same handling as productDetailsListener for the SkuDetails API, filling mSkuDetailsList
     * instead.
     */
    SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

            queryPurchases();
            setServiceNotConnected(billingResult);
            DebugLog.log(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                return;
            }

            if (list == null || list.size() == 0) {
                return;
            }
            mSkuDetailsList = list;
            StringBuilder str = new StringBuilder();

            str.append("[");
            for (SkuDetails detail : list) {
                str.append(jsonString(detail));
                str.append(",");
            }
            str.deleteCharAt(str.length() - 1);

            str.append("]");
            DebugLog.log(TAG, "mQueryFinishedListener:　" + str.toString());
            if (str.length() < 10) {
                return;
            }
            UnityPlayer.UnitySendMessage("DontDestory", "OnQueryInventorySucceeded", str.toString());
        }
    };

    /**
     * Serialises a product as productId and the formatted one-time purchase price; a JSONException
     * leaves the object partly filled rather than failing.
     */
    private String jsonString(ProductDetails detail) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productId", detail.getProductId());
            jsonObject.put("price", detail.getOneTimePurchaseOfferDetails().getFormattedPrice());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * SkuDetails version of the same two-field JSON object sent in the inventory array.
     */
    private String jsonString(SkuDetails detail) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productId", detail.getSku());
            jsonObject.put("price", detail.getPrice());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Forwards every purchase from a successful purchase query to signature checking; a null
     * client or non-OK code drops the whole result.
     */
    private void onQueryPurchasesFinished(BillingResult billingResult,
                                          List<Purchase> purchases) {

        if (mBillingClient == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            DebugLog.log(TAG, "Billing client was null or result code (" + billingResult.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        DebugLog.log(TAG, "onQueryPurchasesFinished was successful.");

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                verifyValidSignature(purchase);
            }
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private void verifyValidSignature(Purchase purchase) {

        DebugLog.log(TAG, "verifyValidSignature: " + purchase.getOriginalJson());
        // Pending or other non-purchased states are not stored or sent for verification; only the
        // loading view is hidden.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            UnityPlayer.UnitySendMessage("DontDestory", "ShowLoading", "false");
            return;
        }

        try {

            // Checks the original purchase JSON against its signature with the key supplied by
            // UnityPlugin; only on success is the purchase stored and sent to Unity for server
            // verification, and any exception is logged and the purchase dropped.
            if (SignatureVerifier.verify(UnityPlugin.instance().getGoogleKey(), purchase.getOriginalJson(), purchase.getSignature())) {
                AddPurchase(purchase);
                consumeHttpServer(purchase);
            }
        } catch (Exception ex) {
            DebugLog.log(TAG, "Got an exception trying to validate a purchase: " + ex);

        }
    }

    /**
     * Completes a consumption: it hides loading, removes the purchase from the pending list,
     * reports success to Unity when duplicate allows it, and clears ownedSku when it matches.
     */
    ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            setServiceNotConnected(billingResult);
            int responseCode = billingResult.getResponseCode();
            DebugLog.log(TAG, "--onConsumeListener: " + responseCode + "--"+purchaseToken);
            UnityPlayer.UnitySendMessage("DontDestory", "ShowLoading", "false");
            Purchase purchase = getPurchaseByToken(purchaseToken);
            if (purchase == null) {
                return;
            }
            // Removal happens before the response code is read, so a failed consume also drops the
            // purchase from the list; the failure is only logged below.
            RemovePurchase(purchase);

            final String productId = GetProductId(purchase);
            if (!TextUtils.isEmpty(duplicate) && !"1".equals(duplicate)) {
                UnityPlayer.UnitySendMessage("DontDestory", "PurchaseSuccess", productId);
            }

            if (productId != null) {
                if (productId.equals(ownedSku)) {
                    ownedSku = "";
                    UnityPlayer.UnitySendMessage("DontDestory", "ShowPaymentProcess", "false");

                }
            }

            DebugLog.log(TAG, "--onConsumeListener: " + responseCode + "--" + purchase.toString());
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                DebugLog.log(TAG, "onConsumeFinished success mPurchases sizes: "+mPurchases.size());

            } else {
                UnityPlugin.instance().logPurchaseData(purchase.getOrderId(),"N9","mConsumeFinishedListener-"+responseCode+"-"+purchase.toString());
            }
        }
    };

    /**
     * Launches the purchase screen for one ProductDetails item, tagging it with the uid-country
     * account id that consumeHttpServer later splits apart again.
     */
    public void initiatePurchaseFlow(ProductDetails productDetails, String accountId) {
        executeServiceRequest(() -> {
            List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
            BillingFlowParams.ProductDetailsParams.Builder productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails);
            productList.add(productDetailsParams.build());
            BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productList)
                    .setObfuscatedAccountId(accountId);

            BillingFlowParams flowParams = billingFlowParams.build();
            // Checked again inside the request so the flow is not launched if the client was
            // destroyed or disconnected by the time the request runs.
            if (mBillingClient != null && mIsServiceConnected) {
                UnityPlayer.UnitySendMessage("DontDestory", "ShowLoading", "true");
                mBillingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams);
            }
        });
    }

    /**
     * SkuDetails version of the launch, used when ProductDetails are not supported.
     */
    public void initiatePurchaseFlow(SkuDetails skuDetails, String accountId) {
        executeServiceRequest(() -> {
            BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(accountId);

            BillingFlowParams flowParams = billingFlowParams.build();
            if (mBillingClient != null && mIsServiceConnected) {
                UnityPlayer.UnitySendMessage("DontDestory", "ShowLoading", "true");
                mBillingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams);
            }
        });
    }

    /**
     * Asks the billing client to consume the given token; the result arrives in onConsumeListener,
     * and nothing is sent when the client is absent or not connected when the request runs.
     */
    public void consumeAsync(final String purchaseToken) {
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async

                if (mBillingClient == null || !mIsServiceConnected) {
                    return;
                }
                ConsumeParams.Builder consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken);

                ConsumeParams params = consumeParams.build();
                mBillingClient.consumeAsync(params, onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest);
    }

    /**
     * Packs uid, country, signed data, signature and order id into JSON and sends it to Unity's
     * VerityHttpReceipt handler for server verification; Unity answers through
     * VerifyReceiptFinish.
     */
    public void consumeHttpServer(Purchase purchase) {

        String purchasePayload = "";
        // Without account identifiers the payload stays "", so uid and country are sent as empty
        // strings.
        if (purchase.getAccountIdentifiers() != null) {
            purchasePayload = purchase.getAccountIdentifiers().getObfuscatedAccountId();
        }
        String uid = getPayloadUid(purchasePayload);
        String country = getPayloadCountry(purchasePayload);

        String signed_data = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        String order_id = purchase.getOrderId();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", uid);
            jsonObject.put("country", country);
            jsonObject.put("signed_data", signed_data);
            jsonObject.put("signature", signature);
            jsonObject.put("orderid", order_id);
        } catch (JSONException e) {
            e.printStackTrace();
            UnityPlugin.instance().logPurchaseData(purchase.getOrderId(),"N20","consumeHttpServer-"+e.toString()+"-"+purchase.toString());
        }

        String params = jsonObject.toString();

        if (!TextUtils.isEmpty(params)) {
            UnityPlayer.UnitySendMessage("DontDestory", "VerityHttpReceipt", params);
        }

        DebugLog.log(TAG, "--consumeHttpServer url: " + purchase.toString() + "--" + params);
    }

    /**
     * Records the duplicate flag for the consume callback, then starts consumption on the UI
     * thread.
     */
    public void consumeServer(Purchase purchase, String duplicate) {
        this.duplicate = duplicate;
        DebugLog.log(TAG, "consumeServer: " + purchase.toString());
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
               consumeAsync(purchase.getPurchaseToken());
            }
        });
    }

    /**
     * Consumes every stored purchase whose first product id equals sku, passing "0", which is
     * non-empty and not "1", so each one reports PurchaseSuccess to Unity when consumed.
     */
    public void consumeServer(String sku) {
        for (Purchase purchase : mPurchases) {
            String productId = GetProductId(purchase);
            if (sku.equals(productId)) {
                consumeServer(purchase, "0");
            }
        }
    }

    /**
     * Product type string for one-time in-app products, passed to every details and purchase
     * query.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Queries details for all chip ids followed by all coin ids as in-app products; it needs
     * initData to have run first, since both arrays are read here.
     */
    Runnable mQueryProductDetailsAsyncRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.log(TAG, "queryProductDetailsAsync,isSupportProductDetails:"+isSupportProductDetails);
            List<String> skuList = new ArrayList<>();
            skuList.addAll(Arrays.asList(skusChips));
            skuList.addAll(Arrays.asList(skusCoins));

            List<QueryProductDetailsParams.Product> products = new ArrayList();
            for (String skuId : skuList) {
                QueryProductDetailsParams.Product.Builder product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuId)
                        .setProductType(ITEM_TYPE_INAPP);
                products.add(product.build());
            }

            QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder()
                    .setProductList(products);

            if (mBillingClient != null && mIsServiceConnected) {

                mBillingClient.queryProductDetailsAsync(params.build(), productDetailsListener);
            }
        }
    };

    /**
     * Same query through the SkuDetails API, listing chip ids before coin ids.
     */
    Runnable mQuerySkuDetailsAsyncRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.log(TAG, "querySkuDetailsAsync,isSupportProductDetails:"+isSupportProductDetails);
            List<String> skuList = new ArrayList<>();
            for (String sku : skusChips) {
                skuList.add(sku);
            }
            for (String sku : skusCoins) {
                skuList.add(sku);
            }
            SkuDetailsParams.Builder params =
                    SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType(ITEM_TYPE_INAPP);
            if (mBillingClient != null && mIsServiceConnected) {
                mBillingClient.querySkuDetailsAsync(params.build(), skuDetailsListener);
            }
        }
    };

    /**
     * Deferred so the API choice in QuerySkuDetails happens after connection setup has set
     * isSupportProductDetails.
     */
    Runnable queryRequest = new Runnable() {
        @Override
        public void run() {
            QuerySkuDetails();
        }
    };

    /**
     * Picks the details API from the feature flag; both paths hop to the UI thread and may
     * reconnect before querying.
     */
    public void QuerySkuDetails(){
        if (isSupportProductDetails){
            queryProductDetailsAsync();
        }else {
            querySkuDetailsAsync();
        }
    }

    /**
     * Does nothing unless the store package com.android.vending is installed; the client is built
     * once with the purchase update listener, and a connection is started only while the client is
     * not ready.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        if (!DebugLog.isPackageInstalled(UnityPlayer.currentActivity, "com.android.vending")) {
            return;
        }
        if (mBillingClient == null) {
            BillingClient.Builder billingBuilder =
                    BillingClient.newBuilder(UnityPlayer.currentActivity);
            billingBuilder.enablePendingPurchases();
            billingBuilder.setListener(purchasesUpdatedListener);
            mBillingClient = billingBuilder.build();
        }
        if (mBillingClient != null && !mBillingClient.isReady()) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        mIsServiceConnected = true;
                        // Checks whether the ProductDetails API is supported
                        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode();
                        // The flag is set before executeOnSuccess runs, so a query deferred
                        // through queryRequest already sees the correct API choice.
                        isSupportProductDetails=responseCode == BillingClient.BillingResponseCode.OK;
                        DebugLog.log(TAG, "startServiceConnection isSupportProductDetails:"+isSupportProductDetails);
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    }
                    DebugLog.log(TAG, "onBillingSetupFinished:" + billingResult.getResponseCode());
                }

                @Override
                public void onBillingServiceDisconnected() {
                    mIsServiceConnected = false;
                    DebugLog.log(TAG, "onBillingServiceDisconnected:");
                }
            });
        }
    }

    /**
     * Entry point from the game: on the UI thread it resets the pending list, builds the product
     * ids, and then connects and loads product details.
     */
    public void initService() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                mPurchases = new ArrayList<>();
                initData();
                executeServiceRequest(queryRequest);
            }
        });
    }

    public void querySkuDetailsAsync() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                executeServiceRequest(mQuerySkuDetailsAsyncRunnable);
            }
        });
    }

    public void queryProductDetailsAsync() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                executeServiceRequest(mQueryProductDetailsAsyncRunnable);
            }
        });
    }

    public void unbindService() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                destroy();
            }
        });
    }

    /**
     * Called by Unity after server verification; it consumes each stored purchase whose order id
     * matches, iterating a copy of the list, and only logs when the order id is empty or no list
     * exists.
     */
    public void VerifyReceiptFinish(String order_id, String duplicate_token) {
        if (!TextUtils.isEmpty(order_id) && mPurchases != null) {
            List<Purchase> purchases = (ArrayList<Purchase>) mPurchases.clone();

            for (int i = 0; i < purchases.size(); i++) {
                if (order_id.equals(purchases.get(i).getOrderId())) {
                    consumeServer(purchases.get(i), duplicate_token);
                }
            }
        }else {
            if (mPurchases != null) {
                UnityPlugin.instance().logPurchaseData(order_id,"N18","orderId-"+order_id+"-getmPurchases-"+mPurchases.size());
            } else {
                UnityPlugin.instance().logPurchaseData(order_id,"N19","orderId-"+order_id);
            }
        }
    }

    /**
     * Starts a purchase on the UI thread; it needs a uid and country from UnityPlugin and loaded
     * product details, and stops after logging when any of them is missing.
     */
    public void purchase(String sku) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(UnityPlugin.instance().getUid())) {
                    DebugLog.log(TAG, "uis is empty!");
                    UnityPlugin.instance().logPurchaseData("","N6","purchase-uid is null");
                    return;
                }
                if (TextUtils.isEmpty(UnityPlugin.instance().getCountry())) {
                    DebugLog.log(TAG, "country is empty!");
                    UnityPlugin.instance().logPurchaseData("","N6","purchase-country is null");
                    return;
                }

                // If the product is already held, it is sent for server verification again instead
                // of being bought twice, and ownedSku marks it for the consume callback.
                if (mPurchases != null) {
                    List<Purchase> purchases = (ArrayList<Purchase>) mPurchases.clone();
                    for (Purchase purchase : purchases) {
                        String id = GetProductId(purchase);
                        if (sku.equals(id)) {

                            ownedSku = sku;
                            UnityPlayer.UnitySendMessage("DontDestory", "ShowPaymentProcess", "true");
                            consumeHttpServer(purchase);
                            UnityPlugin.instance().logPurchaseData(purchase.getOrderId(),"N7","purchase-"+purchase.toString());
                            return;
                        }
                    }
                }

                // Account id in the uid-country form that getPayloadUid and getPayloadCountry
                // split on the first dash.
                String orderInfo = UnityPlugin.instance().getUid()+"-"+ UnityPlugin.instance().getCountry();
                if (isSupportProductDetails){
                    ProductDetails productDetails = getProductDetails(sku);
                    if (productDetails == null) {
                        DebugLog.log(TAG, "ProductDetails is null:　" + sku);
                        return;
                    }
                    DebugLog.log(TAG, "initiatePurchaseFlow ProductDetails,isSupportProductDetails:"+isSupportProductDetails);
                    initiatePurchaseFlow(productDetails,orderInfo);

                }else {
                    SkuDetails skuDetails = getSkuDetails(sku);
                    if (skuDetails == null) {
                        DebugLog.log(TAG, "skuDetails is null:　" + sku);
                        return;
                    }
                    DebugLog.log(TAG, "initiatePurchaseFlow SkuDetails,isSupportProductDetails:"+isSupportProductDetails);
                    initiatePurchaseFlow(skuDetails,orderInfo);

                }
                // Set only after a launch was requested; the early returns above leave the
                // previous value in place.
                currentSku = sku;
            }
        });
    }

    /**
     * Fetches all in-app purchases the store still holds and sends each one through signature
     * checking, so unconsumed purchases are picked up again after restarts or failures.
     */
    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null || !mIsServiceConnected) {
                    return;
                }
                QueryPurchasesParams.Builder queryPurchases = QueryPurchasesParams.newBuilder();
                queryPurchases.setProductType(ITEM_TYPE_INAPP);
                mBillingClient.queryPurchasesAsync(queryPurchases.build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult != null) {
                            DebugLog.log(TAG, "queryPurchases() got an response code: " + billingResult.getResponseCode());
                            // Result processing runs before the disconnect check, so a
                            // SERVICE_DISCONNECTED reply is dropped by onQueryPurchasesFinished
                            // and then clears the connected flag.
                            onQueryPurchasesFinished(billingResult, purchases);
                            setServiceNotConnected(billingResult);
                        }
                    }
                });
            }
        };
        executeServiceRequest(queryToExecute);
    }

    /**
     * Ends the connection and drops the client only when it reports ready; a later request then
     * builds a new client through startServiceConnection.
     */
    public void destroy() {
        DebugLog.log(TAG, "Destroying the BillingClient.");
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
            mIsServiceConnected = false;
        }
    }

    /**
     * Creates the single shared manager on first use.
     */
    public static BillingManagerNew instance() {
        if (_instance == null) _instance = new BillingManagerNew();
        return _instance;
    }
}
