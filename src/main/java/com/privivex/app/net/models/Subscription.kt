/*
 * Gson-mapped subscription record holding start time, expiry time in milliseconds and payment
 * state, each defaulting to 0.
 */
package com.privivex.app.net.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Subscription(
    @SerializedName("expiryTimeMillis")
    @Expose
    var expiryTimeMillis: Long = 0,
    @SerializedName("startTimeMillis")
    @Expose
    var startTimeMillis: Long = 0,
    @SerializedName("paymentState")
    @Expose
    var paymentState: Long = 0
)
