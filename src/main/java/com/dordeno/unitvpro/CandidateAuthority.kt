/*
 * Gson model of a signed candidate status for one MAC and epoch.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

data class CandidateAuthority(
    val mac: String, val epoch: String,
    @SerializedName("candidate_pending") val pending: Boolean,
    @SerializedName("account_present") val account: Boolean, val signature: String
)
