/*
 * Holds an atomic cancellation flag for one EPG request; cancel only sets it.
 */
package com.dordeno.unitvpro

import java.util.concurrent.atomic.AtomicBoolean

class EpgRequestHandle(
    private val key: String,
) {
    internal val cancelled = AtomicBoolean(false)

    fun cancel() {
        cancelled.set(true)
    }
}
