/*
 * Gson model pairing a playlist payload string with its server_sig signature.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

data class PlaylistEnvelope(
    val data: String?,
    @SerializedName("server_sig") val signature: String?,
)
