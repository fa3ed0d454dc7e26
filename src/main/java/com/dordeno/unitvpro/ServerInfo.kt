/*
 * Gson model of a server block: url defaults to an empty string, while timezone and timestamp_now
 * are read through LenientStringTypeAdapter into nullable strings.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class ServerInfo(
    @SerializedName("url") val url: String? = "",
    @SerializedName("timezone") @JsonAdapter(LenientStringTypeAdapter::class) val timezone: String? = null,
    @SerializedName("timestamp_now") @JsonAdapter(LenientStringTypeAdapter::class) val timestampNow: String? = null
)
