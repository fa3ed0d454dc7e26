/*
 * Keeps a login generation counter so that work started for an earlier login is cancelled or
 * ignored. Calling begin opens a generation and cancels the previous owner's work, its tracked
 * calls and any pending config waiters. Calling end closes the generation only for the owner that
 * started it. Callers pass the token from begin or snapshot into config and enqueue, which drop
 * results whose token no longer matches, while a null token skips tracking. All state is guarded
 * by this object's monitor, and callbacks run while that lock is held.
 */
package com.dordeno.unitvpro

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object LoginGeneration {
    private var sequence = 0L
    private var owner: Any? = null
    private var cancelWork: (() -> Unit)? = null
    private var configWaiters: MutableList<(ConfigResponse?) -> Unit>? = null
    private val calls = mutableSetOf<Call<*>>()

    @Synchronized
    fun begin(next: Any, cancel: () -> Unit): Long {
        // Advancing before storing the new owner runs the previous login's cancel callback and
        // cancels its calls, so they cannot act on the new generation.
        advance()
        AccountSession.cancelInFlight()
        GlobalDnsFailover.clearSelection()
        owner = next
        cancelWork = cancel
        MacSessionGuard.log("LOGIN_GENERATION_STARTED generation=$sequence")
        return sequence
    }

    @Synchronized
    fun end(expectedOwner: Any) {
        // Owners are compared by identity, so a late end from a superseded login cannot tear down
        // the newer one.
        if (owner !== expectedOwner) return
        advance()
        owner = null
    }

    private fun advance() {
        sequence++
        val work = cancelWork
        cancelWork = null
        calls.toList().forEach { it.cancel() }
        calls.clear()
        configWaiters = null
        work?.invoke()
    }

    @Synchronized
    fun snapshot(): Long = sequence

    @Synchronized
    fun current(token: Long?): Boolean = token == null || token == sequence

    @Synchronized
    fun config(
        token: Long?,
        callback: (ConfigResponse?) -> Unit,
        start: ((ConfigResponse?) -> Unit) -> Unit
    ) {
        if (token == null) {
            start(callback)
            return
        }
        if (!current(token)) return
        // Concurrent requests in one generation share a single start. For example, two callers
        // holding token 5 produce one fetch, and both receive its result.
        configWaiters?.let {
            it += callback
            return
        }
        configWaiters = mutableListOf(callback)
        start { result ->
            synchronized(this) {
                // If the generation advanced before the result arrived, advance has already
                // discarded the waiters, so nobody is notified.
                if (!current(token)) return@synchronized
                val waiters = configWaiters.orEmpty().toList()
                configWaiters = null
                waiters.forEach { waiter ->
                    if (current(token)) waiter(result)
                }
            }
        }
    }

    @Synchronized
    fun <T> enqueue(token: Long?, call: Call<T>, callback: Callback<T>) {
        if (token == null) {
            call.enqueue(callback)
            return
        }
        if (!current(token)) {
            call.cancel()
            return
        }
        // The call is tracked so that advance can cancel it if a new login begins.
        calls += call
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                synchronized(this@LoginGeneration) {
                    calls -= call
                    if (!current(token)) {
                        (response.body() as? ResponseBody)?.close()
                        response.errorBody()?.close()
                        MacSessionGuard.log("STALE_RESULT_IGNORED generation=$token stage=panel_response")
                        return
                    }
                    callback.onResponse(call, response)
                }
            }

            override fun onFailure(call: Call<T>, error: Throwable) {
                synchronized(this@LoginGeneration) {
                    calls -= call
                    if (!current(token)) {
                        MacSessionGuard.log("STALE_RESULT_IGNORED generation=$token stage=panel_failure")
                        return
                    }
                    callback.onFailure(call, error)
                }
            }
        })
    }
}
