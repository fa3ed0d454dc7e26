/*
 * Verifies a signed V2 candidate-authority block from a MAC response and turns it into local
 * account state in the "XTREAM_PREFS" preferences. accept checks the time window and the signature
 * over payload, and rejects a request it has already accepted. It then takes one of three paths:
 * revocation, a pending candidate handed to DeviceCandidateSession, or a confirmed or cancelled
 * state written straight to preferences. Each path ends by committing "V2_LAST_REQUEST" and
 * returning a copy of the response, or by calling reject, which logs and returns null. ackPayload
 * builds the text signed for a cancellation acknowledgement.
 */
package com.dordeno.unitvpro

import android.content.Context
import com.google.gson.Gson
import org.json.JSONObject

object DeviceCandidateV2 {
    /**
     * Preference key that holds the Gson JSON of an accepted cancelled authority; accepting a
     * pending candidate removes it.
     */
    const val ACK = "V2_CANCELLATION_ACK"

    /**
     * The signed text is a header line plus the request and sixteen response fields in this fixed
     * order; response.signature itself is left out, while candidateSignature is included.
     */
    fun payload(request: String, response: CandidateAuthorityV2): String = "candidate_authority:v2" + "\n" + ExpirySyncPolicy.pack(listOf(
        request, response.mac, response.epoch, response.confirmedIdentity, response.confirmedGeneration.toString(),
        response.authorizationState, response.accountState, response.candidateState, response.candidateId,
        response.candidateGeneration.toString(), response.candidateIdentity, response.cancellationId,
        response.issuedAt.toString(), response.expiresAt.toString(), response.candidateSignature, response.ackToken,
        response.confirmedExpiry
    ))

    /**
     * getValue throws when any of the eleven keys is missing, so callers must supply every field;
     * the values keep the order of this list, not the map's order.
     */
    fun ackPayload(fields: Map<String, String>): String = "candidate_ack:v2" + "\n" + ExpirySyncPolicy.pack(listOf(
        "app_id", "apk_sig", "ts", "nonce", "mac", "cancellation_id", "epoch", "identity", "generation", "expires_at",
        "ack_token"
    ).map { fields.getValue(it) })

    /**
     * Only the dns (normalized through AccountSession.base), user and pass are filled in; every
     * other candidate field is blank or zero.
     */
    private fun identity(dns: String, user: String, pass: String): String {
        val candidate = DeviceCandidate("", "", 0L, "", AccountSession.base(dns), user, pass, 0L, "", "", "")
        return DeviceCandidatePolicy.identity(candidate)
    }

    // True when no account-scoped key is stored yet.
    private fun emptyAccount(p: android.content.SharedPreferences): Boolean = p.all.none { (key, _) ->
        key in setOf("DNS", "USER", "PASS", "DEVICE_CANDIDATE", "CONFIRMED_ACCOUNT_IDENTITY") || key.startsWith("PENDING_") ||
            key.startsWith("CANDIDATE_") || key.startsWith("V2_") || key.startsWith("MANUAL_") || key.startsWith("GLOBAL_DNS_") ||
            key.startsWith("SUBSCRIPTION_EXPIRY") ||
            key.startsWith("LOGIN_DRAFT_")
    }

    /**
     * Returns null on any failed check or thrown exception, otherwise a copy of data reflecting
     * the accepted state.
     */
    fun accept(context: Context, mac: String, data: MacResponse, request: String, secret: String): MacResponse? {
        // A response without a V2 block returns null without going through reject, so nothing is
        // logged.
        val response = data.candidateAuthorityV2 ?: return null
        val prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        return try {
            val now = System.currentTimeMillis() / 1000L
            // Times are in seconds and allow 30 s of clock skew on issuedAt: with now 1050,
            // issuedAt 1000 and expiresAt 1120, the lifetime of 120 lies in 1..180 and passes,
            // while a lifetime of 200 fails.
            val validTime = response.mac == DeviceCandidatePolicy.mac(mac) && response.epoch.matches(Regex("[a-f0-9]{32}")) &&
                response.issuedAt <= now + 30L && response.expiresAt >= now &&
                response.expiresAt - response.issuedAt in 1L..180L && response.confirmedGeneration >= 0L
            // A signed authority is accepted only once per request.
            if (!validTime || !DeviceCandidatePolicy.equal(response.signature, ExpirySyncPolicy.sign(payload(request, response), secret)) ||
                prefs.getString("V2_LAST_REQUEST", null) == request) return reject()
            // A revocation must also say the account is absent and there is no candidate, and the
            // response must carry no candidate.
            if (response.authorizationState == "revoked") {
                if (response.accountState != "absent" || response.candidateState != "none" || data.candidate != null) return reject()
                // The result of this commit is not checked, so the revoked copy is returned even
                // if recording the request fails.
                DeviceCandidateSession.revoke(context, "authorization_revoked"); prefs.edit().putString("V2_LAST_REQUEST", request).commit()
                return data.copy(active = false, dns = null, username = null, password = null)
            }
            if (response.authorizationState != "active" || response.accountState !in setOf("present", "absent") ||
                response.candidateState !in setOf("pending", "cancelled", "none")) return reject()
            // Once an account has been bound to an epoch, an authority from any other epoch is
            // refused.
            val scoped = prefs.getString("V2_ACCOUNT_EPOCH", null)
            if (scoped != null && scoped != response.epoch) return reject()

            var dns = prefs.getString("DNS", "").orEmpty()
            var user = prefs.getString("USER", "").orEmpty()
            var pass = prefs.getString("PASS", "").orEmpty()
            // runCatching turns a failing identity computation into null, which never matches
            // confirmedIdentity.
            var local = runCatching { identity(dns, user, pass) }.getOrNull()
            // True when the response repeats the stored user and pass and its own dns hashes to
            // the confirmed identity; a null dns yields false.
            val previousPayload = runCatching {
                data.username == user && data.password == pass && DeviceCandidatePolicy.identity(
                    DeviceCandidate("", "", 0L, "", data.dns ?: return@runCatching false, user, pass, 0L, "", "", "")
                ) == response.confirmedIdentity
            }.getOrDefault(false)
            // The stored account counts as present only with all three credentials set and an
            // identity match through the local hash, the payload, or GlobalDnsFailover.bound.
            val previousAccount = response.accountState == "present" && dns.isNotBlank() && user.isNotBlank() &&
                pass.isNotBlank() && (local == response.confirmedIdentity || previousPayload || GlobalDnsFailover.bound(context, response, local))
            val previousIdentity = prefs.getString("V2_ACCOUNT_IDENTITY", null)
            // The response's confirmed candidate must match the local session's candidate in id,
            // generation and identity, and also the confirmed identity and generation.
            val activeCandidate = data.candidate?.let { candidate ->
                val local = DeviceCandidateSession.current(context)
                candidate.state == "confirmed" && local?.id == candidate.id && local.generation == candidate.generation &&
                    local.identity == candidate.identity && response.confirmedIdentity == candidate.identity &&
                    response.confirmedGeneration == candidate.generation
            } ?: false
            // For the same identity, a changed generation is accepted only through a matching
            // confirmed candidate.
            if (previousIdentity == response.confirmedIdentity &&
                prefs.getLong("V2_ACCOUNT_GENERATION", 0L) != response.confirmedGeneration && !activeCandidate
            ) return reject()

            if (response.candidateState == "pending") {
                val candidate = data.candidate ?: return reject()
                if (response.candidateId != candidate.id || response.candidateGeneration != candidate.generation ||
                    response.candidateIdentity != candidate.identity || response.candidateSignature != candidate.signature) return reject()
                // Generations only move forward, and a generation that was cancelled is never
                // accepted again.
                if (candidate.generation < prefs.getLong("V2_MAX_CANDIDATE_GENERATION", 0L)) return reject()
                if (candidate.generation == prefs.getLong("V2_CANCELLED_GENERATION", -1L)) return reject()
                // The showcase cache is saved once, before the first pending candidate, so a later
                // cancellation can restore it.
                if (previousAccount && !DeviceCandidateSession.pending(context)) {
                    val savedData = JSONObject(context.getSharedPreferences("TAB_SHOWCASE_CACHE", Context.MODE_PRIVATE).all).toString()
                    if (!prefs.edit().putString("V2_SAVED_SHOWCASE", savedData).commit()) return reject()
                }
                // Stored credentials are passed on only when the candidate already confirms the
                // stored identity and generation.
                val previous = if (candidate.state == "confirmed" && previousAccount &&
                    response.confirmedIdentity == candidate.identity && response.confirmedGeneration == candidate.generation
                ) DeviceCandidateSession.Credentials(dns, user, pass) else null
                // The V1 and V2 authority blocks are stripped so the session accepts the candidate
                // on its own terms.
                val accepted = DeviceCandidateSession.accept(
                    context, mac, data.copy(candidateAuthority = null, candidateAuthorityV2 = null), request, secret, previous
                ) ?: return reject()
                val edit = prefs.edit().putString("V2_LAST_REQUEST", request).putString("V2_PENDING_EPOCH", response.epoch)
                    .putString("CANDIDATE_EPOCH", response.epoch)
                    .putLong("V2_MAX_CANDIDATE_GENERATION", candidate.generation).remove(ACK)
                if (previousAccount) edit.putString("V2_ACCOUNT_IDENTITY", response.confirmedIdentity)
                    .putLong("V2_ACCOUNT_GENERATION", response.confirmedGeneration).putString("V2_LOCAL_IDENTITY", local)
                    .putString("V2_ACCOUNT_MAC", response.mac).putString("V2_ACCOUNT_EPOCH", response.epoch)
                // If the session did not end up pending, the pending epoch and the saved showcase
                // are dropped.
                if (!DeviceCandidateSession.pending(context)) edit.remove("V2_PENDING_EPOCH").remove("V2_SAVED_SHOWCASE")
                return if (edit.commit()) accepted else reject()
            }

            // Confirmed or cancelled states must not carry a candidate object.
            if (data.candidate != null) return reject()
            // Without a matching stored account, only a first setup on empty preferences is allowed.
            var setup = false
            if (!previousAccount) {
                // A first setup requires a present account, no candidate, and no account keys in
                // preferences.
                if (response.candidateState != "none" || response.accountState != "present" || !emptyAccount(prefs)) return reject()
                dns = data.dns?.takeIf(String::isNotBlank) ?: return reject()
                user = data.username?.takeIf(String::isNotBlank) ?: return reject()
                pass = data.password?.takeIf(String::isNotBlank) ?: return reject()
                // The identity is checked on the raw dns, while the stored dns and the local
                // identity use the normalized base.
                if (!response.confirmedIdentity.matches(Regex("[a-f0-9]{64}")) ||
                    !DeviceCandidatePolicy.equal(DeviceCandidatePolicy.identity(DeviceCandidate("", "", 0L, "", dns, user, pass, 0L, "", "", "")),
                        response.confirmedIdentity)
                ) return reject()
                dns = AccountSession.base(dns); local = identity(dns, user, pass); setup = true
            }
            val currentCandidate = DeviceCandidateSession.current(context)
            // A "none" state cannot be applied while a local candidate still exists.
            if (response.candidateState == "none" && currentCandidate != null) return reject()
            if (response.candidateState == "cancelled") {
                if (!response.cancellationId.matches(Regex("[a-f0-9]{32}"))) return reject()
                if (!response.ackToken.matches(Regex("[a-f0-9]{64}"))) return reject()
                // The candidate must be newer than the confirmed account: with confirmedGeneration
                // 3, the candidateGeneration must be at least 4.
                if (!response.candidateId.matches(Regex("[a-f0-9]{32}")) || response.candidateGeneration <= response.confirmedGeneration) return reject()
                if (currentCandidate != null && (currentCandidate.id != response.candidateId ||
                        currentCandidate.generation != response.candidateGeneration || currentCandidate.identity != response.candidateIdentity)) return reject()
                if (currentCandidate != null) {
                    // With a stored account, its identity and generation must match unless the
                    // payload itself proves the account; without one, the candidate's recorded
                    // epoch and MAC must match.
                    if (previousIdentity != null && !previousPayload && (previousIdentity != response.confirmedIdentity ||
                            prefs.getLong("V2_ACCOUNT_GENERATION", -1L) != response.confirmedGeneration)) return reject()
                    if (previousIdentity == null && (prefs.getString("CANDIDATE_EPOCH", null) != response.epoch ||
                            prefs.getString("CANDIDATE_MAC", null) != response.mac)) return reject()
                }
                if (currentCandidate != null) AccountSession.invalidate()
                DeviceCandidateSession.forgetCandidateAuthorization()
                // Restore the showcase cache saved before the candidate was accepted.
                prefs.getString("V2_SAVED_SHOWCASE", null)?.let {
                    val saved = JSONObject(it)
                    val dataStore = context.getSharedPreferences("TAB_SHOWCASE_CACHE", Context.MODE_PRIVATE).edit().clear()
                    for (key in saved.keys()) {
                        when (val value = saved[key]) {
                            is Int -> dataStore.putInt(key, value)
                            is String -> dataStore.putString(key, value)
                        }
                    }
                    if (!dataStore.commit()) return reject()
                }
            }
            // This single edit clears every pending and candidate key and records the confirmed
            // account, its epoch and the request, so all of it commits together or not at all.
            val edit = prefs.edit().remove("DEVICE_CANDIDATE").remove("PENDING_DNS").remove("PENDING_USER")
                .remove("PENDING_PASS").remove("CANDIDATE_REVOKED").remove("V2_PENDING_EPOCH").remove("V2_SAVED_SHOWCASE")
                .putString("CONFIRMED_ACCOUNT_IDENTITY", response.confirmedIdentity).putBoolean("CANDIDATE_CONFIRMED", true)
                .putLong("CANDIDATE_GENERATION", response.confirmedGeneration).putString("CANDIDATE_MAC", response.mac)
                .putString("CANDIDATE_EPOCH", response.epoch).putString("V2_ACCOUNT_IDENTITY", response.confirmedIdentity)
                .putLong("V2_ACCOUNT_GENERATION", response.confirmedGeneration).putString("V2_LOCAL_IDENTITY", local)
                .putString("V2_ACCOUNT_MAC", response.mac).putString("V2_ACCOUNT_EPOCH", response.epoch)
                .putString("V2_LAST_REQUEST", request)
            // A cancellation stores the response for the acknowledgement and raises the maximum
            // generation so the cancelled candidate cannot return.
            if (response.candidateState == "cancelled") edit.putString(ACK, Gson().toJson(response))
                .putLong("V2_CANCELLED_GENERATION", response.candidateGeneration)
                .putLong("V2_MAX_CANDIDATE_GENERATION", maxOf(prefs.getLong("V2_MAX_CANDIDATE_GENERATION", 0L), response.candidateGeneration))
            if (setup) {
                // Preferences are checked for emptiness again right before the credentials are
                // written.
                if (!emptyAccount(prefs)) return reject()
                edit.putString("DNS", dns).putString("USER", user).putString("PASS", pass)
            }
            if (!edit.commit()) return reject()
            // The stored expiry is used only when the DNS binding holds and the stored expiry
            // belongs to this account's hash; otherwise the server's confirmed expiry is used.
            val expiry = if (GlobalDnsFailover.bound(context, response, local) &&
                prefs.getString("SUBSCRIPTION_EXPIRY_ACCOUNT", null) ==
                SubscriptionExpiryPolicy.accountHash(dns, user, pass)
            ) prefs.getString("SUBSCRIPTION_EXPIRY", response.confirmedExpiry) else response.confirmedExpiry
            return data.copy(active = true, username = user, password = pass, dns = dns,
                status = "active", expired = isPanelExpiryInPast(expiry), expiryDate = expiry, candidate = null)
        } catch (e: Exception) {
            // Any exception, such as from getValue, JSON parsing or identity hashing, ends as a
            // rejection.
            reject()
        }
    }

    /**
     * Every rejection logs the same reason, so the log does not show which check failed.
     */
    private fun reject(): MacResponse? { MacSessionGuard.log("CANDIDATE_TRANSITION_BLOCKED reason=invalid_authority_or_identity"); return null }
}
