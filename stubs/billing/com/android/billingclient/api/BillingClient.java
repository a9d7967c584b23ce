/*
 * Stand-in for Google Play Billing's BillingClient: no Play Store runs here. It keeps only the
 * members BillingHelper calls and answers from TestStore, which holds nothing until a test adds it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int NETWORK_ERROR = 12;
    }

    public interface ProductType {
        String SUBS = "subs";
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult result);
    }

    public static final class QueryProductDetailsResult {
        private final List<ProductDetails> list;

        QueryProductDetailsResult(List<ProductDetails> list) { this.list = list; }

        public List<ProductDetails> getProductDetailsList() { return list; }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK);
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(OK);
    }

    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails p : TestStore.PRODUCTS) {
            if (params.productIds().contains(p.getProductId())) found.add(p);
        }
        l.onProductDetailsResponse(OK, new QueryProductDetailsResult(found));
    }

    /** Buys what the test said the user pays for; otherwise the user cancels. Play answers later. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int state = TestStore.nextPurchaseState;
        TestStore.nextPurchaseState = -1;
        BillingResult result = new BillingResult(state < 0 ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
        List<Purchase> bought = null;
        if (state >= 0) {
            Purchase p = new Purchase(params.productId(), UUID.randomUUID().toString(), state);
            TestStore.OWNED.add(p);
            bought = Collections.singletonList(p);
        }
        List<Purchase> purchases = bought;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(result, purchases));
        return OK;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        l.onQueryPurchasesResponse(OK, new ArrayList<>(TestStore.OWNED));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        for (Purchase p : TestStore.OWNED) {
            if (p.getPurchaseToken().equals(params.purchaseToken())) p.acknowledged = true;
        }
        l.onAcknowledgePurchaseResponse(OK);
    }
}
