package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

/** Reply of the panel's sync_xtream_expiry action. */
data class ExpirySyncResponse(
    @SerializedName("accepted") val accepted: Boolean = false,
    @SerializedName("identityMatch", alternate = ["identity_match"]) val identityMatch: Boolean = false,
    @SerializedName("expiryDate", alternate = ["expiry_date"]) val expiryDate: String? = null,
    @SerializedName("server_sig") val serverSig: String? = null
)
