/* Stand-in for Google Play Billing's QueryProductDetailsParams: the product ids asked for. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    private final List<String> ids = new ArrayList<>();

    public static Builder newBuilder() { return new Builder(); }

    List<String> productIds() { return ids; }

    public static final class Builder {
        private final QueryProductDetailsParams params = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> products) {
            for (Product p : products) params.ids.add(p.id);
            return this;
        }

        public QueryProductDetailsParams build() { return params; }
    }

    public static final class Product {
        private String id;

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final Product product = new Product();

            public Builder setProductId(String id) {
                product.id = id;
                return this;
            }

            public Builder setProductType(String type) { return this; }

            public Product build() { return product; }
        }
    }
}
