/*
 * Pairs the MAC authorization outcome with the cache-ready flag.
 */
package com.dordeno.unitvpro

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Runs the network check, MAC authorization and cache restore concurrently.
internal suspend fun LoginActivity.startupResult(
    dns: String,
    user: String,
    pass: String,
    restoreCache: Boolean
): Pair<LoginActivity.StartupAuthorization, Boolean> = coroutineScope {
    val networkReady = async {
        startupNetworkReady(dns)
    }
    val macAuthorization = async {
        // Gets the network job's Deferred, not its result, so this job starts without waiting for
        // it.
        macAuthorization(networkReady, dns, user, pass)
    }
    val cacheReady = async {
        cacheReady(restoreCache, dns, user, pass)
    }
    // Within coroutineScope, a failure in any job cancels the others and is rethrown here.
    macAuthorization.await() to cacheReady.await()
}
