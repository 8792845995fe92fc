// Stand-in for Google Play Billing's SkuDetails: reads a product's id and price from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;
    public SkuDetails(String originalJson) throws JSONException { this.json = new JSONObject(originalJson); }
    public String getSku() { return json.optString("productId"); }
    public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }
    public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }
}
