/*
 * Handles a MAC check response and gives the caller a registration epoch only when the call
 * succeeded, returned a body and carried a valid server signature, otherwise null.
 */
package com.dordeno.unitvpro

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ManualRegistrationCallback(
    private val callback: (String?) -> Unit,
    private val repository: DataRepository,
    private val mac: String,
    private val auth: DataRepository.PanelAuth
) : Callback<MacResponse> {
    override fun onResponse(call: Call<MacResponse>, response: Response<MacResponse>) {
        val body = response.body()
        // Short-circuiting keeps body.serverSig from being read when body is null.
        val epoch = if (response.isSuccessful && body != null &&
            repository.isValidPanelResponse("check_mac", mac, auth, body.serverSig)) {
            ManualRegistration.epoch(
                body,
                mac,
                auth.signature,
                repository.PANEL_APP_SECRET,
                auth.epoch
            )
        } else {
            null
        }
        callback(epoch)
    }

    /**
     * Transport failures report null, the same as a rejected response.
     */
    override fun onFailure(call: Call<MacResponse>, t: Throwable) = callback(null)
}
