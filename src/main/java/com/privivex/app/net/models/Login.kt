/*
 * Carries the token parsed from a login reply; null when absent.
 */
package com.privivex.app.net.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Login(
    @Expose @SerializedName("token") var token: String? = null
)
