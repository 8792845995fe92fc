// Stand-in for Google Play Billing's BillingClient: answers unpaid, holds no purchase unless a test adds one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0, BILLING_UNAVAILABLE = 3;
    }
    public interface SkuType {
        String SUBS = "subs";
    }
    private static final List<Purchase> HELD = new ArrayList<>();
    public static void addPurchaseForTest(Purchase p) { synchronized (HELD) { HELD.add(p); } }
    public static void clearPurchasesForTest() { synchronized (HELD) { HELD.clear(); } }
    public static Builder newBuilder(Context context) { return new Builder(); }
    public static class Builder {
        /**
         * Drops the listener; the real Builder keeps it to report purchase updates.
         */
        public Builder setListener(PurchasesUpdatedListener listener) { return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(); }
    }
    private static BillingResult ok() { return new BillingResult(BillingResponseCode.OK); }
    /**
     * Answers OK at once, without the real client's asynchronous connection to Play.
     */
    public void startConnection(BillingClientStateListener listener) { listener.onBillingSetupFinished(ok()); }
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        String currency;
        try { currency = Currency.getInstance(Locale.getDefault()).getCurrencyCode(); }
        catch (IllegalArgumentException e) { currency = "USD"; }
        List<SkuDetails> list = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                // Every price is zero here, not the store's price.
                list.add(new SkuDetails(new JSONObject().put("productId", sku).put("price_amount_micros", 0)
                        .put("price_currency_code", currency).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onSkuDetailsResponse(ok(), list);
    }
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> list;
        synchronized (HELD) { list = new ArrayList<>(HELD); }
        listener.onQueryPurchasesResponse(ok(), list);
    }
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Always BILLING_UNAVAILABLE with no purchase screen, unlike the real method.
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        synchronized (HELD) { HELD.removeIf(p -> p.getPurchaseToken().equals(token)); }
        listener.onConsumeResponse(ok(), token);
    }
}
