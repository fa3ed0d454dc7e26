/*
 * Immutable result of EpgSyncPolicy.decide. It holds the sync verdict and reason label, plus the
 * inputs and derived timings behind them.
 */
package com.dordeno.unitvpro

data class EpgSyncDecision(
    val shouldSync: Boolean,
    val reason: String,
    val policyBand: String,
    val ageMs: Long,
    val globalCoverageEnd: Long?,
    val effectiveCoverageEnd: Long?,
    val channelsConsidered: Int,
    val failureCount: Int,
    val backoffRemainingMs: Long
)
