/* Stand-in for Google Play Billing's Purchase: a subscription bought in TestStore, unsigned. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final String purchaseToken;
    private final int state;
    boolean acknowledged;

    Purchase(String productId, String purchaseToken, int state) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.state = state;
    }

    public int getPurchaseState() { return state; }

    public List<String> getProducts() { return Collections.singletonList(productId); }

    public String getPurchaseToken() { return purchaseToken; }

    public String getOriginalJson() {
        return "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + purchaseToken
                + "\",\"purchaseState\":" + state + "}";
    }

    public String getSignature() { return ""; }

    public boolean isAcknowledged() { return acknowledged; }
}
