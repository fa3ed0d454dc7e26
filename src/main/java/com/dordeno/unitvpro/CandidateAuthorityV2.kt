/*
 * Gson model of a signed authority record for one MAC and epoch. It pairs the confirmed identity,
 * generation, account state and expiry with a pending candidate's identity, generation, state and
 * times.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

data class CandidateAuthorityV2(
    val mac: String, val epoch: String,
    @SerializedName("confirmed_identity") val confirmedIdentity: String,
    @SerializedName("confirmed_generation") val confirmedGeneration: Long,
    @SerializedName("authorization_state") val authorizationState: String,
    @SerializedName("confirmed_account_state") val accountState: String,
    @SerializedName("candidate_state") val candidateState: String,
    @SerializedName("candidate_id") val candidateId: String,
    @SerializedName("candidate_generation") val candidateGeneration: Long,
    @SerializedName("candidate_identity") val candidateIdentity: String,
    @SerializedName("cancellation_id") val cancellationId: String,
    @SerializedName("issued_at") val issuedAt: Long,
    @SerializedName("expires_at") val expiresAt: Long,
    @SerializedName("candidate_signature") val candidateSignature: String,
    @SerializedName("ack_token") val ackToken: String,
    @SerializedName("confirmed_expiry") val confirmedExpiry: String,
    val signature: String
)
