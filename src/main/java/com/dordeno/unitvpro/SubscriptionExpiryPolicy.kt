/*
 * Chooses how a stored subscription expiry is handled when the panel reports one or none. A fresh
 * panel value is always saved. Otherwise an existing stored value is kept only while the server
 * address, user and authorization MAC still match what was stored. Identities are compared as
 * normalized text or SHA-256 hex hashes. When the current stored field is null, the matching
 * legacy field is normalized and hashed the same way and used in its place.
 */
package com.dordeno.unitvpro

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

/**
 * Pure rules deciding whether a subscription expiry is saved, preserved or cleared.
 */
internal object SubscriptionExpiryPolicy {
    /**
     * Returns the first argument that is non-empty after trimming, already trimmed, or null if
     * every argument is null or blank.
     */
    fun firstNonBlank(vararg values: String?): String? =
        values.firstNotNullOfOrNull { value -> value?.trim()?.takeIf { it.isNotEmpty() } }

    fun decidePanelValue(
        dns: String,
        user: String,
        pass: String,
        authorizationMac: String,
        panelExpiry: String?,
        storedExpiry: String?,
        storedAccountHash: String?,
        storedDns: String?,
        storedUserHash: String?,
        storedMacHash: String?,
        legacyDns: String?,
        legacyUser: String?,
        legacyAuthorizationMac: String?,
        legacyAccountHash: String?
    ): SubscriptionExpiryDecision {
        val fresh = panelExpiry?.trim().orEmpty()
        // Any non-blank panel expiry wins, whatever is stored, and is saved trimmed.
        if (fresh.isNotEmpty()) return SubscriptionExpiryDecision(SubscriptionExpiryAction.SAVE, fresh)

        val current = storedExpiry?.trim().orEmpty()
        // With nothing stored there is nothing to preserve, so the result is CLEAR.
        if (current.isEmpty()) return SubscriptionExpiryDecision(SubscriptionExpiryAction.CLEAR, null)

        val runtimeDns = normalizeDns(dns)
        val runtimeUserHash = userHash(user)
        val runtimeMacHash = macHash(authorizationMac)
        // Matches either the hash of the current dns, user and pass or a non-blank legacy account
        // hash. A blank legacy hash is ignored so that it never matches an empty stored value.
        val accountStable = storedAccountHash == accountHash(dns, user, pass) ||
            (
                !legacyAccountHash.isNullOrBlank() &&
                    storedAccountHash == legacyAccountHash
                )
        // If both storedDns and legacyDns are null, the comparison is against "" and succeeds only
        // when the runtime dns is blank too.
        val dnsStable = (storedDns ?: normalizeDns(legacyDns.orEmpty())).equals(runtimeDns)
        val userStable = (storedUserHash ?: userHash(legacyUser.orEmpty())).equals(runtimeUserHash)
        // A MAC with no letters or digits always fails this check, so an expiry stored without a
        // usable MAC is cleared.
        val macStable = normalizeMac(authorizationMac).isNotEmpty() &&
            (storedMacHash ?: macHash(legacyAuthorizationMac.orEmpty())).equals(runtimeMacHash)

        return if (accountStable && dnsStable && userStable && macStable) {
            SubscriptionExpiryDecision(SubscriptionExpiryAction.PRESERVE, current)
        } else {
            SubscriptionExpiryDecision(SubscriptionExpiryAction.CLEAR, null)
        }
    }
    /**
     * Normalizing dns first means scheme case, host case and a trailing slash don't change the
     * hash.
     */
    fun accountHash(dns: String, user: String, pass: String): String =
        hash("${normalizeDns(dns)}|${user.trim()}|${pass.trim()}")

    fun userHash(user: String): String = hash(user.trim())

    fun macHash(mac: String): String = hash(normalizeMac(mac))

    fun normalizeDns(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return ""
        val withScheme = when {
            trimmed.startsWith("http://", ignoreCase = true) -> trimmed
            trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            else -> "http://$trimmed"
        }
        return try {
            val parsed = URI(withScheme)
            // When URI reports no scheme or host, the result is the lowercased trimmed input,
            // without the added scheme.
            val scheme = parsed.scheme?.lowercase(Locale.US) ?: return trimmed.lowercase(Locale.US)
            val host = parsed.host?.lowercase(Locale.US) ?: return trimmed.lowercase(Locale.US)
            val port = if (parsed.port >= 0) ":${parsed.port}" else ""
            val path = parsed.path.orEmpty()
            "$scheme://$host$port${if (path == "/") "" else path}"
        } catch (_: Exception) {
            trimmed.lowercase(Locale.US)
        }
    }

    /**
     * Example: "aa:bb-0c" becomes "AABB0C", so separators and case never affect the hash.
     */
    private fun normalizeMac(value: String): String =
        value.filter { it.isLetterOrDigit() }.uppercase(Locale.US)

    /**
     * Produces 64 lowercase hex characters from the UTF-8 bytes of value.
     */
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
