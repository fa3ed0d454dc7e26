/*
 * Turns the HTTP outcome of a device registration request into a ManualRegistration.Result and
 * passes it, after two log lines, to the supplied callback. The response body, or the error body
 * when there is none, is read as UTF-8 up to a size cap. It is then decoded with the HTTP code,
 * the auth signature and the repository's panel secret. Oversized bodies give protocol_error, and
 * read errors and transport failures give network_error.
 */
package com.dordeno.unitvpro

import java.io.IOException

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterDeviceLoginCallback(
    private val callback: (ManualRegistration.Result) -> Unit,
    private val auth: DataRepository.PanelAuth,
    private val repository: DataRepository
) : Callback<ResponseBody> {
    private fun deliver(result: ManualRegistration.Result) {
        // The log labels the response as v2_object with protocol 2 only when the decoded result
        // carries a response object.
        MacSessionGuard.log("REGISTER_DEVICE_PARSE category=${result.category} responseType=${if (result.response != null) "v2_object" else "unverified"} protocol=${if (result.response != null) "2" else "unknown"}")
        MacSessionGuard.log("REGISTER_DEVICE_ROUTE action=register_device_login result=${result.category}")
        callback(result)
    }
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        MacSessionGuard.log("REGISTER_DEVICE_HTTP code=${response.code()} successful=${response.isSuccessful} bodyPresent=${response.body() != null} errorBodyPresent=${response.errorBody() != null}")
        try {
            val body = response.body() ?: response.errorBody()
            // Bodies larger than 256 KiB are not read.
            val text = body?.use {
                val source = it.source()
                // request(262145) succeeds only if at least 256 KiB plus one byte is available, so
                // a body of exactly 262144 bytes is still read while a larger one yields null.
                if (source.request(262145L)) null else source.readUtf8()
            }
            deliver(
                if (text == null && body != null) {
                    ManualRegistration.Result("protocol_error")
                } else {
                    ManualRegistration.decode(
                        response.code(),
                        text,
                        auth.signature,
                        repository.PANEL_APP_SECRET
                    )
                }
            )
        } catch (e: IOException) {
            deliver(ManualRegistration.Result("network_error"))
        }
    }
    override fun onFailure(
        call: Call<ResponseBody>,
        t: Throwable
    ) {
        MacSessionGuard.log("REGISTER_DEVICE_HTTP code=0 successful=false bodyPresent=false errorBodyPresent=false")
        deliver(ManualRegistration.Result("network_error"))
    }
}
