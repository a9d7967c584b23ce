/* Stand-in for Google Play Billing's BillingFlowParams: the product to buy. */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    private String productId = "";

    public static Builder newBuilder() { return new Builder(); }

    String productId() { return productId; }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            params.productId = list.get(0).product.getProductId();
            return this;
        }

        public BillingFlowParams build() { return params; }
    }

    public static final class ProductDetailsParams {
        private ProductDetails product;

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails product) {
                params.product = product;
                return this;
            }

            public Builder setOfferToken(String offerToken) { return this; }

            public ProductDetailsParams build() { return params; }
        }
    }
}
