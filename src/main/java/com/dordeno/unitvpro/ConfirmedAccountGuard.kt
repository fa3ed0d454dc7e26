/*
 * Decides, while holding the AccountSession lock, whether the given credentials count as a
 * confirmed account, and throws ConfirmedAccountRecoveryException when they do not. validate reads
 * candidate state from XTREAM_PREFS and compares the stored identity with hashes from identityOf.
 * It returns early for a pending candidate or for a matching v2 binding. Otherwise the checks must
 * pass, or blocked logs the reason and throws.
 */
package com.dordeno.unitvpro

import android.content.Context
import java.security.MessageDigest

object ConfirmedAccountGuard {
    fun validate(context: Context, mac: String, dns: String, user: String, pass: String, authorized: Boolean) = synchronized(AccountSession) {
        val root = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        val identity = root.getString("CONFIRMED_ACCOUNT_IDENTITY", "").orEmpty()
        val generation = root.getLong("CANDIDATE_GENERATION", 0L)
        val confirmed = root.getBoolean("CANDIDATE_CONFIRMED", false)
        val pending = DeviceCandidateSession.pending(context)
        val macBound = root.getString("CANDIDATE_MAC", null) == DeviceCandidatePolicy.mac(mac)
        // The stored identity is trusted only if it is a SHA-256 hex digest of these credentials.
        val identityTrusted = identity.matches(Regex("[a-f0-9]{64}")) && runCatching {
            identity == identityOf(user, pass, dns) || identity == identityOf(user, pass, AccountSession.base(dns))
        }.getOrDefault(false)
        // This runs before the pending shortcut, so unproven authorization fails even while a
        // candidate is pending.
        if (!authorized) throw ConfirmedAccountRecoveryException("authorization_unproven")
        if (pending) return@synchronized
        val v2Bound = root.getString("V2_ACCOUNT_IDENTITY", null) == identity &&
            root.getString("V2_ACCOUNT_MAC", null) == DeviceCandidatePolicy.mac(mac) &&
            (identityTrusted || root.getString("V2_LOCAL_IDENTITY", null) == identityOf(user, pass, AccountSession.base(dns)))
        if (v2Bound && confirmed && AccountSession.confirmed(context, dns, user, pass)) return@synchronized
        // If any candidate state exists, every condition must hold at once; if none exists, only
        // AccountSession.confirmed decides.
        if (confirmed || generation > 0L || identity.isNotEmpty() || root.contains("CANDIDATE_MAC")) {
            if (!confirmed || generation <= 0L || !macBound || !identityTrusted ||
                !AccountSession.confirmed(context, dns, user, pass)
            ) blocked("promotion_identity_unproven")
        } else if (!AccountSession.confirmed(context, dns, user, pass)) blocked("promotion_identity_unproven")
    }

    /**
     * The 32 digest bytes become 64 lowercase hex characters, the form the trust regex accepts.
     */
    private fun identityOf(user: String, pass: String, dns: String): String =
        MessageDigest.getInstance("SHA-256").digest(ExpirySyncPolicy.pack(listOf(dns, user, pass)).toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Returning Nothing lets validate use a call as a terminal branch.
     */
    private fun blocked(reason: String): Nothing {
        MacSessionGuard.log(
            "AUTH_ACCOUNT_RECOVERY recovered=false reason=$reason primary=account_not_confirmed action=recreate_candidate"
        )
        throw ConfirmedAccountRecoveryException(reason)
    }
}
