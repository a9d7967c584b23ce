/*
 * Test entry point of the Google Play Billing stand-in: what this device's Play Store offers and
 * what the user pays. It starts empty (nothing to buy, nothing bought); only tests call it.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TestStore {

    static final List<ProductDetails> PRODUCTS = new ArrayList<>();
    static final List<Purchase> OWNED = new ArrayList<>();
    /** The Purchase.PurchaseState that the next purchase flow ends in; -1: the user cancels. */
    static int nextPurchaseState = -1;

    private TestStore() { }

    public static void addSubscription(String productId, String name, ProductDetails.PricingPhase... phases) {
        PRODUCTS.add(new ProductDetails(productId, name, Arrays.asList(phases)));
    }

    public static void payNextAs(int purchaseState) { nextPurchaseState = purchaseState; }

    /** The purchases of this Play account, as Play keeps them. */
    public static List<Purchase> owned() { return OWNED; }

    public static void reset() {
        PRODUCTS.clear();
        OWNED.clear();
        nextPurchaseState = -1;
    }
}
