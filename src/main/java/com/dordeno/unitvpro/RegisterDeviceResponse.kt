package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

// ─── Data classes ─────────────────────────────────────────────────────────────

data class RegisterDeviceResponse(
    val success: Boolean?,
    val active: Boolean?,
    val conflict: Boolean?,
    val code: String?,
    val message: String?,
    val dns: String?,
    @SerializedName(value = "expiry_date", alternate = ["exp_date", "expires_at", "expires", "valid_until", "validade"])
    val expiryDate: String?,
    @SerializedName("server_sig") val serverSig: String?,
    val validation: MacResponse? = null
) {
    /** Assinatura da requisição. Não vem do JSON. */
    @Transient
    internal var requestSignature: String? = null
}
