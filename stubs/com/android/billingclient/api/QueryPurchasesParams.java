// Stand-in for Google Play billing (the served client only talks to the Play billing service, which is
// not on these machines).
package com.android.billingclient.api;

/** The product type of a purchases query. */
public final class QueryPurchasesParams {
    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryPurchasesParams params = new QueryPurchasesParams();

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return params;
        }
    }
}
