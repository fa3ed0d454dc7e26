/*
 * Wraps one repository call with fixed credentials, so the caller can put the whole call under a
 * single timeout.
 */
package com.dordeno.unitvpro

/**
 * Ensures the catalog for opening a playlist; run under a 60-second
 * timeout by [PreparePlaylistForOpeningBlock].
 */
internal class PreparePlaylistForOpeningCatalogBlock(
    private val repository: DataRepository,
    private val dns: String,
    private val user: String,
    private val pass: String
) {
    suspend fun run() = repository.ensureCatalogForOpening(dns, user, pass)
}
