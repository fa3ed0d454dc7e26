/*
 * Reports whether the session catalog is ready. It either restores the catalog from the disk
 * session cache or checks that an in-memory catalog and a live startup snapshot are both loaded.
 * Each path writes start and end StartupPerf marks that include the elapsed milliseconds. An
 * AccountChangedException turns the result into false.
 */
package com.dordeno.unitvpro

import android.os.SystemClock

internal class SessionCacheReadyCheck(
    private val restoreCache: Boolean,
    private val activity: LoginActivity,
    private val dns: String,
    private val user: String,
    private val pass: String
) {
    suspend fun load(): Boolean {
        return try {
            StartupPerf.mark1C8(
                "catalog_prepare_start source=${if (restoreCache) "disk" else "memory"}"
            )
            StartupPerf.mark1C9(
                "catalog_stage_start stage=${if (restoreCache) "disk_restore" else "memory_check"}"
            )
            // elapsedRealtime is monotonic, so wall-clock changes do not distort the stage
            // durations.
            val catalogStartedAt = SystemClock.elapsedRealtime()
            if (restoreCache) {
                activity.repository.restoreFromSessionCacheOnIo(
                    activity,
                    dns,
                    user,
                    pass
                ).also {
                    // These end marks run only when the restore returns. If it throws, no
                    // stage-end mark is written.
                    StartupPerf.mark1C8(
                        "catalog_stage_complete stage=disk_restore" +
                            " elapsedMs=${SystemClock.elapsedRealtime() - catalogStartedAt}"
                    )
                    StartupPerf.mark1C9(
                        "catalog_stage_end stage=disk_restore" +
                            " elapsedMs=${SystemClock.elapsedRealtime() - catalogStartedAt}"
                    )
                }
            } else {
                (DataHolder.isDataLoaded && DataHolder.liveStartupSnapshot != null).also {
                    StartupPerf.mark1C8(
                        "catalog_stage_complete stage=memory_check" +
                            " elapsedMs=${SystemClock.elapsedRealtime() - catalogStartedAt}"
                    )
                    StartupPerf.mark1C9(
                        "catalog_stage_end stage=memory_check" +
                            " elapsedMs=${SystemClock.elapsedRealtime() - catalogStartedAt}"
                    )
                }
            }
        } catch (accountChanged: AccountChangedException) {
            // The exception is absorbed and reported as "not ready" rather than passed to the
            // caller.
            false
        }
    }
}
