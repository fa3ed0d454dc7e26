/*
 * Turns a Retrofit login callback into the result of a suspended coroutine. Each callback first
 * writes an audit line that carries the DNS only as a hash. It then resumes the continuation, but
 * only while it is still active, with either the login body or a mapped failure. The `current`
 * check is read again at resume time, so a reply that arrives after the account changed becomes
 * AccountChangedException instead of being delivered.
 */
package com.dordeno.unitvpro

import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class XtreamAuthCallback(
    private val dns: String,
    private val continuation: CancellableContinuation<LoginResponse>,
    private val current: () -> Boolean
) : Callback<LoginResponse> {

    override fun onResponse(
        call: Call<LoginResponse>,
        response: Response<LoginResponse>
    ) {
        AuthReopenAudit.log(
            "stage=repository_response dnsH=${
                AuthReopenAudit.hash(dns)
            } http=${response.code()} continuationActive=${
                continuation.isActive
            } current=${current()} infoPresent=${response.body()?.userInfo != null}"
        )

        // A cancelled or already completed continuation is not resumed, so a late reply is only
        // logged.
        if (!continuation.isActive) {
            return
        }

        val body = response.body()

        // Branch order matters: staleness is tested before the status code, so a 401 for a
        // switched account reports AccountChangedException, not an authentication failure.
        val result = when {
            !current() ->
                Result.failure<LoginResponse>(
                    AccountChangedException()
                )

            // Only 401 and 403 set blockedDns; other error codes fall through to INVALID_RESPONSE.
            response.code() == 401 ||
                    response.code() == 403 ->
                Result.failure<LoginResponse>(
                    AccountLoadException(
                        AccountFailure.AUTHENTICATION,
                        blockedDns = true
                    )
                )

            // A 2xx response with no body or no userInfo is not a success and lands in the else
            // branch.
            response.isSuccessful && body?.userInfo != null ->
                Result.success(body)

            else ->
                Result.failure<LoginResponse>(
                    AccountLoadException(
                        AccountFailure.INVALID_RESPONSE
                    )
                )
        }

        continuation.resumeWith(result)
    }

    override fun onFailure(
        call: Call<LoginResponse>,
        error: Throwable
    ) {
        AuthReopenAudit.log(
            "stage=repository_failure dnsH=${
                AuthReopenAudit.hash(dns)
            } type=${
                error.javaClass.simpleName
            } continuationActive=${
                continuation.isActive
            } current=${current()}"
        )

        if (continuation.isActive) {
            val failure =
                if (!current()) {
                    // Transport errors are passed through unchanged unless the account changed
                    // while the call was in flight.
                    AccountChangedException()
                } else {
                    error
                }

            continuation.resumeWith(
                Result.failure(failure)
            )
        }
    }
}
