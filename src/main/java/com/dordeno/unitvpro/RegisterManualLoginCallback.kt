/*
 * Handles the response to a manual registration request, decoding it with decodeManual and
 * reporting the result through done. Results for an account ticket that is no longer current are
 * dropped without logging or invoking the callback. Read errors and transport failures both report
 * temporary_panel_error.
 */
package com.dordeno.unitvpro

import java.io.IOException

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterManualLoginCallback(
    private val ticket: AccountSession.Ticket,
    private val callback: (ManualRegistration.Result) -> Unit
) : Callback<ResponseBody> {
    fun done(result: ManualRegistration.Result) {
        if (!AccountSession.current(ticket)) return
        // Only an exact accepted category or one with an explicit_ prefix is attributed to
        // hosting. Every other category, including temporary errors, logs device.
        val source = if (
            result.category == "accepted" || result.category.startsWith("explicit_")
        ) "hosting" else "device"
        val validation = when {
            result.category.startsWith("accepted") -> "accepted"
            result.category.startsWith("explicit_") -> "explicit_denied"
            else -> "temporary_error"
        }
        MacSessionGuard.log(
            "REGISTER_DEVICE_VALIDATION source=$source result=$validation"
        )
        MacSessionGuard.log("REGISTER_DEVICE_RESULT category=${result.category}")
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
                // This returns null for bodies over 262144 bytes, which decodeManual then receives
                // the same way as an absent body.
                if (source.request(262145L)) null else source.readUtf8()
            }
            done(ManualRegistration.decodeManual(response.code(), text))
        } catch (e: IOException) {
            done(ManualRegistration.Result("temporary_panel_error"))
        }
    }

    override fun onFailure(
        call: Call<ResponseBody>,
        t: Throwable
    ) {
        done(ManualRegistration.Result("temporary_panel_error"))
    }
}
