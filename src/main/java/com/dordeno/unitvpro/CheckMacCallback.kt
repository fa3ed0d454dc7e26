/*
 * Handles a check_mac reply by giving the callback an accepted account. It gives null when the
 * request failed, the validation is no longer the latest, the HTTP status is unsuccessful, the
 * panel signature check fails, or the body lacks candidateAuthorityV2.
 */
package com.dordeno.unitvpro

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CheckMacCallback(
    private val callback: (MacResponse?) -> Unit,
    private val candidateValidation: Long,
    private val repository: DataRepository,
    private val mac: String,
    private val auth: DataRepository.PanelAuth
) : Callback<MacResponse> {
    override fun onResponse(
        call: Call<MacResponse>,
        response: Response<MacResponse>
    ) {
        val accepted = response.body()
        val latestValidation =
            com.dordeno.unitvpro.DeviceCandidateSession.isLatestValidation(candidateValidation)
        var result: MacResponse? = null
        if (latestValidation &&
            response.isSuccessful &&
            repository.isValidPanelResponse("check_mac", mac, auth, accepted?.serverSig) &&
            accepted != null &&
            accepted.candidateAuthorityV2 != null
        ) {
            // The signed route is remembered and the cancellation acknowledgement scheduled only
            // when acceptPanelAccount returns non-null; a null return still yields null.
            result = repository.acceptPanelAccount(mac, accepted, auth.signature)
                ?.also {
                    repository.rememberSignedRoute(accepted)
                    repository.scheduleCancellationAck()
                }
        }
        callback(result)
    }

    override fun onFailure(call: Call<MacResponse>, t: Throwable) {
        callback(null)
    }
}
