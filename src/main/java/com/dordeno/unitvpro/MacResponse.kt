/*
 * Gson-mapped body of a MAC check response; every field is nullable, so keys missing from the JSON
 * become null.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

data class MacResponse(
    val active: Boolean?,
    val message: String?,
    val username: String?,
    val password: String?,
    val dns: String?,
    val status: String?,
    val expired: Boolean?,
    @SerializedName("expiry_date", alternate = ["exp_date", "expires_at", "expires", "valid_until", "validade"])
    val expiryDate: String?,
    @SerializedName("support_whatsapp") val supportWhatsapp: String?,
    @SerializedName("server_sig") val serverSig: String?,
    val candidate: DeviceCandidate? = null,
    @SerializedName("candidate_authority") val candidateAuthority: CandidateAuthority? = null,
    @SerializedName("candidate_authority_v2") val candidateAuthorityV2: CandidateAuthorityV2? = null
)
