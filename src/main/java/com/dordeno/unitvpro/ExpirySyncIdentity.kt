package com.dordeno.unitvpro

/**
 * The generated equals compares raw strings. Use matches when formatting may differ.
 */
data class ExpirySyncIdentity(
    val dns: String,
    val user: String,
    val pass: String,
    val mac: String
) {
    /** Compares identities after normalizing the DNS, trimming credentials and hashing the MAC. */
    fun matches(other: ExpirySyncIdentity): Boolean {
        // Whitespace around credentials is ignored, and DNS and MAC go through
        // SubscriptionExpiryPolicy before comparing.
        return SubscriptionExpiryPolicy.normalizeDns(dns) == SubscriptionExpiryPolicy.normalizeDns(other.dns) &&
            user.trim() == other.user.trim() &&
            pass.trim() == other.pass.trim() &&
            SubscriptionExpiryPolicy.macHash(mac) == SubscriptionExpiryPolicy.macHash(other.mac)
    }
}
