// Stand-in for Google Play Billing's ConsumeParams: names the purchase token to consume.
package com.android.billingclient.api;

public class ConsumeParams {
    private String purchaseToken;
    public String getPurchaseToken() { return purchaseToken; }
    public static Builder newBuilder() { return new Builder(); }
    public static class Builder {
        private final ConsumeParams p = new ConsumeParams();
        public Builder setPurchaseToken(String purchaseToken) { p.purchaseToken = purchaseToken; return this; }
        public ConsumeParams build() { return p; }
    }
}
