// Stand-in for Google Play Billing's SkuDetailsParams: the SKUs and SKU type to look up.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private List<String> skusList = new ArrayList<>();
    public List<String> getSkusList() { return skusList; }
    public static Builder newBuilder() { return new Builder(); }
    public static class Builder {
        private final SkuDetailsParams p = new SkuDetailsParams();
        public Builder setSkusList(List<String> skusList) { p.skusList = new ArrayList<>(skusList); return this; }
        public Builder setType(String type) { return this; }
        public SkuDetailsParams build() { return p; }
    }
}
