/*
 * Selects EPG programs by time in seconds, reading start and stop through EpgTime. currentProgram
 * finds the airing program, and the index, next-program and refresh-delay helpers build on it.
 * Ties break by stop and then id, so the same input always gives the same choice.
 */
package com.dordeno.unitvpro

object EpgProgramSelection {
    // Keeps programs that ended at most two hours ago, ordered by start, stop and id.
    fun normalize(listings: List<EpgListing>, nowSeconds: Long): List<EpgListing> =
        listings
            .filter { (effectiveStopSeconds(it) ?: Long.MAX_VALUE) >= nowSeconds - 2 * 60 * 60 }
            .sortedWith(
                compareBy<EpgListing> { effectiveStartSeconds(it) ?: Long.MAX_VALUE }
                    .thenBy { effectiveStopSeconds(it) ?: Long.MAX_VALUE }
                    .thenBy { it.id.orEmpty() },
            )

    fun findCurrentOrNextIndex(listings: List<EpgListing>, nowSeconds: Long): Int {
        val current = currentProgram(listings, nowSeconds)
        val index = current
            ?.let(listings::indexOf)
            ?: listings.indexOfFirst { (effectiveStartSeconds(it) ?: Long.MAX_VALUE) > nowSeconds }
        // If nothing is airing and nothing starts later, indexOfFirst gives -1 and the result
        // falls back to 0.
        return index.takeIf { it >= 0 } ?: 0
    }

    fun findCurrentIndex(listings: List<EpgListing>, nowSeconds: Long): Int =
        currentProgram(listings, nowSeconds)
            ?.let(listings::indexOf)
            ?: -1

    fun currentProgram(listings: List<EpgListing>, nowSeconds: Long): EpgListing? =
        listings
            .filter {
                val start = effectiveStartSeconds(it)
                val end = effectiveStopSeconds(it)
                // The end is exclusive: for programs 100–200 and 200–300, only the second matches
                // at 200. Among overlapping matches, the latest start wins.
                start != null && end != null && nowSeconds in start until end
            }
            .minWithOrNull(
                compareByDescending<EpgListing> { effectiveStartSeconds(it) ?: Long.MIN_VALUE }
                    .thenBy { effectiveStopSeconds(it) ?: Long.MAX_VALUE }
                    .thenBy { it.id.orEmpty() },
            )

    fun nextProgram(
        listings: List<EpgListing>,
        current: EpgListing? = null,
        nowSeconds: Long,
    ): EpgListing? {
        // With a current program, the next is the first to start at or after its stop; otherwise,
        // or if that stop is null, at or after now.
        val threshold = current
            ?.let(::effectiveStopSeconds)
            ?: nowSeconds
        return listings
            .filter { it !== current && (effectiveStartSeconds(it) ?: Long.MAX_VALUE) >= threshold }
            .minWithOrNull(
                compareBy<EpgListing> { effectiveStartSeconds(it) ?: Long.MAX_VALUE }
                    .thenBy { effectiveStopSeconds(it) ?: Long.MAX_VALUE }
                    .thenBy { it.id.orEmpty() },
            )
    }

    fun nextLocalRefreshDelayMs(
        listings: List<EpgListing>,
        nowSeconds: Long,
        maxDelayMs: Long,
    ): Long {
        val current = currentProgram(listings, nowSeconds)
        val boundarySeconds = current
            ?.let(::effectiveStopSeconds)
            ?: nextProgram(listings, nowSeconds = nowSeconds)
                ?.let(::effectiveStartSeconds)
        val fallbackDelay = if (current != null) maxDelayMs else 60_000L
        // Example: a boundary 30 s away gives 31 500 ms, so the refresh lands 1.5 s after the
        // switch; the delay is then clamped between 10 s and maxDelayMs.
        val targetDelay = boundarySeconds
            ?.let { ((it - nowSeconds).coerceAtLeast(0L) * 1_000L) + 1_500L }
            ?: fallbackDelay
        return targetDelay.coerceIn(10_000L, maxDelayMs)
    }

    fun effectiveStartSeconds(item: EpgListing): Long? =
        EpgTime.start(item)

    fun effectiveStopSeconds(item: EpgListing): Long? =
        EpgTime.stop(item)
}
