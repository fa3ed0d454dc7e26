/*
 * One saved watch or favorite entry, stored as JSON by HistoryManager, which treats id plus type
 * as its identity; timestamp defaults to creation time.
 */
package com.dordeno.unitvpro

data class HistoryItem(
    val id: Int,
    val name: String,
    val icon: String?,
    val type: ContentType,
    val timestamp: Long = System.currentTimeMillis(),
    val container: String? = null,
    val categoryId: String? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    // Series/episode context
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val episodeId: String? = null
)
