/*
 * Holds the values that read loads back from the catalog cache marker preferences.
 */
package com.dordeno.unitvpro

data class CatalogCacheIndexSnapshot(
    val version: Int,
    val schema: Int,
    val accountHash: String?,
    val complete: Boolean,
    val hasLive: Boolean,
    val hasVod: Boolean,
    val hasSeries: Boolean,
    val updatedAt: Long
)
