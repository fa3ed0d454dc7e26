/*
 * Stages, checks and clears a server-delivered device account candidate, kept as JSON in the
 * "XTREAM_PREFS" preferences next to the confirmed account fields. accept verifies the signed
 * authority and the candidate, rejects stale or conflicting generations, persists the candidate
 * and stages its account. It also remembers the same object in memory as the authorized delivery.
 * latestAuthorized and requireCurrent later compare disk and memory, and finish writes the
 * confirmed credentials and drops the pending candidate. revoke and startExplicitManual wipe local
 * state and bump a sequence counter, so results from a validation begun earlier stop counting as
 * latest.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.io.IOException
import java.util.UUID

object DeviceCandidateSession {
    private const val KEY = "DEVICE_CANDIDATE"
    class Credentials(val dns: String, val username: String, val password: String)
    /**
     * Validation token, changed only while holding this object's lock; beginValidation, revoke and
     * startExplicitManual each add one.
     */
    private var validationSequence = 0L
    /**
     * Lives only in memory, so after a process restart it is null and latestAuthorized throws
     * until accept runs again, even if preferences still hold a candidate.
     */
    @Volatile private var authorizedDelivery: DeviceCandidate? = null

    @Synchronized
    fun beginValidation(): Long {
        // Example: a caller gets 3 here, then revoke moves the counter to 4, so
        // isLatestValidation(3) turns false and that caller's result can be dropped.
        validationSequence += 1L
        return validationSequence
    }

    @Synchronized
    fun isLatestValidation(sequence: Long) = sequence == validationSequence

    @Synchronized
    internal fun forgetCandidateAuthorization() {
        authorizedDelivery = null
    }

    fun requireAuthorized(context: Context, candidate: DeviceCandidate) {
        latestAuthorized(context, candidate)
    }

    /**
     * Succeeds only when a candidate is persisted, the in-memory delivery equals it, and the
     * caller's candidate matches it in every transaction field; otherwise it throws
     * AccountChangedException.
     */
    fun latestAuthorized(context: Context, candidate: DeviceCandidate): DeviceCandidate {
        // current also yields null when the stored JSON cannot be parsed, which is treated the
        // same as no candidate.
        val persisted = current(context) ?: throw AccountChangedException()
        if (authorizedDelivery != persisted || !sameTransaction(persisted, candidate)) {
            throw AccountChangedException()
        }
        return persisted
    }

    @Throws(IOException::class)
    internal fun startExplicitManual(context: Context) {
        // Memory is cleared before preferences are touched, so latestAuthorized already fails
        // while the removal below is still running.
        synchronized(this) {
            authorizedDelivery = null
            validationSequence += 1L
        }
        val preferences = prefs(context)
        val edit = preferences.edit()
        // Keeps the revocation flag and event, so an earlier revocation stays recorded across a
        // manual restart, while staged candidate, V2, manual and confirmed-identity keys go.
        preferences.all.keys
            .filter {
                (it.startsWith("CANDIDATE_") &&
                    it !in setOf("CANDIDATE_REVOKED", "CANDIDATE_REVOCATION_EVENT")) ||
                    it.startsWith("V2_") ||
                    it.startsWith("MANUAL_") ||
                    it == KEY ||
                    it == "CONFIRMED_ACCOUNT_IDENTITY"
            }
            .forEach(edit::remove)
        // commit is synchronous; if it fails the in-memory state has already been reset and the
        // caller gets an IOException.
        if (!edit.commit()) throw IOException("manual_candidate_reset_failed")
    }

    fun revoked(context: Context): Boolean = prefs(context).getBoolean("CANDIDATE_REVOKED", false)

    @Throws(IOException::class)
    internal fun revoke(context: Context, reason: String, clearConfirmed: Boolean = true) {
        synchronized(this) {
            authorizedDelivery = null
            validationSequence += 1L
        }
        AccountSession.invalidate()
        GlobalDnsFailover.clearSelection()
        MacAuthorizationReceipt.clear()
        TabShowcasePreparer.clear(context)
        val preferences = prefs(context)
        val edit = preferences.edit()
        preferences.all.keys
            .filter {
                // This prefix also removes CANDIDATE_REVOKED, which is written again below, and
                // CANDIDATE_GENERATION and CANDIDATE_MAC, so later generation checks in accept
                // compare against 0 and no MAC.
                it.startsWith("CANDIDATE_") ||
                    it.startsWith("PENDING_") ||
                    (clearConfirmed && it.startsWith("V2_")) ||
                    it.startsWith("GLOBAL_DNS_") ||
                    it.startsWith("MANUAL_") ||
                    it.startsWith("LOGIN_DRAFT_") ||
                    it == KEY ||
                    (clearConfirmed && (
                        it.startsWith("SUBSCRIPTION_EXPIRY") ||
                            it in setOf("DNS", "USER", "PASS", "CONFIRMED_ACCOUNT_IDENTITY")
                        ))
            }
            .forEach(edit::remove)
        // The removals and the revocation markers are committed together; each call writes a new
        // random UUID, so two revocations never leave the same event value.
        if (!edit
                .putBoolean("CANDIDATE_REVOKED", true)
                .putString("CANDIDATE_REVOCATION_EVENT", UUID.randomUUID().toString())
                .commit()
        ) throw IOException("candidate_revocation_persistence_failed")
        if (clearConfirmed) {
            // The catalog cache is wiped only when the confirmed account itself is cleared.
            if (!context.getSharedPreferences("app_cache_unitv", Context.MODE_PRIVATE).edit().clear().commit()) {
                throw IOException("catalog_revocation_persistence_failed")
            }
            CatalogCacheIndex.clear(context)
        }
        // Drops the current DNS selection held in a separate preferences file.
        context.getSharedPreferences("DNS_PREFS", Context.MODE_PRIVATE)
            .edit().remove("CURRENT_DNS").commit()
        MacSessionGuard.log("CANDIDATE_REVOKED reason=$reason")
        MacSessionGuard.log("LOCAL_ACCOUNT_CLEARED scope=${if (clearConfirmed) "both" else "candidate"}")
    }
    private fun prefs(context: Context) = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
    fun pending(context: Context) = prefs(context).contains(KEY)
    fun current(context: Context): DeviceCandidate? = runCatching {
        Gson().fromJson(prefs(context).getString(KEY, null), DeviceCandidate::class.java)
    }.getOrNull()
    /**
     * DNS values are compared after AccountSession.base; username and password must match exactly.
     */
    fun matches(candidate: DeviceCandidate, dns: String, user: String, pass: String) =
        AccountSession.base(candidate.dns) == AccountSession.base(dns) &&
            candidate.username == user &&
            candidate.password == pass

    // Same delivered candidate in every field that identifies the account transaction.
    private fun sameTransaction(left: DeviceCandidate?, right: DeviceCandidate) =
        left != null &&
            left.id == right.id &&
            left.mac == right.mac &&
            left.generation == right.generation &&
            left.identity == right.identity &&
            left.dns == right.dns &&
            left.username == right.username &&
            left.password == right.password &&
            left.createdAt == right.createdAt

    /**
     * Returns null to reject a response, data unchanged when no candidate is involved, or a copy
     * carrying the candidate's credentials once it has been persisted and staged. V2 authority is
     * handled entirely elsewhere.
     */
    @Synchronized
    fun accept(
        context: Context,
        mac: String,
        data: MacResponse,
        requestSig: String,
        secret: String,
        confirmedRoute: Credentials? = null
    ): MacResponse? {
        if (data.candidateAuthorityV2 != null) {
            return DeviceCandidateV2.accept(context, mac, data, requestSig, secret)
        }
        // Any exception while checking the legacy authority counts as a failed check and rejects
        // the whole response.
        data.candidateAuthority?.let { authority ->
            if (!runCatching {
                    // The epoch must be 32 lowercase hex characters, the pending flag must agree
                    // with whether a candidate is attached, and the signature must cover the
                    // request signature, authority and candidate.
                    authority.mac == DeviceCandidatePolicy.mac(mac) &&
                        authority.epoch.matches(Regex("[a-f0-9]{32}")) &&
                        authority.pending == (data.candidate != null) &&
                        DeviceCandidatePolicy.equal(authority.signature, ExpirySyncPolicy.sign(
                            DeviceCandidatePolicy.authorityPayload(
                                requestSig,
                                authority,
                                data.candidate
                            ),
                            secret
                        ))
                }.getOrDefault(false)) return null
            val localEpoch = prefs(context).getString("CANDIDATE_EPOCH", null)
            // The server reports an account but no pending candidate while one is staged locally:
            // the response is rejected and nothing is revoked.
            if (pending(context) && !authority.pending && authority.account) return null
            // The server no longer backs the local candidate or the authorization epoch moved on.
            if ((pending(context) && !authority.pending && !authority.account) ||
                (localEpoch != null && localEpoch != authority.epoch) ||
                (!authority.pending && !authority.account &&
                    prefs(context).getBoolean("CANDIDATE_CONFIRMED", false))
            ) {
                try {
                    // An epoch change wins over an absent candidate when both apply.
                    val reason = if (localEpoch != null && localEpoch != authority.epoch) {
                        "authorization_epoch_changed"
                    } else {
                        "candidate_absent"
                    }
                    // Only candidate data is cleared; if revocation cannot be persisted the
                    // response is rejected.
                    revoke(context, reason, clearConfirmed = false)
                } catch (_: Exception) {
                    return null
                }
            }
        }
        // Example: the server reports pending false and account false while a candidate is staged,
        // so revoke above removes the candidate key, pending turns false and data is returned
        // unchanged.
        val candidate = data.candidate ?: return if (pending(context)) null else data
        return try {
            val identityMatches = DeviceCandidatePolicy.identity(candidate) == candidate.identity
            // The candidate must carry the normalised request MAC of 12 characters, a 32-hex id, a
            // positive generation, a 64-hex receipt and a state of pending or confirmed.
            val macMatches = candidate.mac == DeviceCandidatePolicy.mac(mac) &&
                candidate.mac.length == 12 &&
                candidate.id.matches(Regex("[a-f0-9]{32}")) &&
                candidate.generation > 0L &&
                candidate.receipt.matches(Regex("[a-f0-9]{64}")) &&
                candidate.state in setOf("pending", "confirmed")
            val signatureMatches = DeviceCandidatePolicy.equal(candidate.signature, ExpirySyncPolicy.sign(
                DeviceCandidatePolicy.deliveryPayload(requestSig, candidate),
                secret
            ))
            if (!identityMatches || !macMatches || !signatureMatches) return null
            val account = credentials(candidate)
            val prefs = prefs(context)
            val currentCandidate = current(context)
            val generation = prefs.getLong("CANDIDATE_GENERATION", 0L)
            // Two different deliveries claiming the same generation conflict, so the newcomer is
            // rejected.
            if (currentCandidate != null &&
                candidate.generation == currentCandidate.generation &&
                (
                    candidate.id != currentCandidate.id ||
                        candidate.identity != currentCandidate.identity
                    )
            ) return null
            // A candidate already stored as confirmed cannot be replaced by the same transaction
            // in a non-confirmed state.
            if (currentCandidate?.state == "confirmed" &&
                sameTransaction(currentCandidate, candidate) &&
                candidate.state != "confirmed"
            ) return null
            // Example: with generation 5 stored for this MAC, a generation 4 delivery is rejected.
            // The same goes for a generation 5 pending delivery after confirmation; under a legacy
            // authority the local candidate is revoked as well.
            if (prefs.getString("CANDIDATE_MAC", null) == candidate.mac &&
                (
                    candidate.generation < generation ||
                        (
                            candidate.generation == generation &&
                                prefs.getBoolean("CANDIDATE_CONFIRMED", false) &&
                                candidate.state != "confirmed"
                            )
                    )
            ) {
                if (data.candidateAuthority != null) revoke(context, "generation_mismatch", clearConfirmed = false)
                return null
            }
            // The caller's route is used only when the stored confirmed identity and MAC match
            // this candidate and AccountSession accepts the route as confirmed.
            val sameConfirmedRoute = confirmedRoute?.takeIf {
                prefs.getString("CONFIRMED_ACCOUNT_IDENTITY", null) == candidate.identity &&
                    prefs.getString("CANDIDATE_MAC", null) == candidate.mac &&
                    AccountSession.confirmed(context, it.dns, it.username, it.password)
            }
            // An already confirmed account is redelivered: restore it without staging a new candidate.
            if (candidate.state == "confirmed" &&
                currentCandidate == null &&
                candidate.generation == generation &&
                prefs.getBoolean("CANDIDATE_CONFIRMED", false) &&
                (AccountSession.confirmed(context, candidate.dns, candidate.username, candidate.password) || sameConfirmedRoute != null)
            ) {
                // The server's expiry date is kept only when the response's top-level credentials
                // match the candidate.
                val outerMatches = runCatching {
                    matches(candidate, data.dns ?: "", data.username ?: "", data.password ?: "")
                }.getOrDefault(false)
                MacSessionGuard.log("CANDIDATE_CONFIRMED_RESTORED outerMatches=$outerMatches generation=${candidate.generation}")
                // A matching confirmed route takes precedence over the candidate's own
                // credentials.
                val safeAccount = sameConfirmedRoute ?: account
                return data.copy(
                    username = safeAccount.username,
                    password = safeAccount.password,
                    dns = safeAccount.dns,
                    expiryDate = if (outerMatches) data.expiryDate else null
                )
            }
            // A different id, generation or identity starts a new transaction, so the session, MAC
            // receipt, showcase data and V2 cancellation acknowledgement from the old one are
            // dropped.
            if (currentCandidate != null &&
                (
                    currentCandidate.id != candidate.id ||
                        currentCandidate.generation != candidate.generation ||
                        currentCandidate.identity != candidate.identity
                    )
            ) {
                authorizedDelivery = null
                AccountSession.invalidate()
                MacAuthorizationReceipt.clear()
                TabShowcasePreparer.clear(context)
                prefs.edit().remove("V2_CANCELLATION_ACK").commit()
            } else {
                // Same id, generation and identity but other fields differ invalidates the
                // session; a fully identical delivery is only a lease refresh.
                if (!sameTransaction(currentCandidate, candidate)) AccountSession.invalidate()
                else MacSessionGuard.log("CANDIDATE_LEASE_REFRESH generation=${candidate.generation} accountGeneration=${AccountSession.currentGeneration()}")
            }
            // Without a legacy authority the epoch is null, and a null putString removes the key;
            // the candidate is always stored as not yet confirmed.
            val stored = prefs.edit()
                .remove("MANUAL_SYNC_PENDING")
                .remove("MANUAL_READY")
                .remove("MANUAL_ACCOUNT_IDENTITY")
                .putString(KEY, Gson().toJson(candidate))
                .putLong("CANDIDATE_GENERATION", candidate.generation)
                .putString("CANDIDATE_MAC", candidate.mac)
                .putString("CANDIDATE_EPOCH", data.candidateAuthority?.epoch)
                .remove("CANDIDATE_REVOKED")
                .putBoolean("CANDIDATE_CONFIRMED", false)
                .commit()
            if (!stored) return null
            // Set only after the commit succeeded, so memory never points at a candidate that is
            // not on disk.
            authorizedDelivery = candidate
            AccountSession.stage(context, account.dns, account.username, account.password)
            // A staged candidate is reported as active with no expiry date until finish confirms
            // it.
            data.copy(
                active = true,
                username = account.username,
                password = account.password,
                dns = account.dns,
                status = "active",
                expired = false,
                expiryDate = null
            )
        } catch (_: Exception) { null }
    }

    /**
     * After the full authorization check, re-reads the stored candidate and requires the same id,
     * generation and identity.
     */
    fun requireCurrent(context: Context, candidate: DeviceCandidate) {
        requireAuthorized(context, candidate)
        val current = current(context)
        if (current == null ||
            current.id != candidate.id ||
            current.generation != candidate.generation ||
            current.identity != candidate.identity
        ) throw AccountChangedException()
    }

    /**
     * Blank or null username or password counts as an invalid response; the DNS is normalised
     * through AccountSession.base.
     */
    @Throws(AccountLoadException::class)
    fun credentials(candidate: DeviceCandidate): Credentials {
        val username = candidate.username
        val password = candidate.password
        if (username.isNullOrBlank() || password.isNullOrBlank()) {
            throw AccountLoadException(AccountFailure.INVALID_RESPONSE)
        }
        return Credentials(
            dns = AccountSession.base(candidate.dns),
            username = username,
            password = password
        )
    }

    /**
     * Runs inside AccountSession.publish. It fails when the candidate is no longer current or the
     * loaded catalog does not belong to this account, then turns the candidate into the confirmed
     * login in one commit.
     */
    fun finish(context: Context, candidate: DeviceCandidate, ticket: AccountSession.Ticket, expiry: String) {
        AccountSession.publish(ticket) {
        requireCurrent(context, candidate)
        if (!DataHolder.isDataLoaded ||
            !AccountSession.ownsCatalog(candidate.dns, candidate.username)
        ) throw AccountLoadException(AccountFailure.INCOMPLETE_LIBRARY)
        val edit = prefs(context).edit()
        // Clears every global DNS entry so the confirmed account's own DNS applies.
        prefs(context).all.keys
            .filter { it.startsWith("GLOBAL_DNS_") }
            .forEach(edit::remove)
        edit
            .putString("DNS", AccountSession.base(candidate.dns))
            .putString("USER", candidate.username)
            .putString("PASS", candidate.password)
            .putString("CONFIRMED_ACCOUNT_IDENTITY", candidate.identity)
            .putString("LOGIN_MODE", "USER")
            .putLong("CANDIDATE_GENERATION", candidate.generation)
            .putString("CANDIDATE_MAC", candidate.mac)
            .putBoolean("CANDIDATE_CONFIRMED", true)
            .remove(KEY)
            .remove("PENDING_DNS")
            .remove("PENDING_USER")
            .remove("PENDING_PASS")
            .apply {
                // A pending V2 epoch is promoted to the account epoch together with the confirmed
                // identity, generation and MAC, and the local identity is computed from the
                // normalised DNS.
                if (prefs(context).contains("V2_PENDING_EPOCH")) {
                    remove("V2_SAVED_SHOWCASE")
                        .putString("V2_ACCOUNT_IDENTITY", candidate.identity)
                        .putString(
                            "V2_LOCAL_IDENTITY",
                            DeviceCandidatePolicy.identity(candidate.copy(
                                dns = AccountSession.base(candidate.dns)
                            ))
                        )
                        .putLong("V2_ACCOUNT_GENERATION", candidate.generation)
                        .putString("V2_ACCOUNT_MAC", candidate.mac)
                        .putString("V2_ACCOUNT_EPOCH", prefs(context).getString("V2_PENDING_EPOCH", null))
                        .remove("V2_PENDING_EPOCH")
                }
                // A blank expiry removes all five expiry keys, so no expiry from an earlier
                // account stays next to the new credentials.
                if (expiry.isNotBlank()) {
                    putString("SUBSCRIPTION_EXPIRY", expiry)
                        .putString("SUBSCRIPTION_EXPIRY_ACCOUNT", SubscriptionExpiryPolicy.accountHash(candidate.dns, candidate.username, candidate.password))
                        .putString("SUBSCRIPTION_EXPIRY_DNS", SubscriptionExpiryPolicy.normalizeDns(candidate.dns))
                        .putString("SUBSCRIPTION_EXPIRY_USER_HASH", SubscriptionExpiryPolicy.userHash(candidate.username))
                        .putString("SUBSCRIPTION_EXPIRY_MAC_HASH", SubscriptionExpiryPolicy.macHash(candidate.mac))
                } else {
                    listOf("SUBSCRIPTION_EXPIRY", "SUBSCRIPTION_EXPIRY_ACCOUNT", "SUBSCRIPTION_EXPIRY_DNS", "SUBSCRIPTION_EXPIRY_USER_HASH", "SUBSCRIPTION_EXPIRY_MAC_HASH").forEach { remove(it) }
                }
            }.apply { if (!commit()) throw IOException("candidate_persistence_failed") }
        }
    }
}
