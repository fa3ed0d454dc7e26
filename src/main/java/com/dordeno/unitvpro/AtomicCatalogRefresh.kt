package com.dordeno.unitvpro

import kotlinx.coroutines.withTimeout

/** Runs one complete Xtream catalog refresh under a 240-second deadline. */
class AtomicCatalogRefresh(
    private val dns: String,
    private val user: String,
    private val pass: String,
    private val repository: DataRepository,
    private val onProgress: (completed: Int, total: Int) -> Unit,
) {

    /**
     * Exceeding 240 seconds cancels the in-flight stage and throws, so no partial snapshot is
     * returned.
     */
    suspend fun load(): DataRepository.CatalogRefreshSnapshot = withTimeout(240_000L) {
        CatalogRefreshWork(dns, user, pass, repository, onProgress).load()
    }
}
