/*
 * When invoked, it logs a hashed form of the server address and whether the session is still
 * current, then cancels the wrapped login call, ignoring the passed error.
 */
package com.dordeno.unitvpro

import retrofit2.Call

class RequestXtreamAuthenticationCancel(
    private val dns: String,
    private val current: () -> Boolean,
    private val call: Call<LoginResponse>
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        AuthReopenAudit.log("stage=repository_cancel dnsH=${AuthReopenAudit.hash(dns)} current=${current()}")
        call.cancel()
    }
}
