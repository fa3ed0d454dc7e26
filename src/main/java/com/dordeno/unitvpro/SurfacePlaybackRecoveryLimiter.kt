/*
 * Rate-limits playback recovery per stream. Each stream gets at most maxAttemptsPerWindow
 * recoveries inside a cooldownMs window, which is measured from the first check of that window.
 */
package com.dordeno.unitvpro

class SurfacePlaybackRecoveryLimiter(
    private val cooldownMs: Long = DEFAULT_COOLDOWN_MS,
    private val maxAttemptsPerWindow: Int = 1
) {
    private var windowStartedAtMs = 0L
    private var attempts = 0
    private var streamId = -1

    fun canRecover(streamId: Int, nowMs: Long): Boolean {
        // A new stream or an expired cooldown window starts a fresh attempt count.
        if (this.streamId != streamId || nowMs - windowStartedAtMs >= cooldownMs) {
            this.streamId = streamId
            windowStartedAtMs = nowMs
            attempts = 0
        }
        // With the defaults, a second call for the same stream within 30 000 ms returns false, and
        // a call at 30 000 ms or later opens a new window and returns true.
        if (attempts >= maxAttemptsPerWindow) return false
        attempts += 1
        return true
    }

    fun resetForStream(streamId: Int) {
        this.streamId = streamId
        // A zero start lets the next canRecover open a fresh window once nowMs reaches cooldownMs.
        windowStartedAtMs = 0L
        attempts = 0
    }

    companion object {
        const val DEFAULT_COOLDOWN_MS = 30_000L
    }
}
