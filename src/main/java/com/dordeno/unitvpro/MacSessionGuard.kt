/*
 * Turns the transport result of a device MAC check into an access decision, maps that decision
 * onto the coarser MacCheckResult, and stores the latest positive or negative outcome under a hash
 * of the MAC. evaluateAuthorization tests the result in a fixed order: transport failure, parse
 * failure, HTTP status, schema, expiry, credential completeness, then block wording.
 * normalizeResult maps that decision one to one. A shared generation counter lets callers drop
 * responses from superseded requests, and a one-shot flag lets only one caller start a redirect
 * until resetNavigation clears it.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.util.Log
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object MacSessionGuard {
    private const val TAG = "MacSessionGuard"
    private const val PREFS = "MAC_SESSION_STATE"
    private const val KEY_VERSION = "version"
    private const val KEY_MAC_HASH = "mac_hash"
    private const val KEY_LAST_RESULT = "last_result"
    private const val KEY_LAST_POSITIVE_AT = "last_positive_at"
    private const val KEY_LAST_NEGATIVE_AT = "last_negative_at"
    private const val VERSION = 1

    /**
     * Each request takes a value from nextRequestGeneration and applies its response only while
     * isCurrent still matches. For example, a request given 3 is stale once a later request takes
     * 4.
     */
    private val generation = AtomicLong(0L)
    private val redirectStarted = AtomicBoolean(false)
    private val definitiveDenials = setOf(
        MacCheckResult.EXPLICITLY_UNREGISTERED,
        MacCheckResult.BLOCKED,
        MacCheckResult.EXPIRED
    )

    fun nextRequestGeneration(): Long = generation.incrementAndGet()

    fun isCurrent(requestGeneration: Long): Boolean = generation.get() == requestGeneration

    fun resetNavigation() {
        redirectStarted.set(false)
    }

    /**
     * compareAndSet returns true only to the first caller after resetNavigation, and every later
     * caller gets false.
     */
    fun tryStartRedirect(): Boolean = redirectStarted.compareAndSet(false, true)

    fun normalizeResult(result: MacCheckTransportResult): MacCheckResult {
        return when (evaluateAuthorization(result).decision) {
            MacAuthorizationDecision.AUTHORIZED -> MacCheckResult.REGISTERED
            MacAuthorizationDecision.UNREGISTERED -> MacCheckResult.EXPLICITLY_UNREGISTERED
            MacAuthorizationDecision.BLOCKED -> MacCheckResult.BLOCKED
            MacAuthorizationDecision.EXPIRED -> MacCheckResult.EXPIRED
            MacAuthorizationDecision.SERVER_UNAVAILABLE_OR_INVALID -> MacCheckResult.SERVER_UNAVAILABLE_OR_INVALID
            MacAuthorizationDecision.VERIFICATION_UNAVAILABLE -> MacCheckResult.TRANSIENT_FAILURE
            MacAuthorizationDecision.INVALID_RESPONSE -> MacCheckResult.INVALID_RESPONSE
            MacAuthorizationDecision.STALE -> MacCheckResult.CANCELLED_OR_STALE
        }
    }

    /**
     * Expiry is checked before the active flag, so an expired account yields EXPIRED even when
     * active is true.
     */
    fun evaluateAuthorization(result: MacCheckTransportResult): MacAuthorizationEvaluation {
        if (result.transportFailure) return MacAuthorizationEvaluation(MacAuthorizationDecision.VERIFICATION_UNAVAILABLE)
        if (result.parseFailure) return MacAuthorizationEvaluation(MacAuthorizationDecision.INVALID_RESPONSE)
        // A missing HTTP code is treated like a network failure, not like a malformed body.
        val code = result.httpCode ?: return MacAuthorizationEvaluation(MacAuthorizationDecision.VERIFICATION_UNAVAILABLE)
        if (code !in 200..299) return MacAuthorizationEvaluation(MacAuthorizationDecision.VERIFICATION_UNAVAILABLE)
        val response = result.response
        // active must be present. A body without it is INVALID_RESPONSE rather than an inactive
        // account.
        if (!result.schemaValid || response == null || response.active == null) {
            return MacAuthorizationEvaluation(MacAuthorizationDecision.INVALID_RESPONSE, result.response)
        }
        if (response.isExpiredAccess()) return MacAuthorizationEvaluation(MacAuthorizationDecision.EXPIRED, response)
        if (response.active == true && !response.isExpiredAccess()) {
            // An active account that lacks any one of username, password or dns is not authorized.
            // It is reported as SERVER_UNAVAILABLE_OR_INVALID.
            if (response.username.isNullOrBlank() || response.password.isNullOrBlank() || response.dns.isNullOrBlank()) {
                return MacAuthorizationEvaluation(MacAuthorizationDecision.SERVER_UNAVAILABLE_OR_INVALID, response)
            }
            return MacAuthorizationEvaluation(MacAuthorizationDecision.AUTHORIZED, response)
        }
        if (response.active == true) {
            return MacAuthorizationEvaluation(MacAuthorizationDecision.SERVER_UNAVAILABLE_OR_INVALID, response)
        }

        // An inactive account counts as blocked when its status or message says so
        val status = response.status?.trim().orEmpty()
        val message = response.message?.trim().orEmpty()
        // Status must match one of these words exactly, ignoring case, while message only needs to
        // contain a fragment. For example, "Account blocked" counts as a block.
        val explicitBlock = status.equals("blocked", ignoreCase = true) ||
            status.equals("block", ignoreCase = true) ||
            status.equals("banned", ignoreCase = true) ||
            status.equals("disabled", ignoreCase = true) ||
            status.equals("suspended", ignoreCase = true) ||
            message.contains("bloque", ignoreCase = true) ||
            message.contains("block", ignoreCase = true) ||
            message.contains("ban", ignoreCase = true)
        return MacAuthorizationEvaluation(
            if (explicitBlock) MacAuthorizationDecision.BLOCKED else MacAuthorizationDecision.UNREGISTERED,
            response
        )
    }

    /**
     * Only UNREGISTERED, BLOCKED and EXPIRED outcomes count as denials. Transient, invalid and
     * stale outcomes do not.
     */
    fun isDefinitiveDenial(result: MacCheckResult): Boolean =
        result in definitiveDenials

    fun isDefinitiveDenial(decision: MacAuthorizationDecision): Boolean =
        decision == MacAuthorizationDecision.UNREGISTERED ||
            decision == MacAuthorizationDecision.BLOCKED ||
            decision == MacAuthorizationDecision.EXPIRED

    /**
     * Returns true only when DNS, USER and PASS are all present. Extra keys do not change the
     * result.
     */
    fun preserveSessionKeysForMacBlock(keys: Set<String>): Boolean =
        keys.containsAll(setOf("DNS", "USER", "PASS"))

    /**
     * Only the positive timestamp is written here, so an earlier negative timestamp stays in
     * storage. apply() commits asynchronously.
     */
    fun recordRegistered(context: Context, mac: String) {
        val now = System.currentTimeMillis()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_VERSION, VERSION)
            .putString(KEY_MAC_HASH, hash(mac))
            .putString(KEY_LAST_RESULT, MacCheckResult.REGISTERED.name)
            .putLong(KEY_LAST_POSITIVE_AT, now)
            .apply()
    }

    /**
     * Mirrors recordRegistered but writes the negative timestamp and leaves the positive one
     * untouched.
     */
    fun recordConfirmedUnregistered(context: Context, mac: String) {
        val now = System.currentTimeMillis()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_VERSION, VERSION)
            .putString(KEY_MAC_HASH, hash(mac))
            .putString(KEY_LAST_RESULT, MacCheckResult.EXPLICITLY_UNREGISTERED.name)
            .putLong(KEY_LAST_NEGATIVE_AT, now)
            .apply()
    }

    /**
     * Any RuntimeException thrown by logging is swallowed, so a log call never fails its caller.
     */
    fun log(message: String) {
        try {
            Log.d(TAG, message)
        } catch (_: RuntimeException) {
        }
    }

    /**
     * Keeps the first 8 hex characters, which is 32 bits of the digest.
     */
    fun macHash(mac: String): String = hash(mac).take(8)

    private fun hash(value: String): String {
        // Trimming and uppercasing first make " aa:bb " and "AA:BB" hash the same. The 32-byte
        // digest becomes 64 lowercase hex characters.
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.trim().uppercase().toByteArray())
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
