/*
 * Keeps one route's data on screen and refreshes it on a timer. start renders any cached copy,
 * then either schedules a later start while the cache is still fresh, or fetches and schedules the
 * next start from the response's refresh interval. stop bumps generation, and start calls stop
 * first, so callbacks from older requests can tell they are stale. cancel and wake hold the
 * in-flight request and the pending timer, so stop can tear both down.
 */
package com.dordeno.unitvpro

import android.os.Handler
import android.os.Looper
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject

class FootballFeed(
    private val cache: (String) -> FootballData.Cached?,
    private val fetch: (String, (JSONObject?, String?) -> Unit) -> (() -> Unit),
    private val render: (JSONObject?, String?) -> Unit,
    private val handler: Handler = Handler(Looper.getMainLooper()),
    private val now: () -> Long = System::currentTimeMillis
) {
    private var generation = 0
    private var cancel: (() -> Unit)? = null
    private var wake: Runnable? = null

    fun stop() {
        generation++
        cancel?.invoke()
        cancel = null
        wake?.let(handler::removeCallbacks)
        wake = null
    }

    fun start(route: String, forceRefresh: Boolean = false) {
        stop()
        val current = generation
        val cached = cache(route)
        val remaining = cached?.let {
            // Remaining lifetime is the lifetime in ms minus the cache's age; with 60 s of
            // lifetime and a copy saved 20 s ago this gives 40000, and a negative value means
            // expired.
            FootballData.seconds(it.json) * 1000L - (now() - it.savedAt)
        }
        val source = if (cached == null) "network" else "cache"
        val received = cached?.json?.optJSONArray("data")?.length() ?: 0
        FootballDebug.log("feed force=$forceRefresh source=$source received=$received fresh=${cached?.fresh} remaining_ms=$remaining")
        // A non-null message marks forced or expired data as being refreshed; fresh data is shown
        // without one.
        if (cached != null) render(cached.json, if (forceRefresh || remaining == null || remaining <= 0) "Atualizando dados salvos…" else null)
        if (!forceRefresh && cached?.fresh == true && remaining?.let { it > 0 } == true) {
            schedule(route, remaining)
            return
        }
        cancel = fetch(route) { json, message ->
            // A newer start/stop has superseded this request
            if (current != generation) {
                FootballDebug.log("discard=obsolete_request")
                return@fetch
            }
            cancel = null
            render(json, message)
            // A failed fetch with null json retries after 60 s.
            schedule(route, (json?.let(FootballData::seconds) ?: 60L) * 1000L)
        }
    }

    private fun schedule(route: String, delay: Long) {
        // Daily listings refresh no later than the next midnight in São Paulo
        val safeDelay = if (route.startsWith("games/today") || route.startsWith("games/upcoming")) {
            val timezone = TimeZone.getTimeZone("America/Sao_Paulo")
            val midnight = Calendar.getInstance(timezone).apply {
                timeInMillis = now()
                add(Calendar.DATE, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // For example, a 600000 ms delay at 23:55 São Paulo time shrinks to the 300000 ms left
            // until midnight; coerceAtLeast keeps the delay positive.
            minOf(delay, (midnight - now()).coerceAtLeast(1L))
        } else delay
        // The timer calls start, which runs stop first, so each cycle clears the previous wake and
        // invalidates any older callback.
        val next = Runnable { start(route) }
        handler.postDelayed(next, safeDelay)
        wake = next
    }
}
