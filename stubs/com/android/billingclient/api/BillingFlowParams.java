// Stand-in for Google Play Billing's BillingFlowParams: names the SkuDetails to buy.
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails skuDetails;
    public SkuDetails getSkuDetails() { return skuDetails; }
    public static Builder newBuilder() { return new Builder(); }
    public static class Builder {
        private final BillingFlowParams p = new BillingFlowParams();
        public Builder setSkuDetails(SkuDetails skuDetails) { p.skuDetails = skuDetails; return this; }
        public BillingFlowParams build() { return p; }
    }
}
