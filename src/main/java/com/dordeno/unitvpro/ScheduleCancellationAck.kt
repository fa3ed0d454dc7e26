/*
 * Sends a pending cancellation acknowledgement, stored as JSON in shared preferences, to the panel
 * and clears it once the panel accepts it. The request fields are signed, and the response is
 * checked against that same signature. Whatever the outcome, cancellationAckRunning is reset at
 * the end.
 */
package com.dordeno.unitvpro

import android.content.SharedPreferences
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.delay

internal suspend fun DataRepository.scheduleCancellationAck(prefs: SharedPreferences) {
    // The 1.1-second wait always runs first; if nothing is stored under the key, the function
    // returns early and finally still clears the running flag.
    try { delay(1_100L); val raw = prefs.getString("V2_CANCELLATION_ACK", null) ?: return
        val ack = Gson().fromJson(raw, CandidateAuthorityV2::class.java)
        val fields = linkedMapOf("app_id" to PANEL_APP_ID, "apk_sig" to ApkSignatureGuard.getInstalledApkSignatureSha256(UnitVApp.instance), "ts" to (System.currentTimeMillis() / 1000).toString(), "nonce" to UUID.randomUUID().toString().replace("-", ""), "mac" to ack.mac, "cancellation_id" to ack.cancellationId, "epoch" to ack.epoch, "identity" to ack.confirmedIdentity, "generation" to ack.candidateGeneration.toString(), "expires_at" to ack.expiresAt.toString(), "ack_token" to ack.ackToken)
        // The signature covers every field built above and is then added to the same map, so it is
        // sent but is not part of the signed payload.
        val sig = ExpirySyncPolicy.sign(DeviceCandidateV2.ackPayload(fields), PANEL_APP_SECRET); fields["sig"] = sig
        val response = networkManager.getPanelApi(PANEL_URL).ackDeviceCandidate(fields); val body = response.body()
        // The key is removed only if it still holds the exact JSON read at the start, so a newer
        // acknowledgement written meanwhile survives; any failed check leaves it stored for a
        // later retry.
        if (response.isSuccessful && body?.accepted == true && DeviceCandidatePolicy.validResponse(body, sig, PANEL_APP_SECRET) && prefs.getString("V2_CANCELLATION_ACK", null) == raw) prefs.edit().remove("V2_CANCELLATION_ACK").commit()
    } catch (_: Exception) { MacSessionGuard.log("CANDIDATE_ACK_PENDING reason=retry_on_next_validation") } finally { cancellationAckRunning.set(false) } }
