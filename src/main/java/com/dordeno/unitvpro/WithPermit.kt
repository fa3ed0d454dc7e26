/*
 * Runs a suspending block holding one semaphore permit, released even if it throws.
 */
package com.dordeno.unitvpro

import kotlinx.coroutines.sync.Semaphore

internal suspend fun withPermit(permits: Semaphore, block: suspend () -> Unit) {
    permits.acquire()
    try {
        block()
    } finally {
        permits.release()
    }
}
