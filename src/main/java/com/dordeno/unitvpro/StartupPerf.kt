/*
 * Writes startup and library-refresh timing lines to the debug log, each stamped with the
 * elapsed-realtime clock. Call configure first: it sets the gate for optional output and records
 * the baseline that every processMs figure subtracts. Until it runs, processMs reads 0 and gated
 * calls print nothing. mark, mark1C6 and trace print only when the gate is on, while the other
 * numbered markers, libraryRefresh, failure and libraryStage always print. Threads share state
 * through volatile fields and a concurrent map of start times.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

object StartupPerf {
    private const val TAG = "StartupPerf"
    /**
     * Gate for mark and trace, set only by configure from the application's debuggable flag.
     */
    @Volatile
    private var debuggable = false
    @Volatile
    private var processStartElapsedMs = 0L
    /**
     * Start times keyed by the full event name ending in _start. A repeated start overwrites its
     * entry, and entries are never removed.
     */
    private val starts = ConcurrentHashMap<String, Long>()

    fun configure(context: Context) {
        debuggable = StartupPerfPolicy.isEnabled(
            buildConfigDebug = false,
            applicationFlags = context.applicationInfo.flags
        )
        processStartElapsedMs = elapsedRealtimeSafe()
    }

    /**
     * Routed through mark, so unlike its siblings it is silent when the gate is off. It also gets
     * no duration, because its text never ends in _start or _end.
     */
    fun mark1C6(event: String) { val now = elapsedRealtimeSafe(); mark("STARTUP_1C6 $event processMs=${if (processStartElapsedMs > 0L) now - processStartElapsedMs else 0L}") }
    fun mark1C7(event: String) { val now = elapsedRealtimeSafe(); force("STARTUP_1C7 $event processMs=${if (processStartElapsedMs > 0L) now - processStartElapsedMs else 0L}") }
    fun mark1C8(event: String) { val now = elapsedRealtimeSafe(); force("STARTUP_1C8 $event processMs=${if (processStartElapsedMs > 0L) now - processStartElapsedMs else 0L}") }
    fun mark1C9(event: String) { val now = elapsedRealtimeSafe(); force("STARTUP_1C9 $event processMs=${if (processStartElapsedMs > 0L) now - processStartElapsedMs else 0L}") }
    fun mark1C10(event: String) { val now = elapsedRealtimeSafe(); force("STARTUP_1C10 $event processMs=${if (processStartElapsedMs > 0L) now - processStartElapsedMs else 0L}") }
    fun mark1C10_1(event: String) { val now = elapsedRealtimeSafe(); force("STARTUP_1C10_1 $event processMs=${if (processStartElapsedMs > 0L) now - processStartElapsedMs else 0L}") }
    fun mark1C10_2(event: String) { val now = elapsedRealtimeSafe(); force("STARTUP_1C10_2 $event processMs=${if (processStartElapsedMs > 0L) now - processStartElapsedMs else 0L}") }
    fun libraryRefresh(event: String) { val now = elapsedRealtimeSafe(); force("LIBRARY_REFRESH $event processMs=${if (processStartElapsedMs > 0L) now - processStartElapsedMs else 0L}") }

    fun failure(stage: String, error: Throwable) {
        // A message is printed only if it exactly equals one of these codes; any other message is
        // logged as redacted.
        val allowed = setOf("global_dns_config_unavailable", "global_dns_exhausted", "cache_commit_failed", "session_persistence_failed", "candidate_panel_unavailable", "candidate_persistence_failed")
        var cause: Throwable? = error
        var depth = 0
        // Logs at most four links of the cause chain, one line each with up to eight stack frames.
        while (cause != null && depth < 4) {
            val code = cause.message?.takeIf { it in allowed } ?: "redacted"
            val frames = cause.stackTrace.take(8).joinToString(" <- ") { "${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber})" }
            force("STARTUP_FAILURE stage=$stage causeDepth=$depth type=${cause.javaClass.name} code=$code frames=$frames")
            // Stops if an exception lists itself as its cause; longer cycles end at the depth
            // limit.
            cause = cause.cause?.takeIf { it !== cause }
            depth += 1
        }
    }

    /**
     * Writes a start line, runs block, and writes an end line with success and elapsed time even
     * when block throws. An Exception is logged through failure and rethrown. Other Throwables
     * skip failure but still end with success=false.
     */
    fun <T> libraryStage(source: String, stage: String, block: () -> T): T { val start = elapsedRealtimeSafe(); libraryRefresh("stage_start source=$source stage=$stage"); var success = false; return try { block().also { success = true } } catch (error: Exception) { failure("$source.$stage", error); throw error } finally { libraryRefresh("stage_end source=$source stage=$stage success=$success elapsedMs=${elapsedRealtimeSafe() - start}") } }

    fun mark(event: String) {
        if (!debuggable) return
        val now = elapsedRealtimeSafe()
        val base = event.removeSuffix("_end") + "_start"
        // Example: if "db_start" was stored at 1000 and "db_end" arrives at 1250, base is
        // "db_start" and the duration is "250". An _end event with no recorded start gets an empty
        // duration.
        val duration = if (event.endsWith("_end")) starts[base]?.let { now - it }?.toString().orEmpty() else { if (event.endsWith("_start")) starts[event] = now; "" }
        try { Log.d(TAG, "$event$now$duration") } catch (_: RuntimeException) {}
    }

    private fun force(message: String) {
        val now = elapsedRealtimeSafe()
        try { Log.d(TAG, "$message$now") } catch (_: RuntimeException) {}
    }

    fun <T> trace(event: String, block: () -> T): T {
        // When the gate is off, block runs with no timing and no logging.
        if (!debuggable) return block()
        val start = elapsedRealtimeSafe()
        try { Log.d(TAG, "$event start t=$start") } catch (_: RuntimeException) {}
        return try { block() } finally {
            val end = elapsedRealtimeSafe()
            try { Log.d(TAG, "$event end t=$end${end - start}") } catch (_: RuntimeException) {}
        }
    }

    /**
     * Falls back to System.nanoTime in milliseconds if the platform clock throws. The two clocks
     * have different origins, so spans that mix them are not comparable.
     */
    fun elapsedRealtimeSafe(): Long = try {
        SystemClock.elapsedRealtime()
    } catch (_: RuntimeException) {
        System.nanoTime() / 1_000_000L
    }
}
