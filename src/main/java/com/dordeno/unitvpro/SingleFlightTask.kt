/*
 * Runs one suspend block at a time per instance and shares its outcome. The first caller becomes
 * the owner, runs the block and completes a CompletableDeferred, and callers that arrive while it
 * is active await that same deferred. The lock guards only the inFlight slot, never the block
 * itself, so the block runs outside synchronized and may suspend freely. Failures travel through
 * the deferred, so every waiter gets the same exception.
 */
package com.dordeno.unitvpro

import kotlinx.coroutines.CompletableDeferred

/**
 * Deduplicates concurrent executions; later callers await the first result.
 */
class SingleFlightTask<T> {
    private val lock = Any()
    private var inFlight: CompletableDeferred<T>? = null

    suspend fun run(block: suspend () -> T): T {
        val deferred: CompletableDeferred<T>
        val isOwner: Boolean
        synchronized(lock) {
            val existing = inFlight
            // A completed deferred is no longer active, so a finished one still stored in the slot
            // starts a fresh run instead of being reused.
            if (existing != null && existing.isActive) {
                deferred = existing
                isOwner = false
            } else {
                deferred = CompletableDeferred()
                inFlight = deferred
                isOwner = true
            }
        }
        if (isOwner) {
            // runCatching also catches CancellationException, so a cancelled owner completes the
            // deferred exceptionally and waiters receive that cancellation.
            runCatching { block() }
                .fold(
                    onSuccess = { deferred.complete(it) },
                    onFailure = { deferred.completeExceptionally(it) }
                )
            synchronized(lock) {
                // Identity check: if clear() ran and a newer caller installed its own deferred,
                // that newer one is left in place.
                if (inFlight === deferred) inFlight = null
            }
        }
        return deferred.await()
    }

    /**
     * Empties the slot without cancelling anything. A running owner still completes its own
     * deferred, and the next run() starts a second block alongside it.
     */
    fun clear() {
        synchronized(lock) { inFlight = null }
    }
}
