/*
 * Logs per-player playback diagnostics, with traces held in a weak map so each one disappears once
 * its player is collected. Only select and source create a trace; the other calls log only for
 * players that already have one. attempt stamps a global sequence number and start time, and frame
 * uses them to report first-frame latency. beginRefresh and endRefresh bracket a manual refresh by
 * comparing attempt counters and source fingerprints.
 */
package com.dordeno.unitvpro

import android.os.SystemClock
import android.util.Log
import androidx.media3.datasource.HttpDataSource
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.WeakHashMap

object LivePlaybackAudit {
    private const val TAG = "LivePlaybackAudit"

    private data class Trace(
        var owner: String = "unknown", var engine: String = "unknown", var generation: Int = -1,
        var selected: Int = -1, var effective: Int = -1, var source: String = "unknown",
        var attempt: Long = 0L, var startedAt: Long = 0L, var frame: Boolean = false,
        var lastState: String? = null
    )

    private val traces = WeakHashMap<Any, Trace>()
    private var attemptSequence = 0L
    private var refresh = 0L

    // Short hash of scheme, host, port and a numeric segment name only, so the rest of the URL never reaches the log.
    fun fingerprint(url: String): String = runCatching {
        val u = URI(url)
        val leaf = u.path.orEmpty().substringAfterLast('/').let {
            // A leaf such as 42.ts or 7.m3u8 is kept, and any other name becomes redacted, so
            // different non-numeric paths on one host hash alike.
            if (it.matches(Regex("[0-9]+\\.(ts|m3u8)"))) it else "redacted"
        }
        val redacted = "${u.scheme?.lowercase()}://${u.host?.lowercase()}:${u.port}/$leaf"
        // The first 12 digest bytes give a 24-character hex string; any parse or digest failure
        // yields invalid.
        MessageDigest.getInstance("SHA-256").digest(redacted.toByteArray()).take(12).joinToString("") { "%02x".format(it) }
    }.getOrDefault("invalid")

    @Synchronized
    fun select(player: Any?, owner: String, engine: String, generation: Int, selected: Int) {
        if (player == null) return
        val trace = traces.getOrPut(player) { Trace() }
        trace.owner = owner; trace.engine = engine; trace.generation = generation; trace.selected = selected
        event(player, "selection")
    }

    @Synchronized
    fun source(player: Any?, effective: Int, url: String) {
        if (player == null) return
        val trace = traces.getOrPut(player) { Trace() }
        trace.effective = effective; trace.source = fingerprint(url)
        event(player, "source_resolved")
    }

    @Synchronized
    fun attempt(player: Any?, action: String) {
        if (player == null) return
        // Unlike select and source, no trace is created here, so an attempt made before selection
        // is dropped.
        val trace = traces[player] ?: return
        trace.attempt = ++attemptSequence
        trace.startedAt = SystemClock.elapsedRealtime(); trace.frame = false
        event(player, "attempt", "action=$action")
    }

    @Synchronized
    fun frame(player: Any?) {
        val trace = traces[player] ?: return
        // Logs only the first frame after each attempt, because attempt resets this flag.
        if (trace.frame) return
        trace.frame = true
        event(player, "first_frame_real", "elapsedMs=${SystemClock.elapsedRealtime() - trace.startedAt}")
    }

    @Synchronized
    fun event(player: Any?, event: String, detail: String = "") {
        val trace = traces[player] ?: return
        // A state event that repeats the last detail is suppressed, so only transitions are
        // logged.
        if (event == "state") {
            if (trace.lastState == detail) return
            trace.lastState = detail
        }
        Log.i(TAG, "t=${SystemClock.elapsedRealtime()} refresh=$refresh event=$event owner=${trace.owner} engine=${trace.engine} player=${PlaybackDiagnostics.objectId(player)} generation=${trace.generation} selected=${trace.selected} effective=${trace.effective} sourceFp=${trace.source} attempt=${trace.attempt} $detail")
    }

    fun error(player: Any?, e: Throwable, code: Int) {
        // Walks at most six links of the cause chain and reports the first HTTP response code it
        // finds, or -1 if there is none.
        val chain = generateSequence(e) { it.cause }.take(6).map { it.javaClass.simpleName }.joinToString(">")
        val http = generateSequence(e) { it.cause }.take(6).filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()
        event(player, "error", "code=$code http=${http?.responseCode ?: -1} causes=$chain")
    }

    @Synchronized fun beginRefresh(selected: Int, effective: Int, source: String): Long {
        refresh++
        Log.i(TAG, "t=${SystemClock.elapsedRealtime()} refresh=$refresh event=manual_refresh_begin selected=$selected effective=$effective sourceFp=$source attempts=$attemptSequence")
        // endRefresh compares this count with the current one to tell whether an attempt began
        // during the refresh.
        return attemptSequence
    }

    @Synchronized fun endRefresh(beforeAttempts: Long, selected: Int, effective: Int, before: String, after: String, outcome: String) {
        // sourceChanged is unknown if either fingerprint is missing or invalid, or if the outcome
        // is not published; otherwise it is whether the fingerprints differ.
        val changed = if (after in listOf("missing", "invalid") || before in listOf("missing", "invalid") || outcome != "published") "unknown" else (before != after).toString()
        Log.i(TAG, "t=${SystemClock.elapsedRealtime()} refresh=$refresh event=manual_refresh_end outcome=$outcome selected=$selected effective=$effective beforeFp=$before afterFp=$after sourceChanged=$changed newAttemptDuringRefresh=${attemptSequence > beforeAttempts} attempts=$attemptSequence")
    }
}
