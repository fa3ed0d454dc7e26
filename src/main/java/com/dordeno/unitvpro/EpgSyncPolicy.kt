/*
 * Decides whether an EPG sync should run now. It picks a refresh interval from how much guide
 * coverage remains and holds syncs back during an exponential backoff after failures. decide takes
 * the coverage end in seconds, derives a band, a backoff wait and a reason, and packs them into an
 * EpgSyncDecision. percentile10 is a standalone helper that gives a low-end value from a list,
 * ignoring the lowest outliers on larger lists.
 */
package com.dordeno.unitvpro

import kotlin.math.floor

object EpgSyncPolicy {

    /**
     * Below this many values, percentile10 returns the minimum instead of indexing into the sorted
     * list.
     */
    private const val MIN_CHANNELS_FOR_PERCENTILE = 10
    private const val FIFTEEN_MINUTES_MS = 15L * 60L * 1_000L
    private const val ONE_HOUR_MS = 60L * 60L * 1_000L
    private const val SIX_HOURS_MS = 6L * ONE_HOUR_MS
    private const val MAX_BACKOFF_MS = 60L * 60L * 1_000L

    fun percentile10(
        values: List<Long>
    ): Long? {
        if (values.isEmpty()) {
            return null
        }

        val sorted = values.sorted()

        if (sorted.size < MIN_CHANNELS_FOR_PERCENTILE) {
            return sorted.minOrNull()
        }

        // The index is floor(0.1 × (n − 1)). For 25 values, floor(2.4) = 2, so the third smallest
        // value is returned.
        val rawIndex = floor(
            0.10 * (
                sorted.size - 1
                )
        ).toInt()

        val index = rawIndex.coerceIn(
            0,
            sorted.lastIndex
        )

        return sorted[index]
    }

    fun decide(
        nowMs: Long,
        syncedAtMs: Long,
        globalCoverageEnd: Long?,
        effectiveCoverageEnd: Long?,
        channelsConsidered: Int,
        failureCount: Int,
        lastFailureMs: Long
    ): EpgSyncDecision {
        // Coverage ends are compared in seconds, while ages and backoff stay in milliseconds.
        val nowSec = nowMs / 1_000L

        val ageMs = if (syncedAtMs > 0L) {
            nowMs - syncedAtMs
        } else {
            // Never synced: the age is maximal, so every band is exceeded.
            Long.MAX_VALUE
        }

        val remainingSec = effectiveCoverageEnd?.minus(nowSec)

        // Over 24h of coverage left gives a 6h band, over 6h gives 1h, otherwise 15min. Missing or
        // expired coverage gives 0, meaning sync immediately. For example, 10h remaining selects
        // the 1h band.
        val band = when {
            remainingSec == null || remainingSec <= 0L ->
                0L

            remainingSec > 24L * 3_600L ->
                SIX_HOURS_MS

            remainingSec > 6L * 3_600L ->
                ONE_HOUR_MS

            else ->
                FIFTEEN_MINUTES_MS
        }

        val bandLabel = when (band) {
            SIX_HOURS_MS ->
                "6h"

            ONE_HOUR_MS ->
                "1h"

            FIFTEEN_MINUTES_MS ->
                "15min"

            else ->
                "imediata"
        }

        val backoffMs = backoffMs(failureCount)

        // The backoff is counted from the last failure; with no recorded failure there is no wait.
        val backoffRemainingMs = if (lastFailureMs > 0L) {
            (lastFailureMs + backoffMs - nowMs).coerceAtLeast(0L)
        } else {
            0L
        }

        val dueByInterval = syncedAtMs <= 0L || ageMs >= band

        val dueByCoverage = effectiveCoverageEnd == null || effectiveCoverageEnd <= nowSec

        // Backoff overrides both triggers, so even lapsed coverage waits until the backoff ends.
        val due = (dueByInterval || dueByCoverage) && backoffRemainingMs <= 0L

        // Order matters: backoff is reported first, then missing coverage, then the interval.
        val reason = when {
            backoffRemainingMs > 0L ->
                "backoff"

            dueByCoverage ->
                "sem_cobertura_atual"

            dueByInterval ->
                "intervalo_$bandLabel"

            else ->
                "adiada_cache_valido"
        }

        return EpgSyncDecision(
            shouldSync = due,
            reason = reason,
            policyBand = bandLabel,
            ageMs = ageMs,
            globalCoverageEnd = globalCoverageEnd,
            effectiveCoverageEnd = effectiveCoverageEnd,
            channelsConsidered = channelsConsidered,
            failureCount = failureCount,
            backoffRemainingMs = backoffRemainingMs
        )
    }

    private fun backoffMs(
        failureCount: Int
    ): Long {
        if (failureCount <= 0) {
            return 0L
        }

        // The delay doubles per failure. Failures 1, 2, 3 and 4 give 15, 30, 60 and 60 minutes,
        // because of the one-hour cap. The shift cap of 6 keeps large counts from overflowing.
        val multiplier = 1L shl (
            failureCount - 1
            ).coerceAtMost(6)

        return (FIFTEEN_MINUTES_MS * multiplier)
            .coerceAtMost(MAX_BACKOFF_MS)
    }
}
