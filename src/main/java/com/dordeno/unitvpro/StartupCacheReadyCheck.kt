/*
 * The catalog counts as ready when the in-memory data is loaded and owned by the authorized DNS
 * and user. Only when it is not does the code restore the catalog from the session cache, and it
 * logs which source applied.
 */
package com.dordeno.unitvpro

internal class StartupCacheReadyCheck(
    private val authorization: LoginActivity.StartupAuthorization,
    private val activity: LoginActivity
) {
    suspend fun load(): Boolean {
        val memoryReady = AccountSession.ownsCatalog(
            authorization.dns,
            authorization.user
        ) && DataHolder.isDataLoaded
        StartupPerf.mark1C9(
            "catalog_restore source=${if (memoryReady) "memory" else "disk"}"
        )
        return memoryReady || activity.repository.restoreFromSessionCache(
            activity,
            authorization.dns,
            authorization.user,
            authorization.pass
        )
    }
}
