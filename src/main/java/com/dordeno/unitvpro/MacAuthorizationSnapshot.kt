/*
 * Immutable copy of one receipt: two hex hashes, its elapsed-time stamp and its generation.
 */
package com.dordeno.unitvpro

data class MacAuthorizationSnapshot(
    val accountHash: String,
    val deviceHash: String,
    val createdAtElapsedMs: Long,
    val generation: Long
)
