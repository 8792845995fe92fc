/*
 * Wraps one shared Play Billing client for subscriptions. init connects it and tracks
 * availability, the query methods fetch product details or owned purchases, and launchBilling
 * starts a purchase whose outcome arrives through the purchases listener. init must run first,
 * because every other call reads the lateinit client or the flags it sets. Results are mostly
 * posted to the main thread.
 */
package com.privivex.app.utils

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import org.json.JSONObject

object BillingService {

    private lateinit var billingClient: BillingClient
    /**
     * isConnected becomes true once setup finishes, even if setup failed; isAvailable is true only
     * after an OK setup, and it is the flag the query methods check.
     */
    var isAvailable = false
    var isConnected = false

    /**
     * Set by launchBilling and read by the purchases listener, so only the most recent launch's
     * callback receives results.
     */
    private var billingCallback: ((Purchase?) -> Unit)? = null

    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                purchases.map {
                    val params =
                        ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                    // The consume result is ignored; the callback below is posted to the main
                    // thread so UI code can run inside it.
                    billingClient.consumeAsync(params) { _, _ ->
                    }
                    Handler(Looper.getMainLooper()).post { billingCallback?.invoke(it) }
                }
            }
        } else {
            // Cancelled, failed or empty updates report null, called directly on the listener's
            // thread rather than posted.
            billingCallback?.invoke(null)
        }
    }

    fun init(activity: Activity) {
        billingClient =
            BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                isConnected = true
                isAvailable =
                    billingResult.responseCode == BillingClient.BillingResponseCode.OK
            }

            override fun onBillingServiceDisconnected() {
                isConnected = false
                isAvailable = false
            }
        })
    }

    fun getSkuDetails(skuList: ArrayList<String>, callback: (List<SkuDetails>) -> Unit) {
        // Before a successful setup or after a disconnect, the callback runs at once on the
        // caller's thread with an empty list.
        if (isAvailable) {
            billingClient.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
                    .build()
            ) { _, skuDetailsList ->
                Handler(Looper.getMainLooper()).post { callback(skuDetailsList ?: emptyList()) }
            }
        } else {
            callback(emptyList())
        }
    }

    fun getUserSubscriptions(callback: (List<Purchase>) -> Unit) {
        if (isAvailable) {
            billingClient.queryPurchasesAsync(
                BillingClient.SkuType.SUBS
            ) { _, purchases ->
                Handler(Looper.getMainLooper()).post { callback(purchases) }
            }
        } else {
            callback(emptyList())
        }
    }

    fun launchBilling(
        skuDetails: SkuDetails,
        activity: Activity,
        callback: (Purchase?) -> Unit
    ) {
        billingCallback = callback
        val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        // launchBillingFlow runs on a new thread. Only a non-OK launch result is reported here; a
        // successful launch reports later through the purchases listener.
        Thread {
            val responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).responseCode
            Handler(Looper.getMainLooper()).post {
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    callback(null)
                }
            }
        }.start()
    }

    fun hasOwned(skuId: String, callback: (Boolean) -> Unit) {
        getUserSubscriptions {
            if (isAvailable) {
                // Each purchase's original JSON is parsed for productId; for example, owned
                // products a and b with skuId b gives true.
                callback(it.map { JSONObject(it.originalJson) }.map { it.getString("productId") }.contains(skuId))
            } else {
                callback(false)
            }
        }
    }
}
