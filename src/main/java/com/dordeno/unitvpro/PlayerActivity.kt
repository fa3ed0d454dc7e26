/*
 * Plays a movie or series episode full screen on one of two engines, chosen by
 * PlaybackEnginePreference.isSystem: an ExoPlayer shown in the media3 PlayerView with its own
 * controller, or a NativeSystemPlayer drawing on a SurfaceView with a custom overlay. onCreate
 * reads the intent extras and stored credentials, works out a progress key and resume point, then
 * initializePlayer builds one engine and releases the other, so at most one of player and
 * systemPlayer is set. Player callbacks, remote keys and button clicks all go through shared
 * helpers that act on whichever engine exists. When the episode changes, these helpers keep
 * currentEpisodeId, progressKey and the title in step and write progress through
 * PlaybackProgressStore. Lifecycle callbacks pause and save on every pause, and finish the
 * activity after Home or when the screen turns off.
 */
package com.dordeno.unitvpro

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale

class PlayerActivity : TvDisplayActivity() {
    companion object {
        /**
         * Intent extra keys read in onCreate: the URL used when no series episode is resolved, the
         * display title, a VOD stream id (above 0 selects a VOD progress key), a start position in
         * ms, series and episode ids, and a Gson JSON list of SeriesEpisodeRef.
         */
        const val EXTRA_VIDEO_URL = "VIDEO_URL"

        const val EXTRA_CONTENT_TITLE = "CONTENT_TITLE"
        const val EXTRA_VOD_STREAM_ID = "VOD_STREAM_ID"
        const val EXTRA_START_POSITION = "START_POSITION"
        const val EXTRA_SERIES_ID = "SERIES_ID"
        const val EXTRA_EPISODE_ID = "EPISODE_ID"
        const val EXTRA_SERIES_EPISODES_JSON = "SERIES_EPISODES_JSON"
        /**
         * Log tag, also handed to NativeSystemPlayer.
         */
        private const val TAG = "PlayerActivity"
        private const val SYSTEM_SEEK_MAX = 1000
        private const val SYSTEM_SEEK_BAR_STEPS = 20L
        private const val SYSTEM_SEEK_BAR_MAX_STEP_MS = 120000L
        private const val SEEK_STEP_MS = 10000L
        /**
         * The overlay hides itself after 5 s, but only while the system player is playing.
         */
        private const val SYSTEM_CONTROLS_HIDE_DELAY_MS = 5000L
        /**
         * A system player error is judged fatal only if playback has neither resumed nor advanced
         * by the time this delay ends.
         */
        private const val SYSTEM_ERROR_CONFIRM_DELAY_MS = 900L
        /**
         * Period of the self-reposting progress refresh that runs while the system overlay is
         * shown.
         */
        private const val SYSTEM_PROGRESS_UPDATE_MS = 1000L
    }

    private lateinit var playerView: PlayerView
    private lateinit var systemSurface: SurfaceView
    private lateinit var loading: ProgressBar
    private lateinit var tvPausedContentTitle: TextView
    private lateinit var systemControlsOverlay: FrameLayout
    private lateinit var systemSeekBar: DefaultTimeBar
    private lateinit var systemPosition: TextView
    private lateinit var systemDuration: TextView
    private lateinit var systemLoading: ProgressBar
    private lateinit var systemPrevious: ImageButton
    private lateinit var systemRewind: Button
    private lateinit var systemPlayPause: ImageButton
    private lateinit var systemForward: Button
    private lateinit var systemNext: ImageButton
    private lateinit var systemSettings: ImageButton
    /**
     * ExoPlayer engine; null while the system engine is in use or after release.
     */
    private var player: ExoPlayer? = null
    /**
     * NativeSystemPlayer engine; null in ExoPlayer mode or after release.
     */
    internal var systemPlayer: NativeSystemPlayer? = null
    /**
     * Generation counter, raised for each new system player. Listener callbacks and delayed error
     * checks that carry an older number are ignored, so a released player cannot touch the current
     * UI.
     */
    internal var systemPlaybackSession = 0
    /**
     * Set once an error is judged fatal, so later delayed checks in the same session do nothing.
     * Cleared when a new system playback starts.
     */
    private var systemFatalErrorShown = false
    /**
     * True while the user scrubs the system seek bar. Progress refreshes and auto-hide stand still
     * meanwhile, so the thumb is not pulled back to the playing position.
     */
    private var userSeekingSystem = false
    private var systemControlsVisible = false
    private var contentTitle: String = ""
    /**
     * Server base and credentials from XTREAM_PREFS; episode URLs are built as
     * dns/series/user/pass/id.ext, with mp4 when ext is blank.
     */
    private var dns: String = ""
    private var user: String = ""
    private var pass: String = ""
    /**
     * Key under which progress is saved. It is null when neither a VOD id nor a series and episode
     * id is known, which turns off saving and the resume dialog.
     */
    internal var progressKey: String? = null
    /**
     * -1 when absent; every series feature requires a value above 0.
     */
    private var seriesIdForProgress: Int = -1
    private var currentEpisodeId: String? = null
    /**
     * Ordered episode list from the intent; next and previous are the neighbours of the current id
     * in this list.
     */
    private var seriesEpisodeRefs: List<SeriesEpisodeRef> = emptyList()
    /**
     * Re-entry guard around switching to the next episode.
     */
    private var advancingSeriesEpisode = false
    /**
     * Resume point offered by the dialog; 0 when no dialog is pending.
     */
    internal var pendingResumeMs: Long = 0L
    /**
     * True from onCreate until the dialog is shown. While it is true, dispatchKeyEvent skips all
     * custom key handling.
     */
    internal var waitForResumeDialog = false
    /**
     * One-shot latch so the ExoPlayer READY callback shows the dialog only once, although READY
     * repeats after seeks and rebuffering.
     */
    internal var resumeDialogScheduled = false
    /**
     * Set by the in-place retry after a player error and cleared at READY, so an error that
     * comes back before playback is ready again is not retried a second time.
     */
    private var retriedPlayerError = false
    /** Impede que onResume retome a reprodução (pausa manual, background ou diálogo de retomada pendente). */
    internal var suppressResumePlay = false
    /** Home pressionado no player: em onStop a activity é encerrada. */
    private var pendingHomeReturnToDetails = false
    /**
     * Guards finishAfterHomeStandby so that onPause and onStop cannot both run it.
     */
    private var finishingAfterHomeStandby = false
    /**
     * All delayed UI work runs on the main looper; onDestroy drops every pending message.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Posted with a delay by scheduleSystemControlsAutoHide. When it fires, it hides the overlay
     * only if that is still allowed.
     */
    private val hideSystemControlsRunnable = Runnable { hideSystemControlsIfAllowed() }
    /**
     * Refreshes the system overlay, then reposts itself every second. showSystemControls starts
     * it, and hideSystemControls and onDestroy remove it, so it only loops while the overlay is
     * up.
     */
    private val systemProgressRunnable = object : Runnable {
        override fun run() {
            updateSystemControlsProgress()
            uiHandler.postDelayed(this, SYSTEM_PROGRESS_UPDATE_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before any view is bound when OpeningSession.requirePrepared reports false.
        // onStop and onDestroy then reach only saveCurrentProgress, which stops at the null
        // progressKey, and release helpers that check whether playerView is initialized.
        if (!OpeningSession.requirePrepared(this)) return
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)
        ImmersiveModeHelper.enableForTouchDevices(this)

        playerView = findViewById(R.id.player_view)
        systemSurface = findViewById(R.id.system_player_surface)
        // On legacy low-end devices the last frame is not kept when the player resets.
        val legacyDevice = isLegacyLowEndPlaybackDevice()
        playerView.setKeepContentOnPlayerReset(!legacyDevice)
        loading = findViewById(R.id.loading)
        tvPausedContentTitle = findViewById(R.id.tv_paused_content_title)
        systemControlsOverlay = findViewById(R.id.system_controls_overlay)
        systemSeekBar = findViewById(R.id.system_seek_bar)
        systemPosition = findViewById(R.id.system_position)
        systemDuration = findViewById(R.id.system_duration)
        systemLoading = findViewById(R.id.system_loading)
        systemPrevious = findViewById(R.id.system_previous)
        systemRewind = findViewById(R.id.system_rewind)
        systemPlayPause = findViewById(R.id.system_play_pause)
        systemForward = findViewById(R.id.system_forward)
        systemNext = findViewById(R.id.system_next)
        systemSettings = findViewById(R.id.system_settings)
        configureSystemControls()
        // Gives every Button and ImageButton in both control trees the shared focus drawable for
        // D-pad navigation.
        applyPlayerControlFocus(playerView)
        applyPlayerControlFocus(systemControlsOverlay)
        // Clicking the video surface only shows the overlay; clicking the overlay toggles it.
        systemSurface.setOnClickListener { showSystemControls(false) }
        systemControlsOverlay.setOnClickListener {
            if (systemControlsVisible) hideSystemControls() else showSystemControls(false)
        }
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        // A trailing slash is dropped, so the built URLs read dns/series rather than containing a
        // double slash.
        dns = prefs.getString("DNS", "")?.trimEnd('/') ?: ""
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""
        val url = intent.getStringExtra(EXTRA_VIDEO_URL).orEmpty()
        contentTitle = normalizePlayerContentTitle(
            intent.getStringExtra(EXTRA_CONTENT_TITLE).orEmpty()
        )
        configureControllerTitleOverlay()
        val startIntent = intent.getLongExtra(EXTRA_START_POSITION, 0L)
        val vodId = intent.getIntExtra(EXTRA_VOD_STREAM_ID, -1)
        seriesIdForProgress = intent.getIntExtra(EXTRA_SERIES_ID, -1)
        currentEpisodeId = intent.getStringExtra(EXTRA_EPISODE_ID)
        // Records this episode as the last one opened for the series as soon as the player starts.
        currentEpisodeId?.takeIf { it.isNotBlank() }?.let {
            PlaybackProgressStore.saveLastSeriesEpisodeId(this, seriesIdForProgress, it)
        }
        intent.getStringExtra(EXTRA_SERIES_EPISODES_JSON)?.takeIf { it.isNotBlank() }?.let { json ->
            val type = object : TypeToken<List<SeriesEpisodeRef>>() {}.type
            // A JSON null makes Gson return null, which falls back to an empty list.
            seriesEpisodeRefs = Gson().fromJson<List<SeriesEpisodeRef>?>(json, type) ?: emptyList()
        }
        // A VOD id wins over a series episode; with neither, progressKey stays null.
        progressKey = when {
            vodId > 0 -> PlaybackProgressStore.vodKey(vodId)
            seriesIdForProgress > 0 && !currentEpisodeId.isNullOrBlank() ->
                PlaybackProgressStore.seriesEpisodeKey(seriesIdForProgress, currentEpisodeId!!)
            else -> null
        }
        val storedResumeMs = progressKey?.let { PlaybackProgressStore.getMs(this, it) } ?: 0L
        // The larger of the stored point and the intent start wins. Example: stored 120000 ms and
        // intent 0 give 120000, which is at least 5000 with a key present, so the player starts at
        // 0, paused, and the dialog later offers 120000. A stored 3000 ms shows no dialog and
        // starts playback at 3000 directly.
        val resumeMs = maxOf(storedResumeMs, startIntent)
        waitForResumeDialog = progressKey != null && resumeMs >= PlaybackProgressStore.MIN_RESUME_MS
        resumeDialogScheduled = waitForResumeDialog
        pendingResumeMs = if (waitForResumeDialog) resumeMs else 0L
        // Keeps onResume from starting playback before the user answers the dialog.
        suppressResumePlay = waitForResumeDialog
        initializePlayer(
            url = url,
            startPositionMs = if (waitForResumeDialog) 0L else resumeMs.coerceAtLeast(0L),
            pauseUntilResumeChoice = waitForResumeDialog
        )
    }

    /**
     * Position of currentEpisodeId in seriesEpisodeRefs, or -1 when no id is set or the id is not
     * in the list.
     */
    private fun indexOfCurrentEpisode(): Int {
        val id = currentEpisodeId ?: return -1
        return seriesEpisodeRefs.indexOfFirst { it.id == id }
    }

    /**
     * Loads exactly one media item: the current series episode when it is found and a series id is
     * set, otherwise the intent URL. Because only one item is ever queued, the returned start
     * index is always 0.
     */
    private fun setMediaQueue(player: ExoPlayer, fallbackUrl: String): Int {
        val episodes = seriesEpisodeRefs
        val startIndex = indexOfCurrentEpisode()
        val startEpisode = episodes.getOrNull(startIndex)
        if (startEpisode != null && seriesIdForProgress > 0) {
            player.setMediaItem(
                PlayerMediaItemFactory.fromUrl(
                    "${dns}/series/$user/$pass/${startEpisode.id}.${startEpisode.ext.ifBlank { "mp4" }}",
                    startEpisode.id
                )
            )
        } else {
            player.setMediaItem(PlayerMediaItemFactory.fromUrl(fallbackUrl))
        }
        return 0
    }

    /**
     * Called from player callbacks. If the playing item's mediaId names a different episode in the
     * list, that episode becomes current: its id, title, progress key and last-episode record are
     * updated. Nothing changes when there is no player, no mediaId, no matching episode, or the
     * episode is already current.
     */
    private fun syncCurrentEpisodeFromPlayer() {
        val currentPlayer = player ?: return
        val mediaId = currentPlayer.currentMediaItem?.mediaId?.takeIf { it.isNotBlank() } ?: return
        val episode = seriesEpisodeRefs.firstOrNull { it.id == mediaId } ?: return
        if (currentEpisodeId == episode.id) return

        currentEpisodeId = episode.id
        updateContentTitleForEpisode(episode)
        progressKey = PlaybackProgressStore.seriesEpisodeKey(seriesIdForProgress, episode.id)
        PlaybackProgressStore.saveLastSeriesEpisodeId(this, seriesIdForProgress, episode.id)
    }

    /**
     * A blank episode title leaves the previous title on screen. The isInitialized check keeps
     * this from touching an unbound view.
     */
    private fun updateContentTitleForEpisode(episode: SeriesEpisodeRef) {
        if (episode.title.isNotBlank()) {
            contentTitle = normalizePlayerContentTitle(episode.title)
            if (::tvPausedContentTitle.isInitialized) {
                tvPausedContentTitle.text = contentTitle
            }
        }
    }

    /**
     * Padroniza o título de episódios de séries para o overlay do player.
     * Exemplo: "Rei e General - Temporada 01 Episodio 01 - 1080p FHDTV" → "Rei e General - Temporada 01 Ep 01".
     *
     * Filmes e títulos sem padrão de temporada/episódio são mantidos intactos.
     */
    private fun normalizePlayerContentTitle(rawTitle: String): String {
        // Runs of whitespace collapse to one space before matching.
        val title = rawTitle.trim().replace(Regex("\\s+"), " ")
        if (title.isBlank()) return ""

        // Needs a dash before "Temporada N Ep…", matched case-insensitively. Group 1 lazily takes
        // the text up to the dash that precedes Temporada. Group 2 keeps "Temporada N" plus Ep,
        // Ep., Episodio or Episódio and its number, dropping anything after. Titles that don't
        // match come back collapsed but otherwise unchanged.
        val match = Regex(
            "^(.*?)\\s*-\\s*(Temporada\\s+\\d+\\s+Ep(?:\\.|is[oó]dio)?\\s*\\d+).*$",
            RegexOption.IGNORE_CASE
        ).find(title) ?: return title

        val seriesName = match.groupValues[1].trim()
        // Example: "Show - temporada 2 Ep. 5 extra" gives group 2 "temporada 2 Ep. 5", which is
        // rewritten to "temporada 2 Ep 5", so the result is "Show - temporada 2 Ep 5" with the
        // original case kept.
        val seasonEpisode = match.groupValues[2]
            .replace(Regex("Ep(?:\\.|is[oó]dio)?", RegexOption.IGNORE_CASE), "Ep")
            .replace(Regex("\\s+"), " ")
            .trim()

        // A blank series name is filtered out, so "- Temporada 1 Ep 1" yields just "Temporada 1 Ep
        // 1".
        return listOf(seriesName, seasonEpisode)
            .filter { it.isNotBlank() }
            .joinToString(" - ")
    }

    /**
     * Marks the current episode watched and then clears its resume point, so a finished episode
     * does not keep a stored position.
     */
    internal fun markCurrentEpisodeWatched() {
        val epId = currentEpisodeId ?: return
        if (epId.isBlank() || seriesIdForProgress <= 0) return
        val key = PlaybackProgressStore.seriesEpisodeKey(seriesIdForProgress, epId)
        PlaybackProgressStore.markWatched(this, key)
        PlaybackProgressStore.clear(this, key)
    }

    /**
     * Requires a series id and an entry right after the current one in seriesEpisodeRefs.
     */
    private fun hasNextSeriesEpisode(): Boolean {
        if (seriesIdForProgress <= 0) return false
        return seriesEpisodeRefs.getOrNull(indexOfCurrentEpisode() + 1) != null
    }

    /**
     * Entry point for the Next buttons and the media Next key. It saves the position of the
     * episode being left before switching, then refreshes the ExoPlayer next button and shows the
     * controls.
     */
    private fun playNextSeriesEpisodeFromControls() {
        if (!hasNextSeriesEpisode()) return
        saveCurrentProgress()
        playNextSeriesEpisodeAfterClosingCurrent()
        configureSeriesNextButton()
        showPlayerControlsWithTitle()
    }

    /**
     * Switches to the following episode, whether called from the controls or when playback ends.
     * The ExoPlayer is stopped and cleared first. Then the id, title and progress key move to the
     * new episode before its media starts, so callbacks from the new item already see the new id.
     */
    internal fun playNextSeriesEpisodeAfterClosingCurrent() {
        if (advancingSeriesEpisode || seriesEpisodeRefs.isEmpty() || seriesIdForProgress <= 0) return
        val nextEp = seriesEpisodeRefs.getOrNull(indexOfCurrentEpisode() + 1) ?: return
        advancingSeriesEpisode = true
        val nextUrl = "$dns/series/$user/$pass/${nextEp.id}.${nextEp.ext.ifBlank { "mp4" }}"

        player?.apply {
            playWhenReady = false
            pause()
            stop()
            clearMediaItems()
        }

        currentEpisodeId = nextEp.id
        updateContentTitleForEpisode(nextEp)
        progressKey = PlaybackProgressStore.seriesEpisodeKey(seriesIdForProgress, nextEp.id)
        PlaybackProgressStore.saveLastSeriesEpisodeId(this, seriesIdForProgress, nextEp.id)

        // In system mode only systemPlayer receives the new URL, and the fatal-error latch is
        // reset for the new item.
        if (PlaybackEnginePreference.isSystem(this)) {
            systemFatalErrorShown = false
            systemPlayer?.play(nextUrl, playWhenReady = true)
            showSystemControls(false)
        } else {
            val currentPlayer = player ?: return
            currentPlayer.setMediaItem(PlayerMediaItemFactory.fromUrl(nextUrl, nextEp.id))
            currentPlayer.prepare()
            currentPlayer.playWhenReady = true
            currentPlayer.play()
        }
        advancingSeriesEpisode = false
    }

    /**
     * Builds the engine chosen by PlaybackEnginePreference. The system branch returns early; the
     * ExoPlayer branch releases any system player and swaps which surface is visible.
     */
    private fun initializePlayer(url: String, startPositionMs: Long, pauseUntilResumeChoice: Boolean) {
        Log.d(TAG, "motor=${PlaybackEnginePreference.getModeLabel(this)}")
        if (PlaybackEnginePreference.isSystem(this)) {
            initializeSystemPlayer(url, startPositionMs, pauseUntilResumeChoice)
            return
        }
        systemPlayer?.release()
        systemPlayer = null
        systemSurface.visibility = View.GONE
        playerView.visibility = View.VISIBLE
        // Streaming goes through the app's shared streaming OkHttpClient.
        val dataSourceFactory = OkHttpDataSource.Factory(
            UnitVApp.instance.networkManager.streamingOkHttpClient
        )
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(dataSourceFactory)
        val playerBuilder = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
        val legacyLowEndDevice = isLegacyLowEndPlaybackDevice()

        // Old set-top boxes get video capped at 960×540 and smaller buffers: at least 15 s, at
        // most 90 s, playback starting after 3 s, or after 6 s following a rebuffer. Other devices
        // buffer 25 to 180 s with 3 s and 8 s.
        if (legacyLowEndDevice) {
            val trackSelector = DefaultTrackSelector(this)
            trackSelector.setParameters(
                trackSelector.buildUponParameters()
                    .setMaxVideoSize(960, 540)
                    .build()
            )
            playerBuilder
                .setTrackSelector(trackSelector)
                .setRenderersFactory(createRenderersFactory())
                .setLoadControl(
                    DefaultLoadControl.Builder()
                        .setBufferDurationsMs(15 * 1000, 90 * 1000, 3 * 1000, 6 * 1000)
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build()
                )
        } else {
            playerBuilder.setRenderersFactory(createRenderersFactory())
                .setLoadControl(
                    DefaultLoadControl.Builder()
                        .setBufferDurationsMs(25 * 1000, 180 * 1000, 3 * 1000, 8 * 1000)
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build()
                )
        }
        val exoPlayer = playerBuilder
            .build()

        playerView.player = exoPlayer
        // The order is load, then seek, then playWhenReady. With a pending dialog the player
        // prepares at 0 and stays paused, but it still reaches STATE_READY, which is what shows
        // the dialog.
        val startMediaItemIndex = setMediaQueue(exoPlayer, url)
        exoPlayer.prepare()
        if (!pauseUntilResumeChoice && startPositionMs > 0L) {
            exoPlayer.seekTo(startMediaItemIndex, startPositionMs)
        }
        exoPlayer.playWhenReady = !pauseUntilResumeChoice

        exoPlayer.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // An automatic transition means the previous item played through. It is marked
                // before syncCurrentEpisodeFromPlayer moves currentEpisodeId to the new item; the
                // reverse order would mark the new episode instead.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                    markCurrentEpisodeWatched()
                }
                syncCurrentEpisodeFromPlayer()
                configureSeriesNextButton()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                syncCurrentEpisodeFromPlayer()
                configureSeriesNextButton()
                // The spinner shows only while buffering; every state change also re-syncs the
                // episode and the next button.
                loading.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                if (playbackState == Player.STATE_READY) retriedPlayerError = false
                // At the end the episode is marked watched, the position is saved, and the next
                // episode starts if one exists.
                if (playbackState == Player.STATE_ENDED) {
                    markCurrentEpisodeWatched()
                    saveCurrentProgress()
                    playNextSeriesEpisodeAfterClosingCurrent()
                }
                // Shown at the first READY only; both flags plus a resume point of at least 5000
                // ms are required.
                if (playbackState == Player.STATE_READY && resumeDialogScheduled && waitForResumeDialog && pendingResumeMs >= PlaybackProgressStore.MIN_RESUME_MS) {
                    resumeDialogScheduled = false
                    val resumeTo = pendingResumeMs
                    // The key is captured now, so answering "from start" clears the entry for the
                    // item the offer was about, even if progressKey changes before the answer.
                    val capturedKey = progressKey
                    showResumePlaybackDialog(
                        positionMs = resumeTo,
                        onContinue = {
                            suppressResumePlay = false
                            exoPlayer.seekTo(resumeTo)
                            exoPlayer.playWhenReady = true
                            exoPlayer.play()
                        },
                        onFromStart = {
                            suppressResumePlay = false
                            capturedKey?.let { PlaybackProgressStore.clear(this@PlayerActivity, it) }
                            exoPlayer.seekTo(0L)
                            exoPlayer.playWhenReady = true
                            exoPlayer.play()
                        }
                    )
                    // Cleared once the dialog is up so remote keys get custom handling again;
                    // suppressResumePlay stays set until a button is chosen.
                    waitForResumeDialog = false
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Only connection failure, bad HTTP status and connection timeout trigger a retry;
                // other errors get no handling here.
                if (
                    error.errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED &&
                    error.errorCode != PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS &&
                    error.errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                ) {
                    return
                }

                // Retries in place once: prepare again, seek to the position reached before the
                // failure, and play. A second error before READY (a 404, say) stays on the player.
                if (retriedPlayerError) return
                retriedPlayerError = true
                val retryPositionMs = exoPlayer.currentPosition
                exoPlayer.prepare()
                exoPlayer.seekTo(retryPositionMs)
                exoPlayer.play()
            }
        })

        // Stored last, after the listener is attached.
        player = exoPlayer
    }

    /**
     * Decoder fallback lets the player try another decoder when the preferred one fails to
     * initialize.
     */
    private fun createRenderersFactory(): DefaultRenderersFactory {
        return DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true)
    }

    /**
     * Walks the view tree recursively. ImageButton and Button both need a check, because neither
     * extends the other.
     */
    private fun applyPlayerControlFocus(root: View) {
        if (root is ImageButton || root is Button) {
            root.foreground = AppCompatResources.getDrawable(this, R.drawable.bg_player_control_focus)
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                applyPlayerControlFocus(root.getChildAt(i))
            }
        }
    }

    /**
     * Wires the system overlay once at startup. It starts hidden; previous and settings are always
     * shown, and updateSystemControlsProgress later enables them.
     */
    private fun configureSystemControls() {
        systemControlsOverlay.visibility = View.GONE
        systemLoading.visibility = View.GONE
        systemPrevious.visibility = View.VISIBLE
        systemSettings.visibility = View.VISIBLE
        systemSettings.setOnClickListener { showSystemSettings() }
        systemPrevious.setOnClickListener {
            playPreviousSystemItem()
            showSystemControls(systemPrevious)
        }
        // Each D-pad press on the seek bar moves it by 1/20 of the duration; a 40 min video steps
        // 2 min per press.
        systemSeekBar.setKeyCountIncrement(SYSTEM_SEEK_BAR_STEPS.toInt())
        systemSeekBar.addListener(object : TimeBar.OnScrubListener {
            // While scrubbing, auto-hide is cancelled and progress refreshes stop, so only
            // onScrubMove writes the position label.
            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                userSeekingSystem = true
                uiHandler.removeCallbacks(hideSystemControlsRunnable)
            }

            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                systemPosition.text = formatPlaybackTime(position)
            }

            // A cancelled scrub seeks nowhere. Either way the flag clears, the bar snaps to the
            // real position and auto-hide is re-armed.
            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                if (!canceled) {
                    seekPlaybackTo(position)
                }
                userSeekingSystem = false
                updateSystemControlsProgress()
                scheduleSystemControlsAutoHide()
            }
        })
        // Rewind moves 5 s back and forward moves 15 s ahead, clamped inside seekPlaybackTo.
        systemRewind.setOnClickListener {
            seekPlaybackTo(currentPlaybackPosition() - 5_000L)
            showSystemControls(systemRewind)
        }
        systemForward.setOnClickListener {
            seekPlaybackTo(currentPlaybackPosition() + 15_000L)
            showSystemControls(systemForward)
        }
        systemPlayPause.setOnClickListener { togglePlaybackFromRemote() }
        systemNext.setOnClickListener {
            playNextSeriesEpisodeFromControls()
            showSystemControls(systemNext)
        }
    }

    /**
     * Passing true focuses the play/pause button; false shows the overlay without moving focus.
     */
    internal fun showSystemControls(focusControls: Boolean) {
        showSystemControls(if (focusControls) systemPlayPause else null)
    }

    /**
     * Shows the title and overlay, refreshes them at once and restarts the one-second loop.
     * Removing the runnable first keeps a single loop however often this is called. Focus moves
     * only to a visible, enabled target.
     */
    private fun showSystemControls(focusTarget: View?) {
        tvPausedContentTitle.text = contentTitle.ifBlank { "Conteúdo" }
        tvPausedContentTitle.visibility = View.VISIBLE
        systemControlsOverlay.visibility = View.VISIBLE
        systemControlsVisible = true
        configureSystemNextButton()
        updateSystemControlsProgress()
        uiHandler.removeCallbacks(systemProgressRunnable)
        uiHandler.post(systemProgressRunnable)
        if (focusTarget != null && focusTarget.visibility == View.VISIBLE && focusTarget.isEnabled) {
            focusTarget.requestFocus()
        }
        scheduleSystemControlsAutoHide()
    }

    /**
     * Runs when the auto-hide delay expires. The overlay stays up while paused, while scrubbing,
     * or when the ExoPlayer engine is active.
     */
    private fun hideSystemControlsIfAllowed() {
        if (!PlaybackEnginePreference.isSystem(this) || userSeekingSystem) return
        if (systemPlayer?.isPlaying() == true) {
            hideSystemControls()
        }
    }

    /**
     * Also stops the refresh loop and the pending auto-hide. Focus goes back to the surface, so
     * the next key press arrives with focus outside the overlay.
     */
    private fun hideSystemControls() {
        tvPausedContentTitle.visibility = View.GONE
        systemControlsOverlay.visibility = View.GONE
        systemControlsVisible = false
        uiHandler.removeCallbacks(hideSystemControlsRunnable)
        uiHandler.removeCallbacks(systemProgressRunnable)
        systemSurface.requestFocus()
    }

    /**
     * The ExoPlayer spinner is always hidden here, and showing the system spinner also brings up
     * the overlay.
     */
    internal fun setSystemLoadingVisible(visible: Boolean) {
        loading.visibility = View.GONE
        systemLoading.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) showSystemControls(false)
    }

    /**
     * Re-arms the 5 s hide timer from now. Nothing is scheduled while paused or scrubbing, so the
     * overlay then stays until the user hides it.
     */
    internal fun scheduleSystemControlsAutoHide() {
        uiHandler.removeCallbacks(hideSystemControlsRunnable)
        if (systemPlayer?.isPlaying() == true && !userSeekingSystem) {
            uiHandler.postDelayed(hideSystemControlsRunnable, SYSTEM_CONTROLS_HIDE_DELAY_MS)
        }
    }

    /**
     * Refreshes the labels, the seek bar and the button states. A duration of 0 or less, such as
     * an unknown one, shows "--:--" and disables seeking, rewind, forward and previous. The bar
     * position is capped at the duration, so it then sits at 0.
     */
    internal fun updateSystemControlsProgress() {
        if (!PlaybackEnginePreference.isSystem(this) || userSeekingSystem) return
        val position = currentPlaybackPosition().coerceAtLeast(0L)
        val duration = currentPlaybackDuration().coerceAtLeast(0L)
        systemPosition.text = formatPlaybackTime(position)
        systemDuration.text = if (duration > 0L) formatPlaybackTime(duration) else "--:--"
        systemSeekBar.isEnabled = duration > 0L
        systemRewind.isEnabled = duration > 0L
        systemForward.isEnabled = duration > 0L
        systemRewind.alpha = if (duration > 0L) 1f else 0.45f
        systemForward.alpha = if (duration > 0L) 1f else 0.45f
        val playing = systemPlayer?.isPlaying() == true
        systemPlayPause.setImageResource(
            if (playing) androidx.media3.ui.R.drawable.exo_ic_pause_circle_filled
            else androidx.media3.ui.R.drawable.exo_ic_play_circle_filled
        )
        systemPlayPause.contentDescription = if (playing) "Pausar" else "Reproduzir"
        systemPrevious.isEnabled = duration > 0L
        systemPrevious.alpha = if (duration > 0L) 1f else 0.38f
        // Settings need a prepared player, because they read the speed and the audio tracks.
        systemSettings.isEnabled = systemPlayer?.isPrepared() == true
        systemSeekBar.setDuration(duration)
        systemSeekBar.setPosition(position.coerceAtMost(duration))
    }

    /**
     * The button stays visible for layout and focus order, but is dimmed and unfocusable when
     * there is no next episode.
     */
    private fun configureSystemNextButton() {
        val enabled = hasNextSeriesEpisode()
        systemNext.visibility = View.VISIBLE
        systemNext.isEnabled = enabled
        systemNext.isFocusable = enabled
        systemNext.alpha = if (enabled) 1f else 0.38f
    }

    /**
     * True when the focused view is the overlay or lies anywhere inside it, found by walking up
     * the parent chain.
     */
    private fun isFocusInsideSystemControls(): Boolean {
        val focused = currentFocus ?: return false
        if (focused === systemControlsOverlay) return true
        var parent = focused.parent
        while (parent is View) {
            if (parent === systemControlsOverlay) return true
            parent = parent.parent
        }
        return false
    }

    /**
     * Within the first 3000 ms the previous episode in the list opens; later, or on the first
     * episode, the current item restarts from 0. Example: at 2500 ms on the fourth episode the
     * third starts; at 40000 ms the fourth restarts.
     */
    private fun playPreviousSystemItem() {
        val previousEpisode = if (currentPlaybackPosition() <= 3_000L) {
            seriesEpisodeRefs.getOrNull(indexOfCurrentEpisode() - 1)
        } else {
            null
        }
        if (previousEpisode == null) {
            seekPlaybackTo(0L)
            return
        }
        // The episode being left has its progress saved before progressKey moves.
        saveCurrentProgress()
        currentEpisodeId = previousEpisode.id
        updateContentTitleForEpisode(previousEpisode)
        progressKey = PlaybackProgressStore.seriesEpisodeKey(seriesIdForProgress, previousEpisode.id)
        PlaybackProgressStore.saveLastSeriesEpisodeId(this, seriesIdForProgress, previousEpisode.id)
        val url = "$dns/series/$user/$pass/${previousEpisode.id}.${previousEpisode.ext.ifBlank { "mp4" }}"
        // Starts paused if the user had paused.
        systemPlayer?.play(url, playWhenReady = !suppressResumePlay)
    }

    /**
     * Auto-hide is cancelled while the menu is open and re-armed when any of its dialogs closes.
     * Item 0 opens the speed list, item 1 the audio tracks.
     */
    private fun showSystemSettings() {
        val sp = systemPlayer ?: return
        uiHandler.removeCallbacks(hideSystemControlsRunnable)
        AlertDialog.Builder(this)
            .setTitle("Configurações de reprodução")
            .setItems(arrayOf("Velocidade de reprodução", "Faixa de áudio")) { _, which ->
                if (which == 0) {
                    val speeds = floatArrayOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
                    val labels = speeds.map { if (it == 1f) "Normal" else "${it}×" }.toTypedArray()
                    // If the current speed is not in the list, the index is -1 and no entry is
                    // checked. Labels read "Normal" for 1 and, for example, "0.25×" for the
                    // others.
                    val selected = speeds.indexOfFirst { it == sp.playbackSpeed }
                    AlertDialog.Builder(this)
                        .setTitle("Velocidade de reprodução")
                        .setSingleChoiceItems(labels, selected) { dialog, idx ->
                            if (!sp.setPlaybackSpeed(speeds[idx])) {
                                Toast.makeText(this, "Velocidade indisponível neste dispositivo", Toast.LENGTH_SHORT).show()
                            }
                            dialog.dismiss()
                        }
                        .setOnDismissListener { scheduleSystemControlsAutoHide() }
                        .show()
                } else {
                    // Each track is a pair: the first value identifies it to the player and is
                    // compared with the selected track, and the second is shown as its label.
                    val tracks = sp.audioTracks()
                    val labels = tracks.map { it.second }.toTypedArray()
                    val selected = tracks.indexOfFirst { it.first == sp.selectedAudioTrack() }
                    AlertDialog.Builder(this)
                        .setTitle("Faixa de áudio")
                        .setSingleChoiceItems(labels, selected) { dialog, idx ->
                            if (!sp.selectAudioTrack(tracks[idx].first)) {
                                Toast.makeText(this, "Não foi possível trocar o áudio", Toast.LENGTH_SHORT).show()
                            }
                            dialog.dismiss()
                        }
                        .setNegativeButton("Voltar", null)
                        .setOnDismissListener { scheduleSystemControlsAutoHide() }
                        .show()
                }
            }
            .setNegativeButton("Voltar") { _, _ -> scheduleSystemControlsAutoHide() }
            .setOnCancelListener { scheduleSystemControlsAutoHide() }
            .show()
    }

    /**
     * Example: 3725000 ms is 3725 s, giving "1:02:05"; 65000 ms gives "01:05". Negative input is
     * clamped to 0, giving "00:00".
     */
    private fun formatPlaybackTime(positionMs: Long): String {
        val totalSeconds = (positionMs / 1000L).coerceAtLeast(0L)
        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Raises the session number first so callbacks from any earlier system player are ignored,
     * then releases the ExoPlayer and swaps the visible surface.
     */
    private fun initializeSystemPlayer(url: String, startPositionMs: Long, pauseUntilResumeChoice: Boolean) {
        val sessionId = ++systemPlaybackSession
        systemFatalErrorShown = false

        player?.release()
        player = null
        playerView.player = null
        loading.visibility = View.GONE
        playerView.visibility = View.GONE
        systemSurface.visibility = View.VISIBLE

        systemPlayer = NativeSystemPlayer(this, systemSurface, TAG, PlayerActivityInitializeSystemPlayerListener(sessionId, this))
        // A resolved series episode takes priority over the intent URL, as in setMediaQueue.
        val currentVodEpisode = seriesEpisodeRefs.getOrNull(indexOfCurrentEpisode())?.takeIf { seriesIdForProgress > 0 }
        val systemUrl = currentVodEpisode?.let {
            "$dns/series/$user/$pass/${it.id}.${it.ext.ifBlank { "mp4" }}"
        } ?: url
        // A pending resume dialog means starting paused at position 0.
        systemPlayer?.play(systemUrl, startPositionMs, playWhenReady = !pauseUntilResumeChoice)
        showSystemControls(false)
    }

    /**
     * Reacts to a system player error only after a 900 ms wait. If by then the player is playing
     * or has moved more than 250 ms past the failure point, the error is logged as non-fatal and
     * the UI restored. Example: failed at 10000 ms and at 10400 ms later, non-fatal; still at
     * 10100 ms and not playing, fatal. A fatal error only shows the controls with play/pause
     * focused.
     */
    internal fun handleSystemVodError(sessionId: Int, message: String) {
        val failedPosition = currentPlaybackPosition()
        val wasPlaying = systemPlayer?.isPlaying() == true
        Log.w(
            TAG,
            "System Player VOD onError sessão=$sessionId posição=$failedPosition tocando=$wasPlaying detalhe=$message"
        )
        uiHandler.postDelayed({
            // Skips checks from an older session, a second fatal report, and an activity that is
            // finishing or destroyed.
            if (
                sessionId != systemPlaybackSession ||
                systemFatalErrorShown ||
                isFinishing ||
                isDestroyed
            ) {
                return@postDelayed
            }

            val positionAdvanced = currentPlaybackPosition() > failedPosition + 250L
            val playingAfterError = systemPlayer?.isPlaying() == true
            if (playingAfterError || positionAdvanced) {
                Log.w(
                    TAG,
                    "System Player VOD erro tratado como não fatal sessão=$sessionId tocando=$playingAfterError avançou=$positionAdvanced"
                )
                setSystemLoadingVisible(false)
                updateSystemControlsProgress()
                scheduleSystemControlsAutoHide()
                return@postDelayed
            }

            systemFatalErrorShown = true
            setSystemLoadingVisible(false)
            showSystemControls(true)
        }, SYSTEM_ERROR_CONFIRM_DELAY_MS)
    }

    /**
     * Whichever engine exists answers, ExoPlayer first; with neither, 0.
     */
    private fun currentPlaybackPosition(): Long {
        player?.let { return it.currentPosition }
        systemPlayer?.let { return it.getCurrentPosition() }
        return 0L
    }

    /**
     * ExoPlayer reports an unknown duration as a negative constant; callers here test for a value
     * above 0.
     */
    private fun currentPlaybackDuration(): Long {
        player?.let { return it.duration }
        systemPlayer?.let { return it.getDuration() }
        return 0L
    }

    /**
     * Acts on both fields; only one is set at a time.
     */
    private fun pausePlayback() {
        player?.pause()
        systemPlayer?.pause()
    }

    private fun playPlayback() {
        player?.play()
        systemPlayer?.play()
    }

    /**
     * Used by onDestroy. Detaching the view first keeps the PlayerView from holding a released
     * player; the isInitialized check covers an onCreate that returned early.
     */
    private fun stopAndReleasePlayback() {
        if (::playerView.isInitialized) playerView.player = null
        player?.release()
        player = null
        systemPlayer?.release()
        systemPlayer = null
    }

    /**
     * Like stopAndReleasePlayback, but stops output before releasing; used when finishing after
     * Home or screen-off.
     */
    private fun stopPlaybackForFinish() {
        player?.playWhenReady = false
        player?.pause()
        systemPlayer?.pause()
        if (::playerView.isInitialized) playerView.player = null
        player?.release()
        player = null
        systemPlayer?.release()
        systemPlayer = null
    }

    /**
     * Clamps the target to 0 and, when the duration is known, to the duration. Example: duration
     * 60000 and target 73000 give 60000; target -3000 gives 0.
     */
    private fun seekPlaybackTo(positionMs: Long) {
        val duration = currentPlaybackDuration()
        val target = positionMs.coerceAtLeast(0L).let {
            if (duration > 0L) it.coerceAtMost(duration) else it
        }
        player?.seekTo(target)
        systemPlayer?.seekTo(target)
    }

    /**
     * Also shows the controls and moves focus to play/pause. The ExoPlayer counts as playing when
     * playWhenReady is set even while buffering, so a press during buffering pauses it. Pausing
     * sets suppressResumePlay so onResume will not restart it.
     */
    private fun togglePlaybackFromRemote() {
        showPlayerControlsWithTitle()
        val currentPlayer = player
        val systemCurrentPlayer = systemPlayer
        if (currentPlayer != null) {
            if (currentPlayer.isPlaying || currentPlayer.playWhenReady) {
                currentPlayer.playWhenReady = false
                currentPlayer.pause()
                suppressResumePlay = true
            } else {
                suppressResumePlay = false
                currentPlayer.playWhenReady = true
                currentPlayer.play()
            }
        } else if (systemCurrentPlayer != null) {
            if (systemCurrentPlayer.isPlaying()) {
                systemCurrentPlayer.pause()
                suppressResumePlay = true
            } else {
                suppressResumePlay = false
                systemCurrentPlayer.play()
            }
        }
        focusPlayerPauseButton()
    }

    /**
     * True only on Android 7.1 or older combined with a chipset name from the list. The search
     * runs over manufacturer, model, hardware and board, joined and lowercased.
     */
    private fun isLegacyLowEndPlaybackDevice(): Boolean {
        val hardware = "${Build.MANUFACTURER} ${Build.MODEL} ${Build.HARDWARE} ${Build.BOARD}".lowercase(Locale.US)
        val isOldAndroid = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
        val isKnownStbChipset =
            hardware.contains("allwinner") ||
                hardware.contains("sun8i") ||
                hardware.contains("h3") ||
                hardware.contains("rockchip") ||
                hardware.contains("rk312") ||
                hardware.contains("rk322") ||
                hardware.contains("rk328") ||
                hardware.contains("rk336") ||
                hardware.contains("rk33")

        return isOldAndroid && isKnownStbChipset
    }

    /**
     * Cannot be cancelled, so one of the two buttons must be chosen; the positive button takes
     * focus for the remote. Example: 3725000 ms is shown as "1:02:05".
     */
    internal fun showResumePlaybackDialog(positionMs: Long, onContinue: () -> Unit, onFromStart: () -> Unit) {
        val seconds = (positionMs / 1000) % 60
        val minutes = (positionMs / 1000 / 60) % 60
        val hours = positionMs / 1000 / 3600
        val timeText = if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("Continuar de onde parou?")
            .setMessage("Há uma reprodução salva aos $timeText.\nDeseja continuar de onde parou?")
            .setPositiveButton("SIM") { _, _ -> onContinue() }
            .setNegativeButton("NÃO") { _, _ -> onFromStart() }
            .setCancelable(false)
            .create()

        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    /**
     * Saves position and duration under the current key and records the current episode as last
     * watched; does nothing without a key.
     */
    internal fun saveCurrentProgress() {
        val key = progressKey ?: return
        PlaybackProgressStore.saveMs(
            this,
            key,
            currentPlaybackPosition(),
            currentPlaybackDuration()
        )
        currentEpisodeId?.takeIf { it.isNotBlank() }?.let {
            PlaybackProgressStore.saveLastSeriesEpisodeId(this, seriesIdForProgress, it)
        }
    }

    /**
     * Ties the title overlay to the ExoPlayer controller: it appears and disappears with the
     * controller, and each appearance refreshes the next button and focuses play/pause.
     */
    private fun configureControllerTitleOverlay() {
        tvPausedContentTitle.text = contentTitle.ifBlank { "Conteúdo" }
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            tvPausedContentTitle.visibility = if (visibility == View.VISIBLE) View.VISIBLE else View.GONE
            if (visibility == View.VISIBLE) {
                configureSeriesNextButton()
                focusPlayerPauseButton()
            }
        })
    }

    /**
     * Posted so the controller's exo_next view exists before it is looked up. It acts only in a
     * series context. With no next episode the button stays shown but is dimmed, unclickable and
     * unfocusable. Its click listener is replaced so it opens the next episode through
     * playNextSeriesEpisodeFromControls.
     */
    private fun configureSeriesNextButton() {
        playerView.post {
            val nextButton = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_next) ?: return@post
            if (seriesEpisodeRefs.isEmpty() || seriesIdForProgress <= 0) return@post

            val hasNextEpisode = hasNextSeriesEpisode()

            nextButton.visibility = View.VISIBLE
            nextButton.isEnabled = hasNextEpisode
            nextButton.isClickable = hasNextEpisode
            nextButton.isFocusable = hasNextEpisode
            nextButton.isFocusableInTouchMode = hasNextEpisode
            nextButton.alpha = if (hasNextEpisode) 1f else 0.38f
            nextButton.setOnClickListener { playNextSeriesEpisodeFromControls() }
        }
    }

    /**
     * Only key-down events are handled, and none while the resume dialog is pending. Anything not
     * consumed goes to super, so normal focus navigation and button clicks still work.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && !waitForResumeDialog) {
            if (PlaybackEnginePreference.isSystem(this)) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        togglePlaybackFromRemote()
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_PLAY -> {
                        suppressResumePlay = false
                        playPlayback()
                        showSystemControls(true)
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        suppressResumePlay = true
                        pausePlayback()
                        showSystemControls(true)
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_REWIND,
                    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                        val delta = if (event.keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) -5_000L else 15_000L
                        seekPlaybackTo(currentPlaybackPosition() + delta)
                        showSystemControls(focusControls = false)
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                        playPreviousSystemItem()
                        showSystemControls(true)
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_NEXT -> {
                        playNextSeriesEpisodeFromControls()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // The first left or right press only reveals the overlay; once focus is
                        // inside it, presses navigate and re-arm the hide timer.
                        if (!systemControlsVisible || !isFocusInsideSystemControls()) {
                            showSystemControls(true)
                            return true
                        }
                        scheduleSystemControlsAutoHide()
                        return super.dispatchKeyEvent(event)
                    }
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (!systemControlsVisible) {
                            showSystemControls(true)
                            return true
                        }
                        scheduleSystemControlsAutoHide()
                        return super.dispatchKeyEvent(event)
                    }
                    // With the overlay up, Center or Enter clicks a focused control; with focus
                    // outside it, they toggle playback.
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        if (!systemControlsVisible) {
                            showSystemControls(true)
                            return true
                        }
                        if (isFocusInsideSystemControls()) {
                            scheduleSystemControlsAutoHide()
                            return super.dispatchKeyEvent(event)
                        }
                        togglePlaybackFromRemote()
                        return true
                    }
                    // Back while the controls are hidden reveals them; with them shown it falls
                    // through to super.
                    KeyEvent.KEYCODE_BACK -> {
                        if (!systemControlsVisible) {
                            showSystemControls(true)
                            return true
                        }
                    }
                }
            } else {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        // The first press only reveals the controller.
                        if (!playerView.isControllerFullyVisible) {
                            showPlayerControlsWithTitle()
                            return true
                        }
                        if (isFocusInsidePlayerControls()) {
                            // Deixa o foco atual ativar o botão selecionado (Play/Pause, Avançar, etc.)
                            return super.dispatchKeyEvent(event)
                        }
                        togglePlaybackFromRemote()
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        togglePlaybackFromRemote()
                        return true
                    }
                    // With the controller visible, Back moves focus to play/pause and then
                    // continues to super.
                    KeyEvent.KEYCODE_BACK -> {
                        if (!playerView.isControllerFullyVisible) {
                            showPlayerControlsWithTitle()
                            return true
                        }
                        focusPlayerPauseButton()
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Unlike the overlay check, focus on the PlayerView itself does not count; only a descendant
     * such as a controller button does.
     */
    private fun isFocusInsidePlayerControls(): Boolean {
        val focused = currentFocus ?: return false
        if (focused === playerView) return false
        var parent = focused.parent
        while (parent is View) {
            if (parent === playerView) return true
            parent = parent.parent
        }
        return false
    }

    /**
     * In system mode this hands off to the overlay with play/pause focused.
     */
    private fun showPlayerControlsWithTitle() {
        tvPausedContentTitle.text = contentTitle.ifBlank { "Conteúdo" }
        tvPausedContentTitle.visibility = View.VISIBLE
        if (PlaybackEnginePreference.isSystem(this)) {
            showSystemControls(true)
            return
        }
        playerView.showController()
        configureSeriesNextButton()
        focusPlayerPauseButton()
    }

    /**
     * In system mode, play/pause gets focus if the overlay is up, otherwise the surface does. In
     * ExoPlayer mode the work is posted so the controller layout exists, then the first visible of
     * exo_play_pause, exo_pause and exo_play is focused, falling back to the PlayerView.
     */
    private fun focusPlayerPauseButton() {
        if (PlaybackEnginePreference.isSystem(this)) {
            if (systemControlsVisible) {
                systemPlayPause.requestFocus()
            } else {
                systemSurface.requestFocus()
            }
            return
        }
        playerView.post {
            val ids = intArrayOf(
                androidx.media3.ui.R.id.exo_play_pause,
                androidx.media3.ui.R.id.exo_pause,
                androidx.media3.ui.R.id.exo_play
            )
            for (id in ids) {
                val btn = playerView.findViewById<View>(id) ?: continue
                if (btn.visibility != View.VISIBLE) continue
                btn.isFocusable = true
                btn.isFocusableInTouchMode = true
                btn.requestFocus()
                return@post
            }
            playerView.requestFocus()
        }
    }

    override fun onStop() {
        saveCurrentProgress()
        // Leaving through Home, flagged by onUserLeaveHint, finishes the activity when it stops.
        // This is skipped if it is already finishing or only being recreated for a configuration
        // change.
        if (!isFinishing && !isChangingConfigurations && pendingHomeReturnToDetails) {
            finishAfterHomeStandby()
        }
        super.onStop()
    }

    override fun onDestroy() {
        saveCurrentProgress()
        // Pending handler messages go first, including the delayed error check and the progress
        // loop, so none of them runs against released players.
        uiHandler.removeCallbacksAndMessages(null)
        stopAndReleasePlayback()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        pausePlayback()
        // Every pause stops playback and saves, and suppressResumePlay is always set here, so
        // coming back through onResume leaves playback paused.
        suppressResumePlay = true
        saveCurrentProgress()
        // When the screen is off or turning off, the activity finishes and its task moves to the
        // back. The Home flag is cleared first so onStop does not act on it.
        if (!isScreenOffOrTurningOff()) return
        pendingHomeReturnToDetails = false
        finishAfterHomeStandby()
        moveTaskToBack(true)
    }

    override fun onResume() {
        super.onResume()
        // Checks OpeningSession.requirePrepared again and stops if it reports false. A return here
        // cancels a pending Home finish, and playback restarts only if nothing has set
        // suppressResumePlay.
        if (!OpeningSession.requirePrepared(this)) return
        pendingHomeReturnToDetails = false
        if (!suppressResumePlay) {
            playPlayback()
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Marks a departure through Home, which onStop acts on.
        pendingHomeReturnToDetails = true
    }

    /**
     * Runs once: it blocks any resume, saves progress, pauses and releases both engines, then
     * finishes.
     */
    private fun finishAfterHomeStandby() {
        if (finishingAfterHomeStandby) return
        finishingAfterHomeStandby = true
        suppressResumePlay = true
        saveCurrentProgress()
        stopPlaybackForFinish()
        finish()
    }

    /**
     * Uses PowerManager.isInteractive; if the service is missing, the screen counts as on.
     */
    private fun isScreenOffOrTurningOff(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return !pm.isInteractive
    }

}
