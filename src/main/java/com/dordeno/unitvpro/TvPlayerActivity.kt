/*
 * Live TV screen: the category list, the channel list of the chosen category and a player with
 * the channel's now/next. "★ Favoritos" (id "-1") lists the favourite channels and "Todos" (id
 * "0") every channel. Adult categories, and their channels, open only after the four-digit
 * parental PIN. The stream is {dns}/live/{user}/{pass}/{stream_id} with the LIVE_STREAM_FORMAT
 * extension, played by ExoPlayer or by the System Player as PlaybackEnginePreference says.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Holds the screen's state: selectedCategoryId chooses the channel list, playingChannel drives the
 * EPG lines and the adapter's highlight, and after playChannel only one of player and systemPlayer
 * is non-null, since each branch releases the other.
 */
class TvPlayerActivity : TvDisplayActivity() {

    companion object {
        private const val TAG = "TvPlayerActivity"
        private const val FAVORITES_ID = "-1"
        /**
         * Also the starting value of selectedCategoryId until loadData picks the initial category.
         */
        private const val ALL_ID = "0"

        /** One dot per typed digit; the digits themselves stay in the hidden input. */
        fun syncPinBoxes(pins: List<EditText>, value: String) {
            // Example: value "12" with four boxes shows dots in the first two and clears the last
            // two.
            pins.forEachIndexed { index, box -> box.setText(if (index < value.length) "•" else "") }
        }

        /** The LIVE_STREAM_FORMAT setting, read as SettingsActivity does: anything but ".m3u8" is ".ts". */
        fun liveStreamFormat(context: Context): String =
            if (context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
                    .getString("LIVE_STREAM_FORMAT", ".ts") == ".m3u8"
            ) ".m3u8" else ".ts"

        /** A live category's channels; "★ Favoritos" (which the snapshot builder leaves empty) holds the favourite ones. */
        fun channelsFor(context: Context, categoryId: String): List<LiveStream> =
            if (categoryId == FAVORITES_ID) {
                // The set makes each membership test cheap; the result keeps
                // DataHolder.liveStreams order, not the order favourites were added.
                val favorites = FavoriteManager.getFavoriteIds(context).toHashSet()
                DataHolder.liveStreams.filter { it.streamId in favorites }
            } else {
                // Every other id, "0" included, is left to the snapshot builder.
                LiveStartupSnapshotBuilder.channelsForCategory(categoryId, DataHolder.liveStreams)
            }

        /**
         * A category with a null name is tested as an empty name.
         */
        fun adultCategoryIds(categories: List<Category>): Set<String> = categories
            .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName.orEmpty()) }
            .map { it.categoryId }
            .toSet()

        /** What both live screens keep of a channel that starts: the bridge's channel, and history unless it is adult. */
        fun rememberPlayed(context: Context, channel: LiveStream, categoryId: String, format: String, adultCategoryIds: Set<String>) {
            // The bridge is updated for every channel, adult ones included; only the history entry
            // is skipped for them.
            LivePlayerBridge.streamId = channel.streamId
            LivePlayerBridge.categoryId = categoryId
            LivePlayerBridge.streamFormat = format
            // The test uses the channel's own category, not the categoryId argument, so an adult
            // channel played from "0" or "-1" still stays out of history.
            if (channel.categoryId !in adultCategoryIds) {
                HistoryManager.addToHistory(
                    context,
                    HistoryItem(channel.streamId, channel.name.orEmpty(), channel.streamIcon, ContentType.LIVE, categoryId = channel.categoryId)
                )
            }
        }

        /** The now and next lines both live screens show for an EPG result. */
        fun epgLines(result: EpgResult, timeFormat: SimpleDateFormat): Pair<String, String> {
            fun describe(item: EpgListing) =
                "${GlobalEpgRepository.formatTimeRange(item, timeFormat)}  ${GlobalEpgRepository.decodeEpgText(item.title, "")}"
            // With no current programme the first line falls back to a fixed text; with no next
            // one the second line is empty.
            return (result.current?.let { "Agora: ${describe(it)}" } ?: "Sem informação de programação") to
                result.next?.let { "A seguir: ${describe(it)}" }.orEmpty()
        }
    }

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var playerView: PlayerView
    private lateinit var systemSurface: SurfaceView
    private lateinit var tvChannelName: TextView
    private lateinit var tvEpgNow: TextView
    private lateinit var tvEpgNext: TextView
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var channelAdapter: ChannelAdapter

    /**
     * Read from XTREAM_PREFS in onCreate and used verbatim in the stream URL and EPG requests.
     */
    private var dns = ""
    private var user = ""
    private var pass = ""
    private var streamFormat = ".ts"
    private var categories: List<Category> = emptyList()
    private var adultCategoryIds: Set<String> = emptySet()
    private var selectedCategoryId = ALL_ID
    private var playingChannel: LiveStream? = null
    /**
     * Once set it is never cleared, so one correct PIN opens every adult category and channel
     * until the Activity is destroyed.
     */
    private var adultUnlocked = false
    /**
     * Non-null while the PIN dialog is open; canFocusCategories reads it to keep category focus
     * out of the way.
     */
    private var parentalDialog: AlertDialog? = null
    private val categoryFocus = LiveCategoryFocus()

    private var player: ExoPlayer? = null
    private var systemPlayer: NativeSystemPlayer? = null
    /**
     * The previous handle is cancelled before each new request, so a late result for an earlier
     * channel is not delivered.
     */
    private var epgRequest: EpgRequestHandle? = null
    private var epgObserver: EpgObserverHandle? = null
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Reloads the EPG of whichever channel is playing when it fires, not the one that scheduled
     * it.
     */
    private val epgRefresh = Runnable { playingChannel?.let(::loadEpg) }
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the session isn't prepared, onCreate returns before the layout is set and any view
        // is bound; the rest of the state keeps its defaults.
        if (!OpeningSession.requirePrepared(this)) return
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_tv_player)
        ImmersiveModeHelper.enableForTouchDevices(this)

        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""
        streamFormat = liveStreamFormat(this)

        rvCategories = findViewById(R.id.rv_live_categories)
        rvChannels = findViewById(R.id.rv_live_channels)
        playerView = findViewById(R.id.live_player_view)
        systemSurface = findViewById(R.id.live_system_surface)
        tvChannelName = findViewById(R.id.tv_live_channel_name)
        tvEpgNow = findViewById(R.id.tv_epg_now)
        tvEpgNext = findViewById(R.id.tv_epg_next)
        playerView.useController = false

        loadData()
        // When a sync makes the playing channel's EPG id available, its EPG is reloaded; a channel
        // with a blank EPG id never triggers this.
        epgObserver = GlobalEpgRepository.observeSync { event ->
            val epgId = playingChannel?.epgChannelId?.trim().orEmpty()
            if (epgId.isNotBlank() && epgId in event.availableEpgChannelIds) playingChannel?.let(::loadEpg)
        }
    }

    private fun loadData() {
        CatalogMemoryRestorer.restoreIfMissing(this)
        val liveCategories = DataHolder.liveCategories
        // The two fixed entries always come first, ahead of the server's live categories.
        categories = listOf(
            Category(categoryId = FAVORITES_ID, categoryName = "★ Favoritos"),
            Category(categoryId = ALL_ID, categoryName = "Todos os Canais")
        ) + liveCategories
        // Built from the server's categories only, not the two fixed entries; adult channels shown
        // under those entries are still gated by their own category in onChannelChosen.
        adultCategoryIds = adultCategoryIds(liveCategories)
        val initialCategory = LiveStartupSnapshotBuilder.selectInitialCategory(
            categories, DataHolder.liveStreams, LivePlayerBridge.categoryId
        )
        selectedCategoryId = initialCategory.categoryId
        categoryFocus.remember(initialCategory)

        categoryAdapter = CategoryAdapter(
            categories = categories,
            selectedCategoryIdProvider = { selectedCategoryId },
            fullscreenStyle = true,
            onCategoryFocus = { categoryFocus.remember(it) },
            onCategoryKey = ::keepCategoryFocusInsideBounds,
            onCategoryClick = ::onCategoryChosen
        )
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.adapter = categoryAdapter

        val channels = channelsFor(selectedCategoryId)
        // onFavoriteToggle reloads the list only while "★ Favoritos" is shown, so an un-favourited
        // channel drops out at once; playingStreamIdProvider gives -1 when nothing plays.
        channelAdapter = ChannelAdapter(
            channels = channels,
            onChannelClick = ::onChannelChosen,
            onFavoriteToggle = { if (selectedCategoryId == FAVORITES_ID) channelAdapter.updateList(channelsFor(FAVORITES_ID)) },
            playingStreamIdProvider = { playingChannel?.streamId ?: -1 },
            fullscreenStyle = true
        )
        rvChannels.layoutManager = LinearLayoutManager(this)
        rvChannels.adapter = channelAdapter

        // Start on a child-safe channel: the saved one when still listed, else the first.
        LiveStartupSnapshotBuilder.selectInitialChannel(
            filteredChannels = channels.filter { it.categoryId !in adultCategoryIds },
            allChannels = DataHolder.liveStreams.filter { it.categoryId !in adultCategoryIds },
            selectedCategoryId = selectedCategoryId,
            savedStreamId = LivePlayerBridge.streamId
        )?.let(::playChannel)
        // Posted so the focus is restored after the category list has laid out its rows.
        rvCategories.post { focusCurrentCategory() }
    }

    private fun channelsFor(categoryId: String): List<LiveStream> = channelsFor(this, categoryId)

    /**
     * Categories may take focus only while no PIN dialog is showing and the list itself is
     * visible.
     */
    fun canFocusCategories(): Boolean = parentalDialog?.isShowing != true && rvCategories.isShown

    private fun focusCurrentCategory() {
        categoryFocus.restore(rvCategories, categories, ::canFocusCategories)
    }

    /**
     * Passes an empty onTop, so this screen adds nothing of its own when the top of the list is
     * reached.
     */
    fun keepCategoryFocusInsideBounds(keyCode: Int): Boolean =
        categoryFocus.move(rvCategories, categories, keyCode, ::canFocusCategories, onTop = {})

    private fun onCategoryChosen(category: Category) = unlockedFor(category.categoryId) { selectCategory(category) }

    /** Runs [action] at once, or behind the parental PIN while the category is adult and still locked. */
    private fun unlockedFor(categoryId: String?, action: () -> Unit) {
        // A null id is never in the set, so the action runs directly. Example: a locked adult id
        // shows the dialog, and the action runs only after the right PIN.
        if (categoryId in adultCategoryIds && !adultUnlocked) showParentalLockDialog(action) else action()
    }

    private fun selectCategory(category: Category) {
        val previous = selectedCategoryId
        selectedCategoryId = category.categoryId
        categoryFocus.remember(category)
        // Both the old and the new position are refreshed so the highlight moves from one to the
        // other.
        categoryAdapter.refreshSelection(previous, selectedCategoryId)
        channelAdapter.updateList(channelsFor(selectedCategoryId))
        // Each new list starts at its first channel.
        rvChannels.scrollToPosition(0)
    }

    private fun onChannelChosen(channel: LiveStream) = unlockedFor(channel.categoryId) { playChannel(channel) }

    private fun playChannel(channel: LiveStream) {
        val previous = playingChannel?.streamId ?: -1
        playingChannel = channel
        // Example: stream 42 with the .m3u8 setting gives {dns}/live/{user}/{pass}/42.m3u8; dns is
        // used as stored, with no slash added or removed.
        val url = "$dns/live/$user/$pass/${channel.streamId}$streamFormat"
        Log.d(TAG, "motor=${PlaybackEnginePreference.getModeLabel(this)} canal=${channel.streamId}")
        // The engine is read on every channel start, so a changed preference applies from the next
        // channel.
        if (PlaybackEnginePreference.isSystem(this)) {
            // Switching to the System Player releases ExoPlayer and detaches it from the view, so
            // both never run at once.
            player?.release()
            player = null
            playerView.player = null
            playerView.visibility = View.GONE
            systemSurface.visibility = View.VISIBLE
            // One NativeSystemPlayer is kept across channels and its play(url) replaces the
            // MediaPlayer inside; its listener only logs errors.
            val system = systemPlayer ?: NativeSystemPlayer(this, systemSurface, TAG, object : NativeSystemPlayer.Listener {
                override fun onError(message: String) {
                    Log.w(TAG, "System Player erro canal=${playingChannel?.streamId} detalhe=$message")
                }
            }).also { systemPlayer = it }
            system.play(url)
        } else {
            // Switching back releases the System Player, which also removes its surface callback.
            systemPlayer?.release()
            systemPlayer = null
            systemSurface.visibility = View.GONE
            playerView.visibility = View.VISIBLE
            // ExoPlayer is built once and reused; its media requests go through the shared
            // streaming OkHttp client.
            val exo = player ?: ExoPlayer.Builder(this)
                .setMediaSourceFactory(
                    DefaultMediaSourceFactory(this).setDataSourceFactory(
                        OkHttpDataSource.Factory(UnitVApp.instance.networkManager.streamingOkHttpClient)
                    )
                )
                .build()
                .also { player = it; playerView.player = it }
            // setMediaItem replaces whatever the previous channel had queued, then prepare and
            // playWhenReady start the new one.
            exo.setMediaItem(PlayerMediaItemFactory.fromUrl(url, channel.streamId.toString()))
            exo.prepare()
            exo.playWhenReady = true
        }
        // selectedCategoryId is passed, so the bridge keeps the category being browsed, such as
        // "0", rather than the channel's own.
        rememberPlayed(this, channel, selectedCategoryId, streamFormat, adultCategoryIds)
        channelAdapter.refreshPlayingState(previous, channel.streamId)
        tvChannelName.text = channel.name.orEmpty()
        // The old channel's lines are cleared so they don't show while the new EPG loads.
        tvEpgNow.text = ""
        tvEpgNext.text = ""
        loadEpg(channel)
    }

    private fun loadEpg(channel: LiveStream) {
        // The previous request and any pending refresh are dropped first, so only the newest
        // channel's EPG can update the lines.
        epgRequest?.cancel()
        uiHandler.removeCallbacks(epgRefresh)
        epgRequest = GlobalEpgRepository.request(dns, user, pass, channel, "tv_player") { result ->
            if (isDestroyed || result.streamId != playingChannel?.streamId) return@request
            val (now, next) = epgLines(result, timeFormat)
            tvEpgNow.text = now
            tvEpgNext.text = next
            // Re-read when the current programme ends, so now/next move on by themselves.
            uiHandler.removeCallbacks(epgRefresh)
            uiHandler.postDelayed(epgRefresh, GlobalEpgRepository.nextLocalRefreshDelayMs(result.listings))
        }
    }

    /**
     * Four boxes show the typed digits as dots; a hidden numeric field takes the input and
     * ParentalPinInputWatcher keeps the boxes in step with it.
     */
    private fun showParentalLockDialog(onUnlocked: () -> Unit) {
        val density = resources.displayMetrics.density
        // A 1×1, fully transparent field takes the digits; its LengthFilter caps input at four, as
        // the watcher's take(4) also does.
        val pinInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4))
            alpha = 0f
            layoutParams = LinearLayout.LayoutParams(1, 1)
        }
        // The boxes can't take focus; tapping one sends focus to the hidden field.
        val pins = List(4) {
            EditText(this).apply {
                isFocusable = false
                isCursorVisible = false
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                layoutParams = LinearLayout.LayoutParams((48 * density).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { marginStart = (6 * density).toInt(); marginEnd = (6 * density).toInt() }
                setOnClickListener { pinInput.requestFocus() }
            }
        }
        pinInput.addTextChangedListener(ParentalPinInputWatcher(pinInput, pins))
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            val padding = (16 * density).toInt()
            setPadding(padding, padding, padding, padding)
            pins.forEach(::addView)
            addView(pinInput)
        }
        // A wrong PIN only shows a toast and leaves adultUnlocked false; the button closes the
        // dialog either way, and onUnlocked runs only on a match.
        parentalDialog = AlertDialog.Builder(this)
            .setTitle("Área Restrita")
            .setMessage("Digite a senha de 4 dígitos")
            .setView(content)
            .setPositiveButton("Desbloquear") { _, _ ->
                if (pinInput.text.toString() == ParentalPin.current(this)) {
                    adultUnlocked = true
                    // Runs the deferred action, selecting the category or playing the channel that
                    // asked for the PIN.
                    onUnlocked()
                } else {
                    Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .setOnDismissListener {
                // Cleared before refocusing so canFocusCategories lets the category list take
                // focus again.
                parentalDialog = null
                focusCurrentCategory()
            }
            .show()
        // Focus goes straight to the hidden field so typed digits land there.
        pinInput.requestFocus()
    }

    override fun onStart() {
        super.onStart()
        // At most one of the two is non-null; for the System Player this also sets playWhenReady,
        // so a stream still preparing starts once ready.
        player?.play()
        systemPlayer?.play()
    }

    override fun onStop() {
        // Pausing while still preparing makes the System Player stay paused when ready.
        player?.pause()
        systemPlayer?.pause()
        super.onStop()
    }

    override fun onDestroy() {
        // Removes the pending epgRefresh so it can't run after destroy.
        uiHandler.removeCallbacksAndMessages(null)
        epgRequest?.cancel()
        epgObserver?.remove()
        parentalDialog?.dismiss()
        // Guarded because an early return in onCreate leaves playerView unbound.
        if (::playerView.isInitialized) playerView.player = null
        player?.release()
        player = null
        systemPlayer?.release()
        systemPlayer = null
        super.onDestroy()
    }
}
