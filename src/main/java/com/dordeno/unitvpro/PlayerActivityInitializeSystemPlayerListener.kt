/*
 * Turns NativeSystemPlayer callbacks into PlayerActivity loading, controls and progress updates
 * for one playback session. Each callback first compares the session number captured at
 * construction with activity.systemPlaybackSession, so it does nothing once the activity has moved
 * to a different session. Completion marks the episode watched and saves progress before moving on
 * to the next episode.
 */
package com.dordeno.unitvpro

import android.util.Log

/**
 * Listener do engine nativo (System Player).
 * Eventos de sessões antigas são descartados.
 */
internal class PlayerActivityInitializeSystemPlayerListener(
    private val session: Int,
    private val activity: PlayerActivity
) : NativeSystemPlayer.Listener {
        override fun onPreparing() {
            if (session != activity.systemPlaybackSession) return
            activity.setSystemLoadingVisible(true)
        }

        override fun onReady(durationMs: Long) {
            if (session != activity.systemPlaybackSession) return
            activity.setSystemLoadingVisible(false)
            activity.showSystemControls(false)
            // The resume prompt needs both flags set and a saved position of at least
            // MIN_RESUME_MS. Both flags are cleared here, so a later onReady does not open it
            // again.
            if (activity.resumeDialogScheduled && activity.waitForResumeDialog &&
                activity.pendingResumeMs >= PlaybackProgressStore.MIN_RESUME_MS
            ) {
                activity.resumeDialogScheduled = false
                // The position and key are copied into locals, so the dialog actions use the
                // values from the moment the prompt opened.
                val resumeMs = activity.pendingResumeMs
                val resumeKey = activity.progressKey
                // Both choices clear suppressResumePlay and then start playback. Starting over
                // also deletes the saved progress when a key exists.
                activity.showResumePlaybackDialog(
                    resumeMs,
                    onContinue = {
                        activity.suppressResumePlay = false
                        activity.systemPlayer?.seekTo(resumeMs)
                        activity.systemPlayer?.play()
                    },
                    onFromStart = {
                        activity.suppressResumePlay = false
                        resumeKey?.let { PlaybackProgressStore.clear(activity, it) }
                        activity.systemPlayer?.seekTo(0L)
                        activity.systemPlayer?.play()
                    }
                )
                activity.waitForResumeDialog = false
            }
        }

        override fun onStarted() {
            if (session != activity.systemPlaybackSession) return
            activity.setSystemLoadingVisible(false)
            activity.updateSystemControlsProgress()
            activity.scheduleSystemControlsAutoHide()
        }

        override fun onBuffering(percent: Int) {
            if (session != activity.systemPlaybackSession) return
            Log.d("PlayerActivity", "System Player buffering=$percent")
        }

        override fun onBufferingStart() {
            if (session != activity.systemPlaybackSession) return
            activity.setSystemLoadingVisible(true)
        }

        override fun onBufferingEnd() {
            if (session != activity.systemPlaybackSession) return
            activity.setSystemLoadingVisible(false)
            activity.scheduleSystemControlsAutoHide()
        }

        override fun onVideoSizeChanged(width: Int, height: Int) {
            if (session != activity.systemPlaybackSession) return
            activity.setSystemLoadingVisible(false)
        }

        override fun onCompletion() {
            if (session != activity.systemPlaybackSession) return
            activity.markCurrentEpisodeWatched()
            activity.saveCurrentProgress()
            activity.playNextSeriesEpisodeAfterClosingCurrent()
        }

        /**
         * Errors from an old session are only logged. The current session's errors go on to the
         * handler together with the session number.
         */
        override fun onError(message: String) {
            if (session != activity.systemPlaybackSession) {
                Log.d("PlayerActivity", "System Player VOD erro descartado sessão antiga: $message")
                return
            }
            activity.handleSystemVodError(session, message)
        }
    }
