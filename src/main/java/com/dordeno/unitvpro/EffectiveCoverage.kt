/*
 * Pairs an optional end time in seconds with a channel count.
 */
package com.dordeno.unitvpro

internal data class EffectiveCoverage(val endSeconds: Long?, val channels: Int)
