/*
 * Carries a generation id with its namespace and available EPG channel ids.
 */
package com.dordeno.unitvpro

data class EpgGenerationEvent(val namespace: String, val generationId: Long, val availableEpgChannelIds: Set<String>)
