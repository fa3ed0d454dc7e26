/*
 * Forwards the startup network readiness check for a DNS value to ensureNetworkReady.
 */
package com.dordeno.unitvpro

internal suspend fun LoginActivity.startupNetworkReady(dns: String): NetworkReadinessResult {
    return ensureNetworkReady(dns)
}
