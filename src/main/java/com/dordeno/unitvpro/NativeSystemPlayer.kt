/*
 * "System Player" engine: android.media.MediaPlayer drawing on a SurfaceView. The MediaPlayer state
 * is tracked by hand in NativeMediaPlayerState, so no call is made in a state that would throw.
 * Events go to the Listener on the main thread; every Listener method has an empty default.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.media.MediaFormat
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Keeps at most one MediaPlayer in mediaPlayer, and state mirrors that player's lifecycle so each
 * public method checks it before touching the player. play(url) swaps in a fresh MediaPlayer;
 * release() also unhooks the surface callback and leaves state at RELEASED.
 */
class NativeSystemPlayer(
    context: Context,
    private val surface: SurfaceView,
    private val tag: String,
    private val listener: Listener
) : SurfaceHolder.Callback {

    interface Listener {
        fun onPreparing() {}
        fun onReady(durationMs: Long) {}
        fun onStarted() {}
        fun onBuffering(percent: Int) {}
        fun onBufferingStart() {}
        fun onBufferingEnd() {}
        fun onVideoSizeChanged(width: Int, height: Int) {}
        fun onCompletion() {}
        fun onError(message: String) {}
    }

    /**
     * The application context is kept instead of the one passed in, so a held player does not keep
     * an Activity alive.
     */
    private val context = context.applicationContext
    private var mediaPlayer: MediaPlayer? = null
    private var state = NativeMediaPlayerState.IDLE
    /**
     * True while the SurfaceView's surface exists; play(url) attaches the display only then, and
     * surfaceCreated attaches it later otherwise.
     */
    private var surfaceReady = false
    /**
     * Read by onPrepared: pause() before preparation ends clears it, so the stream then stays
     * prepared but paused.
     */
    private var playWhenReady = true
    /**
     * A seek asked for before the player is prepared; onPrepared applies it only when above zero
     * and then resets it to 0.
     */
    private var pendingSeekMs = 0L
    private var speed = 1f

    /** Read only: the Boolean-returning setPlaybackSpeed is the setter. */
    val playbackSpeed: Float get() = speed

    init {
        surface.holder.addCallback(this)
        // Validity is read here as well, so a surface that already exists counts as ready without
        // waiting for a callback.
        surfaceReady = surface.holder.surface?.isValid == true
    }

    fun play(url: String, startPositionMs: Long = 0L, playWhenReady: Boolean = true) {
        // Dropping the previous player first resets state to IDLE; a prepared callback still
        // coming from it then fails the identity check in onPrepared.
        releasePlayer()
        this.playWhenReady = playWhenReady
        // Example: startPositionMs -500 stores 0, so onPrepared does no seek; 90000 seeks to 90 s
        // once prepared.
        pendingSeekMs = startPositionMs.coerceAtLeast(0L)
        val mp = MediaPlayer()
        mediaPlayer = mp
        state = NativeMediaPlayerState.IDLE
        mp.setOnPreparedListener { onPrepared(it) }
        mp.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> listener.onBufferingStart()
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> listener.onBufferingEnd()
            }
            // Returning false reports the info as not handled; only the two buffering codes reach
            // the listener.
            false
        }
        mp.setOnBufferingUpdateListener { _, percent -> listener.onBuffering(percent) }
        mp.setOnVideoSizeChangedListener { _, width, height -> listener.onVideoSizeChanged(width, height) }
        mp.setOnCompletionListener {
            // MediaPlayer's PlaybackCompleted behaves like PAUSED for start, seek and stop.
            state = NativeMediaPlayerState.PAUSED
            listener.onCompletion()
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call the
        // completion listener; state ERROR leaves play, pause and the prepared-only methods inert
        // until the next play(url).
        mp.setOnErrorListener { _, what, extra ->
            state = NativeMediaPlayerState.ERROR
            listener.onError("what=$what extra=$extra")
            true
        }
        try {
            // setDataSource or prepareAsync may throw; the catch sets ERROR and reports the
            // message, and the failed player stays in mediaPlayer until the next play(url) or
            // release().
            mp.setDataSource(context, Uri.parse(url))
            state = NativeMediaPlayerState.INITIALIZED
            if (surfaceReady) mp.setDisplay(surface.holder)
            mp.setScreenOnWhilePlaying(true)
            mp.prepareAsync()
            // PREPARING is set only once prepareAsync returns; onPrepared later moves it to
            // PREPARED.
            state = NativeMediaPlayerState.PREPARING
            listener.onPreparing()
        } catch (error: Exception) {
            state = NativeMediaPlayerState.ERROR
            Log.w(tag, "System Player falhou ao abrir erro=${error.javaClass.simpleName}")
            listener.onError(error.message ?: error.javaClass.simpleName)
        }
    }

    private fun onPrepared(mp: MediaPlayer) {
        // A callback from a player already replaced by play(url) or released is ignored.
        if (mp !== mediaPlayer) return
        state = NativeMediaPlayerState.PREPARED
        if (pendingSeekMs > 0L) mp.seekTo(pendingSeekMs.toInt())
        pendingSeekMs = 0L
        logAudioDiagnostic(mp)
        // getDuration is read after state is PREPARED, so it reports the real duration rather than
        // 0.
        listener.onReady(getDuration())
        if (playWhenReady) play()
    }

    fun play() {
        // Set before the null and state checks, so play() during preparation makes onPrepared
        // start playback.
        playWhenReady = true
        val mp = mediaPlayer ?: return
        // STARTED is left alone, so repeated calls don't repeat onStarted; PAUSED also covers a
        // finished stream, which then plays again.
        if (state == NativeMediaPlayerState.PREPARED || state == NativeMediaPlayerState.PAUSED) {
            mp.start()
            state = NativeMediaPlayerState.STARTED
            listener.onStarted()
        }
    }

    fun pause() {
        playWhenReady = false
        val mp = mediaPlayer ?: return
        // Only a started player is paused; in any other state the call just clears playWhenReady.
        if (state == NativeMediaPlayerState.STARTED) {
            mp.pause()
            state = NativeMediaPlayerState.PAUSED
        }
    }

    fun release() {
        releasePlayer()
        surface.holder.removeCallback(this)
        state = NativeMediaPlayerState.RELEASED
    }

    private fun releasePlayer() {
        val mp = mediaPlayer ?: return
        // Cleared before stop and release so onPrepared from this player no longer matches
        // mediaPlayer.
        mediaPlayer = null
        // stop is attempted only in states canStop accepts and any throw is swallowed, so release
        // still runs.
        runCatching { if (state.canStop()) mp.stop() }
        mp.release()
        state = NativeMediaPlayerState.IDLE
    }

    fun seekTo(positionMs: Long) {
        val mp = mediaPlayer ?: return
        // Before preparation the raw value is stored; a negative one is then dropped by
        // onPrepared's above-zero check. With no player the call does nothing.
        if (isPrepared()) mp.seekTo(positionMs.coerceAtLeast(0L).toInt()) else pendingSeekMs = positionMs
    }

    fun isPlaying(): Boolean = state == NativeMediaPlayerState.STARTED && mediaPlayer?.isPlaying == true

    /**
     * PAUSED includes a completed stream, so position, duration, seek and tracks stay usable after
     * the end.
     */
    fun isPrepared(): Boolean = mediaPlayer != null && (
        state == NativeMediaPlayerState.PREPARED ||
            state == NativeMediaPlayerState.STARTED ||
            state == NativeMediaPlayerState.PAUSED
        )

    /**
     * Outside the prepared states 0 is returned without asking MediaPlayer.
     */
    fun getCurrentPosition(): Long = if (isPrepared()) mediaPlayer?.currentPosition?.toLong() ?: 0L else 0L

    fun getDuration(): Long = if (isPrepared()) mediaPlayer?.duration?.toLong() ?: 0L else 0L

    /**
     * Returns false with no player, before preparation, or when MediaPlayer rejects the
     * parameters; speed is updated only on success.
     */
    fun setPlaybackSpeed(speed: Float): Boolean {
        val mp = mediaPlayer ?: return false
        if (!isPrepared()) return false
        val wasPlaying = state == NativeMediaPlayerState.STARTED
        return runCatching {
            mp.playbackParams = mp.playbackParams.setSpeed(speed)
            // A non-zero speed starts a paused MediaPlayer; keep it paused.
            if (!wasPlaying) mp.pause()
            this.speed = speed
            true
        }.getOrElse {
            Log.w(tag, "System Player velocidade indisponivel erro=${it.javaClass.simpleName}")
            false
        }
    }

    /** Pairs of (MediaPlayer track index, label). */
    fun audioTracks(): List<Pair<Int, String>> {
        val mp = mediaPlayer ?: return emptyList()
        if (!isPrepared()) return emptyList()
        val tracks = runCatching { mp.trackInfo }.getOrNull() ?: return emptyList()
        // Counts audio tracks only, so labels number them from 1 while each pair keeps
        // MediaPlayer's index over all tracks. Example: [video, audio "por", audio "und"] gives
        // (1, "Faixa 1 (por)") and (2, "Faixa 2").
        var number = 0
        return tracks.withIndex()
            .filter { it.value.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO }
            .map { (index, info) ->
                number++
                val language = info.language?.takeIf { it.isNotBlank() && it != "und" }
                index to (language?.let { "Faixa $number ($it)" } ?: "Faixa $number")
            }
    }

    fun selectedAudioTrack(): Int {
        val mp = mediaPlayer ?: return -1
        if (!isPrepared()) return -1
        // -1 means no player, not prepared, or a throwing call.
        return runCatching { mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) }.getOrDefault(-1)
    }

    fun selectAudioTrack(id: Int): Boolean {
        val mp = mediaPlayer ?: return false
        if (!isPrepared()) return false
        // id is a MediaPlayer track index as given by audioTracks; true only when selectTrack did
        // not throw.
        return runCatching { mp.selectTrack(id) }.isSuccess
    }

    private fun logAudioDiagnostic(mp: MediaPlayer) {
        // Only the first audio track is inspected, and each format key is read only when present,
        // so missing keys log as absent rather than throwing.
        val audio = runCatching { mp.trackInfo }.getOrNull()
            ?.firstOrNull { it.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO }
        val format = audio?.let { runCatching { it.format }.getOrNull() }
        val diagnostic = NativeAudioTrackDiagnostic(
            hasAudioTrack = audio != null,
            mime = format?.takeIf { it.containsKey(MediaFormat.KEY_MIME) }?.getString(MediaFormat.KEY_MIME),
            sampleRate = format?.takeIf { it.containsKey(MediaFormat.KEY_SAMPLE_RATE) }?.getInteger(MediaFormat.KEY_SAMPLE_RATE),
            channelCount = format?.takeIf { it.containsKey(MediaFormat.KEY_CHANNEL_COUNT) }?.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        )
        // The classification is only logged here; it changes nothing in playback.
        val status = SystemPlayerAudioDiagnostics.classify(diagnostic)
        Log.d(
            tag,
            "System Player audio=$status mime=${diagnostic.mime.orEmpty()} " +
                "trocaAutomatica=${SystemPlayerAudioDiagnostics.shouldSwitchPlayerAutomatically(status)}"
        )
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        // A player in ERROR is not given the new surface; setDisplay failures are swallowed.
        mediaPlayer?.takeIf { state != NativeMediaPlayerState.ERROR }?.let { runCatching { it.setDisplay(holder) } }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        // The display is detached so the player no longer draws into a surface that is going away.
        mediaPlayer?.let { runCatching { it.setDisplay(null) } }
    }
}
