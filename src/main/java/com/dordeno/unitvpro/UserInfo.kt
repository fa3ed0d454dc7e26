/*
 * Gson-mapped account details: auth and exp_date are decoded by LenientStringTypeAdapter, and the
 * other two fields by Gson's default string handling.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("auth")
    @JsonAdapter(LenientStringTypeAdapter::class)
    val auth: String? = null,
    @SerializedName("username")
    val username: String? = "",
    @SerializedName("status")
    val status: String? = "",
    @SerializedName("exp_date")
    @JsonAdapter(LenientStringTypeAdapter::class)
    val expDate: String? = null
)
