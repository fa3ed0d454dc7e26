/*
 * Keeps at most one in-memory receipt holding SHA-256 hex hashes of an account (dns, user, pass)
 * and a device id, plus an elapsed-time stamp. create replaces it, consumeIfValid compares fresh
 * hashes within a 30-second window, and clear drops it. All three synchronize on the object.
 */
package com.dordeno.unitvpro

import android.os.SystemClock
import java.security.MessageDigest

/**
 * Short-lived receipt bound to a hashed account (dns, user, pass) and a hashed device id.
 */
object MacAuthorizationReceipt {
    /**
     * The window is inclusive: a receipt stamped at 1000 ms still matches at 31000 ms but not at
     * 31001.
     */
    private const val VALIDITY_MS = 30_000L

    private var receipt: MacAuthorizationSnapshot? = null
    /**
     * Bumped by every create and clear, so each new snapshot carries a higher number than any
     * before it.
     */
    private var generation = 0L

    @Synchronized
    fun create(
        dns: String,
        user: String,
        pass: String,
        deviceId: String,
        nowElapsedMs: Long = SystemClock.elapsedRealtime()
    ) {
        // Blank input leaves any earlier receipt untouched rather than replacing or clearing it.
        if (dns.isBlank() || user.isBlank() || pass.isBlank() || deviceId.isBlank()) return
        generation++
        receipt = MacAuthorizationSnapshot(
            accountHash = accountHash(dns, user, pass),
            deviceHash = safeHash(deviceId),
            createdAtElapsedMs = nowElapsedMs,
            generation = generation
        )
        StartupPerf.mark("mac_receipt_created account=${receipt?.accountHash?.take(8)}")
    }

    @Synchronized
    fun consumeIfValid(
        dns: String,
        user: String,
        pass: String,
        deviceId: String,
        nowElapsedMs: Long = SystemClock.elapsedRealtime()
    ): Boolean {
        val current = receipt ?: return false
        // A time earlier than the stamp cannot be measured against the window, so the receipt is
        // dropped.
        if (nowElapsedMs < current.createdAtElapsedMs) {
            clear()
            return false
        }
        val valid = nowElapsedMs - current.createdAtElapsedMs <= VALIDITY_MS &&
            current.accountHash == accountHash(dns, user, pass) &&
            current.deviceHash == safeHash(deviceId)
        if (valid) StartupPerf.mark("mac_receipt_consumed account=${current.accountHash.take(8)}")
        return valid
    }

    @Synchronized
    fun clear() {
        receipt = null
        generation++
    }

    fun accountHash(dns: String, user: String, pass: String): String {
        return safeHash(dns.trimEnd('/') + "|" + user + "|" + pass)
    }

    private fun safeHash(value: String): String {
        // Surrounding whitespace is trimmed before hashing.
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.trim().toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
