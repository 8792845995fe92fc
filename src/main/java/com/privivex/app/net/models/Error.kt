/*
 * Carries a Gson-parsed "error" message as an Exception that can be thrown.
 */
package com.privivex.app.net.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Error(
        @Expose
        @SerializedName("error")
        var error: String? = null
) : Exception()
