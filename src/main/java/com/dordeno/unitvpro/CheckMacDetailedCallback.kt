/*
 * Handles a detailed check_mac reply and reports a MacCheckTransportResult with the HTTP code,
 * body length and validity flags instead of only the account. A 429 on attempt 0 reissues the
 * request through checkMacDetailedRequest on the main looper with attempt 1, so a second 429 is
 * handled as an ordinary unsuccessful response. In every other case, staleness, status, schema and
 * signature checks gate acceptPanelAccount.
 */
package com.dordeno.unitvpro

import android.os.Handler
import android.os.Looper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CheckMacDetailedCallback(
    private val attempt: Int,
    private val candidateValidation: Long,
    private val repository: DataRepository,
    private val mac: String,
    private val auth: DataRepository.PanelAuth,
    private val callback: (MacCheckTransportResult) -> Unit,
    private val loginGeneration: Long?
) : Callback<MacResponse> {
    override fun onResponse(call: Call<MacResponse>, response: Response<MacResponse>) {
        // Rate-limited on the first attempt: retry once after the server-suggested delay, clamped.
        if (response.code() == 429 && attempt == 0) {
            // Retry-After is read as whole seconds and converted to milliseconds: "3" gives 3000,
            // which is clamped to 2000, and "0" becomes 500. A missing or non-numeric value, such
            // as an HTTP date, falls back to 1000.
            val delay = response.headers()["Retry-After"]
                ?.trim()
                ?.toLongOrNull()
                ?.times(1_000)
                ?.coerceIn(500L, 2_000L)
                ?: 1_000L
            Handler(Looper.getMainLooper()).postDelayed({
                com.dordeno.unitvpro.DataRepository.checkMacDetailedRequest(
                    loginGeneration,
                    repository,
                    mac,
                    auth,
                    candidateValidation,
                    callback,
                    attempt + 1
                )
            }, delay)
            return
        }
        val accepted = response.body()
        val latestValidation =
            com.dordeno.unitvpro.DeviceCandidateSession.isLatestValidation(candidateValidation)
        // The && chain stops at the first false check, so the signature is verified only for a
        // current, successful response that has candidateAuthorityV2. This also guarantees
        // accepted is non-null for the !! below.
        val valid = latestValidation &&
            response.isSuccessful &&
            accepted?.candidateAuthorityV2 != null &&
            repository.isValidPanelResponse("check_mac", mac, auth, accepted.serverSig)
        val accountAccepted = if (valid) {
            repository.acceptPanelAccount(mac, accepted!!, auth.signature)
                ?.also {
                    repository.rememberSignedRoute(accepted)
                    repository.scheduleCancellationAck()
                }
        } else {
            null
        }
        // schemaValid and signatureValid are both true only when the account was accepted from
        // a valid response.
        val authenticated = accountAccepted != null && valid
        callback(
            MacCheckTransportResult(
                response = accountAccepted,
                httpCode = response.code(),
                bodyLength = response.raw().body?.contentLength(),
                schemaValid = authenticated,
                transportFailure = false,
                signatureValid = authenticated
            )
        )
    }

    override fun onFailure(call: Call<MacResponse>, t: Throwable) {
        // JSON parse failures are reported as parse failures.
        val parserFailure = (t::class.java.name.contains("Json", ignoreCase = true)) ||
            (t::class.java.name.contains("Malformed", ignoreCase = true))
        // Any failure whose class name lacks Json or Malformed, such as a network error, is
        // reported as transportFailure.
        callback(MacCheckTransportResult(
            response = null,
            httpCode = null,
            bodyLength = null,
            schemaValid = false,
            transportFailure = !parserFailure,
            parseFailure = parserFailure,
            signatureValid = false
        ))
    }
}
