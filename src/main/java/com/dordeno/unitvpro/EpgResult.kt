/*
 * Holds the outcome of one channel's EPG load: listings, coverage window, current index and
 * program, next program, generation and load time.
 */
package com.dordeno.unitvpro

data class EpgResult(
    val streamId: Int,
    val epgChannelId: String,
    val listings: List<EpgListing>,
    val source: EpgSource,
    val status: EpgStatus,
    val coverageStartSeconds: Long?,
    val coverageEndSeconds: Long?,
    val currentIndex: Int,
    val current: EpgListing?,
    val next: EpgListing?,
    val generationId: Long,
    val loadedAtMs: Long,
)
