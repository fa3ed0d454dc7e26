/*
 * Persists a manually entered account in the "XTREAM_PREFS" preferences and turns panel
 * registration replies into Result categories. Registration state moves in a fixed order: prepare
 * stages an identity under MANUAL_READY with a sync flag, commit promotes it into the main
 * identity and pending keys, and synchronized later clears the pending flag. awaitingSync reads
 * that state back against the current DNS, USER and PASS values. decodeManual and decode classify
 * HTTP status plus JSON body, with decode also requiring a matching server signature, while epoch
 * accepts a signed authority epoch only when it is bound to the device and within its time window.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException

object ManualRegistration {
    private const val KEY = "MANUAL_ACCOUNT_IDENTITY"
    private const val PENDING = "MANUAL_SYNC_PENDING"

    /**
     * retryable is true only for transport or format failures; explicit provider outcomes,
     * "explicit_authorization_denied" and "temporary_panel_error" all yield false.
     */
    data class Result(val category: String, val response: RegisterDeviceResponse? = null) {
        val retryable
            get() = category in setOf(
                "network_error", "http_error", "empty_response", "parse_error", "protocol_error"
            )
    }

    private fun prefs(c: Context) = c.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
    /**
     * True only when the pending flag is set, the stored identity equals the identity of the
     * current DNS/USER/PASS, and DeviceCandidateSession reports neither pending nor revoked; an
     * exception while building the identity counts as false.
     */
    fun awaitingSync(c: Context) = prefs(c).let { p ->
        p.getBoolean(PENDING, false) &&
            runCatching {
                p.getString(KEY, null) == identity(
                    p.getString("DNS", "") ?: "",
                    p.getString("USER", "") ?: "",
                    p.getString("PASS", "") ?: ""
                )
            }.getOrDefault(false) &&
            !DeviceCandidateSession.pending(c) &&
            !DeviceCandidateSession.revoked(c)
    }

    /**
     * Uses synchronous commit() and throws IOException when the write fails, so a caller cannot
     * continue with staging that was never saved.
     */
    fun prepare(c: Context, dns: String, user: String, pass: String, pending: Boolean) {
        if (!prefs(c).edit()
                .putString("MANUAL_READY", identity(dns, user, pass))
                .putBoolean("MANUAL_READY_SYNC", pending).commit()
        ) throw IOException("manual_state_persistence_failed")
    }

    /**
     * Writes into the caller's editor without saving it, so the change lands with whatever else
     * the caller commits; if the staged identity no longer matches these credentials, nothing is
     * written.
     */
    fun commit(c: Context, e: SharedPreferences.Editor, dns: String, user: String, pass: String) {
        val p = prefs(c)
        val id = identity(dns, user, pass)
        if (p.getString("MANUAL_READY", null) == id) {
            e.putString(KEY, id).putBoolean(PENDING, p.getBoolean("MANUAL_READY_SYNC", false))
                .remove("MANUAL_READY").remove("MANUAL_READY_SYNC")
        }
    }

    /**
     * Acts only when the stored identity matches; it also clears the staged sync flag for the same
     * identity, so a later commit cannot set pending again.
     */
    fun synchronized(c: Context, dns: String, user: String, pass: String) {
        val p = prefs(c)
        val id = identity(dns, user, pass)
        if (p.getString(KEY, null) == id) {
            val e = p.edit().putBoolean(PENDING, false)
            if (p.getString("MANUAL_READY", null) == id)
                e.putBoolean("MANUAL_READY_SYNC", false)
            e.commit()
        }
    }

    /**
     * Any non-2xx status, blank body, unknown code, non-boolean success/active, or success/active
     * disagreeing with the code gives "temporary_panel_error". For example, code "accepted" with
     * both true returns Result("accepted", response), while "explicit_invalid_credentials" with
     * success true is rejected.
     */
    fun decodeManual(http: Int, text: String?): Result {
        if (http !in 200..299 || text.isNullOrBlank())
            return Result("temporary_panel_error")
        return runCatching {
            val root = JsonParser.parseString(text).asJsonObject
            val code = root.get("code")?.asString
            if (code !in setOf(
                    "accepted", "accepted_device_validation",
                    "explicit_invalid_credentials", "explicit_inactive_account",
                    "temporary_panel_error"
                )
            ) return@runCatching Result("temporary_panel_error")
            val valid = listOf("success", "active").all {
                root.has(it) &&
                    root.get(it).isJsonPrimitive &&
                    root.get(it).asJsonPrimitive.isBoolean
            }
            if (!valid)
                return@runCatching Result("temporary_panel_error")
            val response = Gson().fromJson(root, RegisterDeviceResponse::class.java)
            val success = code in setOf(
                "accepted", "accepted_device_validation"
            )
            if (response.success != success || response.active != success)
                return@runCatching Result("temporary_panel_error")
            Result(code!!, response)
        }.getOrDefault(Result("temporary_panel_error"))
    }

    /**
     * Only the base URL, user and password vary, and every other candidate field is fixed blank or
     * zero, so equal credentials always give an equal identity.
     */
    fun identity(dns: String, user: String, pass: String): String =
        DeviceCandidatePolicy.identity(
            DeviceCandidate("", "", 0L, "", AccountSession.base(dns), user, pass, 0L, "", "", "")
        )

    // Returns the authority epoch only when it is bound to this device, fresh and correctly signed.
    fun epoch(
        data: MacResponse, mac: String, request: String, secret: String, knownEpoch: String
    ): String? {
        val authority = data.candidateAuthorityV2 ?: return null
        val now = System.currentTimeMillis() / 1000L
        if (authority.mac != DeviceCandidatePolicy.mac(mac)) return null
        // A knownEpoch that is empty accepts any epoch; otherwise the epoch must match it.
        // issuedAt may be up to 30 s ahead of now, and the lifetime must be 1–180 s: issuedAt
        // 1000, expiresAt 1120 and now 1050 passes with a lifetime of 120.
        val fresh = authority.epoch.matches(Regex("[a-f0-9]{32}")) &&
            (knownEpoch.isEmpty() || knownEpoch == authority.epoch) &&
            authority.issuedAt <= now + 30L &&
            authority.expiresAt >= now &&
            authority.expiresAt - authority.issuedAt in 1L..180L &&
            authority.candidateState in setOf("none", "pending", "cancelled") &&
            authority.authorizationState in setOf("active", "revoked")
        return authority.epoch.takeIf {
            fresh && DeviceCandidatePolicy.equal(
                authority.signature,
                ExpirySyncPolicy.sign(
                    DeviceCandidateV2.payload(request, authority), secret
                )
            )
        }
    }

    /**
     * Fields are packed in a fixed order, with booleans as "1"/"0" and nulls as empty strings, so
     * this string must equal the server's signing input exactly; including request ties the
     * signature to this request.
     */
    fun responsePayload(request: String, result: RegisterDeviceResponse): String =
        "device_registration:v2\n" + ExpirySyncPolicy.pack(
            listOf(
                request, result.code ?: "",
                if (result.success == true) "1" else "0",
                if (result.active == true) "1" else "0",
                result.dns ?: "", result.expiryDate ?: "",
                result.validation?.candidateAuthorityV2?.signature ?: ""
            )
        )

    fun decode(
        http: Int, text: String?, request: String, secret: String
    ): Result {
        // A null body counts as "empty_response" under 2xx and as "http_error" otherwise.
        text ?: return Result(if (http in 200..299) "empty_response" else "http_error")
        if (http !in 200..299 && text.isBlank()) return Result("http_error")
        if (text.isBlank()) return Result("empty_response")
        val response = runCatching {
            val root = JsonParser.parseString(text)
            if (!root.isJsonObject) {
                return@runCatching null
            }
            val json = root.asJsonObject
            if (!listOf("success", "active").all {
                    json.has(it) &&
                        json.get(it).isJsonPrimitive &&
                        json.get(it).asJsonPrimitive.isBoolean
                } ||
                !json.has("code") ||
                !json.get("code").isJsonPrimitive ||
                !json.get("code").asJsonPrimitive.isString
            ) {
                // This return leaves decode itself, because runCatching is inline, so a malformed
                // shape reports protocol_error instead of falling through to parse_error.
                return Result(if (http in 200..299) "protocol_error" else "http_error")
            }
            Gson().fromJson(json, RegisterDeviceResponse::class.java)
        }.getOrNull() ?: return Result(if (http in 200..299) "parse_error" else "http_error")
        // The signature is checked before the code is interpreted; any exception while signing
        // counts as a mismatch.
        val signatureValid = runCatching {
            DeviceCandidatePolicy.equal(
                response.serverSig.orEmpty(),
                ExpirySyncPolicy.sign(responsePayload(request, response), secret)
            )
        }.getOrDefault(false)
        if (!signatureValid)
            return Result(if (http in 200..299) "protocol_error" else "http_error")
        // A signed denial is reported whatever the HTTP status.
        if (response.code == "authorization_denied" && response.success == false && response.active == false) {
            return Result("explicit_authorization_denied", response)
        }
        return if (http in 200..299) {
            // "device_validation_required" also needs both the candidate and the authority
            // present; any other combination becomes "protocol_error".
            val category = when {
                response.code == "success" && response.success == true && response.active == true -> "accepted"
                response.code == "device_validation_required" &&
                    response.success == false && response.active == false &&
                    response.validation?.candidate != null &&
                    response.validation?.candidateAuthorityV2 != null ->
                    "device_validation_required"
                response.code in setOf(
                    "provider_invalid", "provider_inactive", "provider_unverifiable",
                    "candidate_conflict"
                ) && response.success == false && response.active == false -> response.code!!
                else -> "protocol_error"
            }
            // The response is attached, stamped with the request, for every category except
            // "protocol_error".
            Result(
                category,
                response.takeIf { category != "protocol_error" }?.also { it.requestSignature = request }
            )
        } else Result("http_error")
    }
}
