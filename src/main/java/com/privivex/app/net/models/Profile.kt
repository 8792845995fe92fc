/*
 * Holds account settings parsed from a profile reply; storage time defaults to 30, and private
 * mode is an integer flag defaulting to 0.
 */
package com.privivex.app.net.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Profile(

    @Expose @SerializedName("email") var email: String? = null,

    @Expose @SerializedName("storage_time") var storageTime: Int = 30,

    @Expose @SerializedName("is_private_mode") var isPrivateMode: Int = 0,

    @Expose @SerializedName("active_products") var activeProducts: List<String> = listOf(),

    @Expose @SerializedName("error") var error: String? = null
)
