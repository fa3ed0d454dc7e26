/*
 * Waits for network readiness before checking MAC authorization. If the network never became
 * ready, it returns an authorization marked VERIFICATION_UNAVAILABLE without running the check.
 * Otherwise it checks against the DNS chosen by readiness, or the given DNS if none was chosen.
 */
package com.dordeno.unitvpro

import kotlinx.coroutines.Deferred

internal class StartupMacAuthorization(
    private val networkReady: Deferred<NetworkReadinessResult>,
    private val dns: String,
    private val user: String,
    private val pass: String,
    private val activity: LoginActivity
) {
    suspend fun load(): LoginActivity.StartupAuthorization {
        val readiness = networkReady.await()
        if (!readiness.ready) {
            return LoginActivity.StartupAuthorization(
                false,
                false,
                null,
                dns,
                user,
                pass,
                true,
                MacAuthorizationDecision.VERIFICATION_UNAVAILABLE
            )
        }
        return activity.checkMacAuthorization(
            readiness.selectedDns ?: dns,
            user,
            pass
        )
    }
}
