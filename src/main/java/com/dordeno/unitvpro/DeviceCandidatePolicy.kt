/*
 * Builds versioned text payloads for candidate authority, delivery and report messages, each a tag
 * line followed by fields joined through ExpirySyncPolicy.pack. It also checks a server result by
 * re-signing the result's fields with a shared secret. Field order in each list is part of the
 * format, so reordering any list changes every payload built from it.
 */
package com.dordeno.unitvpro

import java.security.MessageDigest
import java.util.Locale

internal object DeviceCandidatePolicy {
    fun authorityPayload(request: String, a: CandidateAuthority, c: DeviceCandidate?): String =
        "candidate_authority:v1\n" + ExpirySyncPolicy.pack(listOf(request, a.mac, a.epoch, if (a.pending) "1" else "0", if (a.account) "1" else "0", c?.signature.orEmpty()))
    /**
     * Keeps only hex digits and uppercases them, so "aa:bb-cc" becomes "AABBCC".
     */
    fun mac(value: String): String = value.filter { it in "0123456789abcdefABCDEF" }.uppercase(Locale.US)
    /**
     * Hashes the packed dns, username and password with SHA-256 and renders the digest as 64
     * lowercase hex characters.
     */
    fun identity(c: DeviceCandidate): String = MessageDigest.getInstance("SHA-256").digest(ExpirySyncPolicy.pack(listOf(c.dns, c.username, c.password)).toByteArray()).joinToString("") { "%02x".format(it) }
    fun deliveryPayload(request: String, c: DeviceCandidate): String = "candidate_delivery:v1\n" + ExpirySyncPolicy.pack(
        listOf(request, c.id, c.mac, c.generation.toString(), c.identity, c.dns, c.username, c.password, c.createdAt.toString(), c.state, c.receipt, c.progressReceipt)
    )
    fun requestPayload(fields: Map<String, String>): String = "candidate_report:v1\n" + ExpirySyncPolicy.pack(
        listOf("app_id", "apk_sig", "ts", "nonce", "mac", "candidate_id", "generation", "identity", "receipt", "outcome", "active", "prepared", "expiry_date", "error").map(fields::getValue)
    )
    fun validResponse(r: CandidateResult, request: String, secret: String): Boolean {
        val expected = ExpirySyncPolicy.sign("candidate_result:v1\n" + ExpirySyncPolicy.pack(listOf(request, if (r.accepted) "1" else "0", r.reason, r.state)), secret)
        // A null server signature is compared as an empty string.
        return equal(expected, r.serverSig.orEmpty())
    }
    fun equal(a: String, b: String): Boolean = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())
}
