/*
 * Gson model of a candidate reply with an optional server signature.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

data class CandidateResult(
    val accepted: Boolean = false,
    val reason: String = "",
    val state: String = "",
    @SerializedName("server_sig") val serverSig: String? = null
)
