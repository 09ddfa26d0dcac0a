// Stand-in for the Play Billing library's BillingClient and the store behind it (neither is served
// here). The store's state is held in static fields that the example and the tests set; it never
// takes a payment. It answers on the calling thread, but for launchBillingFlow and consumeAsync,
// whose answers are posted to the main looper, as the real ones come after the call returns.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    /** Whether the store offers the ProductDetails feature. */
    public static boolean productDetailsSupported = true;
    /** The store's catalogue: product id to formatted price. */
    public static final Map<String, String> catalogue = new LinkedHashMap<>();
    /** The purchases the store holds, not yet consumed. */
    public static final List<Purchase> purchases = new ArrayList<>();

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        boolean supported = productDetailsSupported && FeatureType.PRODUCT_DETAILS.equals(feature);
        return new BillingResult(supported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (catalogue.containsKey(product.productId)) {
                list.add(new ProductDetails(product.productId, catalogue.get(product.productId)));
            }
        }
        listener.onProductDetailsResponse(new BillingResult(productDetailsSupported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED), list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            if (catalogue.containsKey(sku)) {
                list.add(new SkuDetails(sku, catalogue.get(sku)));
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(purchases));
    }

    /** The user's turn ends unpaid: cancelled, or already owned when the store holds that product. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = BillingResponseCode.USER_CANCELED;
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(params.productId)) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            }
        }
        BillingResult result = new BillingResult(code);
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(result, null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean owned = purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        BillingResult result = new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }
}
