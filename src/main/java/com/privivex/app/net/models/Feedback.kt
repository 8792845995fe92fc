/*
 * Holds a Gson-parsed server reply with message and error text plus an integer success flag
 * defaulting to 0.
 */
package com.privivex.app.net.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Feedback(

    @Expose @SerializedName("message") var message: String? = null,

    @Expose @SerializedName("success") var success: Int = 0,

    @Expose @SerializedName("error") var error: String? = null
)
