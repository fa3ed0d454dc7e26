/*
 * Bridges a Retrofit login callback to a suspended coroutine, resuming it with the login response
 * or an exception. The current lambda is checked on both outcomes, so a result for an account that
 * is no longer current ends as AccountChangedException. Both paths write an audit line with a hash
 * of dns before deciding.
 */
package com.dordeno.unitvpro

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class XtreamAuthenticationCallback(
    private val dns: String, private val continuation: CancellableContinuation<LoginResponse>,
    private val current: () -> Boolean,
) : Callback<LoginResponse> {
    override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
        AuthReopenAudit.log("stage=repository_response dnsH=${AuthReopenAudit.hash(dns)} http=${response.code()} continuationActive=${continuation.isActive} current=${current()} infoPresent=${response.body()?.userInfo != null}")
        // A cancelled or already resumed coroutine must not be resumed again, so the response is
        // dropped.
        if (!continuation.isActive) return
        val body = response.body()
        // Order matters: an account change wins over any status, 401 and 403 become authentication
        // failures, and a success without userInfo counts as an invalid response.
        val failure = when {
            !current() -> AccountChangedException()
            response.code() == 401 || response.code() == 403 -> AccountLoadException(AccountFailure.AUTHENTICATION)
            response.isSuccessful && body?.userInfo != null -> null
            else -> AccountLoadException(AccountFailure.INVALID_RESPONSE)
        }
        // body is non-null here because the only null-failure case required its userInfo.
        if (failure != null) continuation.resumeWithException(failure) else continuation.resume(body!!)
    }

    override fun onFailure(call: Call<LoginResponse>, error: Throwable) {
        AuthReopenAudit.log("stage=repository_failure dnsH=${AuthReopenAudit.hash(dns)} type=${error.javaClass.simpleName} continuationActive=${continuation.isActive} current=${current()}")
        // Network or conversion errors pass through unchanged unless the account has changed
        // meanwhile.
        if (continuation.isActive) continuation.resumeWithException(if (!current()) AccountChangedException() else error)
    }
}
