/*
 * Home screen: a top bar with the four tabs (AO VIVO, NOVIDADES, FILMES E SÉRIES, EXPLORAR), the
 * branding, the subscription expiry and the entries to search, history, playlists and settings.
 * The live tab lists categories and channels from DataHolder.liveStartupSnapshot and plays the
 * chosen channel in a mini player, which OK turns into a fullscreen layer; PLAY_CHANNEL_ID (from
 * search and history) plays a channel directly. The other tabs show the rows TabShowcasePreparer
 * prepared.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : TvDisplayActivity() {

    companion object {
        /**
         * Position matters: index 0 holds the value shown as the expiry (updateExpiry reads the
         * same "SUBSCRIPTION_EXPIRY" key by name), and indexes 1 to 4 hold the identity it was
         * confirmed for: account hash, normalized DNS, user hash and MAC hash. The companion reads
         * and writes them only by index, so reordering the list changes which value lands in which
         * key.
         */
        private val EXPIRY_KEYS = listOf(
            "SUBSCRIPTION_EXPIRY", "SUBSCRIPTION_EXPIRY_ACCOUNT", "SUBSCRIPTION_EXPIRY_DNS",
            "SUBSCRIPTION_EXPIRY_USER_HASH", "SUBSCRIPTION_EXPIRY_MAC_HASH"
        )

        /**
         * Saves, keeps or clears the stored subscription expiry as SubscriptionExpiryPolicy decides.
         * The "legacy" inputs are the account saved in XTREAM_PREFS, used when the expiry was stored
         * without its own identity hashes.
         */
        fun saveConfirmedSubscriptionExpiry(
            activity: Context,
            dnsArg: String,
            userArg: String,
            passArg: String,
            macArg: String,
            newExpiryValue: String?
        ) {
            val prefs = activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
            val savedDns = prefs.getString("DNS", null)
            val savedUser = prefs.getString("USER", null)
            // The policy gets the new identity and value, all five stored fields, and the saved
            // account and MAC. The legacy account hash is computed only when both DNS and USER are
            // saved; otherwise null is passed.
            val decision = SubscriptionExpiryPolicy.decidePanelValue(
                dnsArg, userArg, passArg, macArg, newExpiryValue,
                prefs.getString(EXPIRY_KEYS[0], null), prefs.getString(EXPIRY_KEYS[1], null),
                prefs.getString(EXPIRY_KEYS[2], null), prefs.getString(EXPIRY_KEYS[3], null),
                prefs.getString(EXPIRY_KEYS[4], null),
                savedDns, savedUser, prefs.getString("AUTHORIZATION_MAC", null),
                if (savedDns != null && savedUser != null) {
                    // A missing PASS is hashed as an empty string, so an account saved without a
                    // password still gets a legacy hash.
                    SubscriptionExpiryPolicy.accountHash(savedDns, savedUser, prefs.getString("PASS", "").orEmpty())
                } else null
            )
            val editor = prefs.edit()
            // CLEAR removes all five keys together, so a value never stays behind without the
            // identity fields that go with it.
            if (decision.action == SubscriptionExpiryAction.CLEAR) {
                EXPIRY_KEYS.forEach { editor.remove(it) }
            } else {
                // Otherwise the decided value is stored with identity fields built from the
                // current arguments, so the record always describes the account that just
                // confirmed it, even when the policy kept the old value.
                editor.putString(EXPIRY_KEYS[0], decision.value)
                    .putString(EXPIRY_KEYS[1], SubscriptionExpiryPolicy.accountHash(dnsArg, userArg, passArg))
                    .putString(EXPIRY_KEYS[2], SubscriptionExpiryPolicy.normalizeDns(dnsArg))
                    .putString(EXPIRY_KEYS[3], SubscriptionExpiryPolicy.userHash(userArg))
                    .putString(EXPIRY_KEYS[4], SubscriptionExpiryPolicy.macHash(macArg))
            }
            // apply() updates the in-memory preferences at once and writes to disk later, so an
            // updateExpiry call made right after sees the new value.
            editor.apply()
        }

        /** ExpirySyncManager listens for this key and reads it back as the sync identity's MAC. */
        fun saveAuthorizationMacAddress(context: Context, mac: String) {
            // Also read back by saveConfirmedSubscriptionExpiry as the saved MAC it passes to the
            // policy.
            context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                .edit().putString("AUTHORIZATION_MAC", mac).apply()
        }
    }

    /**
     * Stays false when onCreate returns early, which leaves the lateinit fields unset; every
     * lifecycle and intent callback checks it before touching the player or the presenters.
     */
    private var ready = false
    private lateinit var prefs: SharedPreferences
    /**
     * The credentials are read once in onCreate and used for stream URLs, EPG requests and the
     * playlist return ticket.
     */
    private var dns = ""
    private var user = ""
    private var pass = ""

    private val tabs = listOf(R.id.tab_live, R.id.tab_highlights, R.id.tab_movies, R.id.tab_explore)
    private var activeTab = R.id.tab_live
    private lateinit var highlights: HighlightsPresenter
    private lateinit var explore: ExplorePresenter

    /**
     * "0" is the fallback when there is no startup snapshot; it is also what rememberPlayed
     * records as the category.
     */
    private var selectedCategoryId = "0"
    /**
     * -1 means no channel has been played yet; onResume, showTab and the mini player click all
     * check for it before playing or going fullscreen.
     */
    private var playingId = -1
    private var adultCategoryIds: Set<String> = emptySet()
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var channelAdapter: ChannelAdapter
    private var channels: List<LiveStream> = emptyList()
    private lateinit var player: ExoPlayer
    private lateinit var miniView: PlayerView
    private lateinit var fullView: PlayerView
    private lateinit var fullscreenLayer: View
    private var fullscreen = false
    /**
     * Each new channel cancels the pending request before starting its own, and onDestroy cancels
     * the last one.
     */
    private var epgRequest: EpgRequestHandle? = null
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the session is not prepared, the method returns before any view exists, so ready
        // stays false.
        if (!OpeningSession.requirePrepared(this)) return
        setContentView(R.layout.activity_main)
        ImmersiveModeHelper.enableForTouchDevices(this)
        // post() delays finishLogin until the rest of onCreate has run and the current main-thread
        // work is done.
        window.decorView.post { MainWindowHandoff.finishLogin() }
        ready = true

        prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        dns = prefs.getString("DNS", "").orEmpty()
        user = prefs.getString("USER", "").orEmpty()
        pass = prefs.getString("PASS", "").orEmpty()

        // Must run before the logo and message below are read, since both come from what it puts
        // into DataHolder.
        BrandingRepository.loadIntoDataHolder(this)
        DataHolder.appLogoUrl?.let { Glide.with(this).load(it).into(findViewById<ImageView>(R.id.iv_logo)) }
        findViewById<TextView>(R.id.tv_global_message).apply {
            text = DataHolder.globalMessage.orEmpty()
            // A blank message hides the bar; the selected state is what a marquee ellipsize needs
            // in order to scroll.
            visibility = if (text.isBlank()) View.GONE else View.VISIBLE
            isSelected = true
        }
        updateExpiry()

        tabs.forEach { tab -> findViewById<View>(tab).setOnClickListener { showTab(tab) } }
        entry(R.id.btn_search) { Intent(this, SearchActivity::class.java).putExtra(SearchActivity.EXTRA_FILTER, SearchActivity.FILTER_MEDIA) }
        entry(R.id.btn_live_search) { Intent(this, SearchActivity::class.java).putExtra(SearchActivity.EXTRA_FILTER, SearchActivity.FILTER_CHANNELS) }
        entry(R.id.btn_history) { Intent(this, HistoryActivity::class.java) }
        entry(R.id.btn_settings) { Intent(this, SettingsActivity::class.java) }
        entry(R.id.btn_tv_player) { Intent(this, TvPlayerActivity::class.java) }
        entry(R.id.btn_movies) {
            Intent(this, MovieCategoryActivity::class.java).putExtra("CATEGORY_ID", "0").putExtra("CATEGORY_NAME", "Filmes")
        }
        entry(R.id.btn_series) {
            Intent(this, SeriesCategoryActivity::class.java).putExtra("CATEGORY_ID", "0").putExtra("CATEGORY_NAME", "Séries")
        }
        entry(R.id.btn_kids) { Intent(this, KidsCategoryActivity::class.java).putExtra(KidsCategoryActivity.EXTRA_MODE, KidsCategoryActivity.MODE_ALL) }
        entry(R.id.btn_kids_favorites) {
            Intent(this, KidsCategoryActivity::class.java).putExtra(KidsCategoryActivity.EXTRA_MODE, KidsCategoryActivity.MODE_FAVORITES)
        }
        // The playlists entry appears only when PlaylistStore has an active playlist.
        findViewById<View>(R.id.btn_playlists).apply {
            visibility = if (PlaylistStore.activeId(this@MainActivity) != null) View.VISIBLE else View.GONE
            setOnClickListener { switchPlaylist() }
        }

        // Both presenters and the player (created in setupLive) must exist before showTab, which
        // binds or hides the presenters and plays or pauses the player.
        highlights = HighlightsPresenter(this, ::openMovie)
        explore = ExplorePresenter(this, findViewById(R.id.explore_container), ::openMovie, ::openSeries)
        bindShowcaseRows()
        setupLive()
        showTab(R.id.tab_live)
        // A channel requested by the launching intent wins; the snapshot's selected channel is
        // played only when there is none.
        if (!playRequestedChannel(intent)) DataHolder.liveStartupSnapshot?.selectedChannel?.let(::play)

        // The callback redraws the expiry label whenever the sync manager reports a change.
        ExpirySyncManager.start(this) { updateExpiry() }
        // The condition given to the update check is false while the activity is finishing or the
        // live player is fullscreen.
        AppUpdateManager.checkAutomatically(this) { !isFinishing && !fullscreen }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest request.
        setIntent(intent)
        if (ready) playRequestedChannel(intent)
    }

    override fun onResume() {
        super.onResume()
        if (!ready) return
        CatalogBackground.apply(findViewById(R.id.main_background))
        if (activeTab == R.id.tab_highlights) highlights.resume()
        if (activeTab == R.id.tab_explore) explore.resume()
        // Playback resumes only on the live tab, and only once a channel has been chosen.
        if (activeTab == R.id.tab_live && playingId != -1) player.play()
    }

    override fun onPause() {
        super.onPause()
        if (!ready) return
        // Both presenters are paused whatever the active tab is; onResume resumes only the visible
        // one.
        highlights.pause()
        explore.pause()
        StandbyHomeHelper.sendTaskHomeIfScreenOff(this)
    }

    override fun onStop() {
        super.onStop()
        // Pausing here and playing again in onResume keeps live audio off while the screen is
        // hidden.
        if (ready) player.pause()
    }

    override fun onDestroy() {
        if (ready) {
            highlights.destroy()
            explore.destroy()
            epgRequest?.cancel()
            // The bridge is cleared only while it still points at this player, so a player set
            // there by another instance is left alone.
            if (LivePlayerBridge.player === player) LivePlayerBridge.player = null
            player.release()
        }
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // In fullscreen BACK (on release, so the press does not also close the screen) returns to
        // the mini player, and up/down switch channels.
        if (fullscreen) {
            // Zapping acts on ACTION_DOWN, so each key repeat from a held key changes the channel
            // again. Returning true for both actions consumes the whole key pair.
            val down = event.action == KeyEvent.ACTION_DOWN
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> { if (event.action == KeyEvent.ACTION_UP) exitFullscreen(); return true }
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { if (down) zap(-1); return true }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { if (down) zap(1); return true }
            }
        }
        // Other keys, and every key outside fullscreen, take normal focus navigation.
        return super.dispatchKeyEvent(event)
    }

    private fun entry(id: Int, intent: () -> Intent) {
        // The lambda builds the intent at click time, not when the listener is set.
        findViewById<View>(id).setOnClickListener { startActivity(intent()) }
    }

    private fun updateExpiry() {
        // A blank value counts as no expiry and leaves the label empty. A numeric value is taken
        // as epoch seconds, times 1000 for Date; any other text is shown unchanged after the
        // prefix.
        val expiry = prefs.getString("SUBSCRIPTION_EXPIRY", null)?.takeIf { it.isNotBlank() }
        // Xtream gives epoch seconds; panel dates are shown as they come.
        findViewById<TextView>(R.id.tv_expiry).text = expiry?.let {
            "Vencimento: " + (it.toLongOrNull()?.let { seconds -> SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(seconds * 1000L)) } ?: it)
        }.orEmpty()
    }

    private fun switchPlaylist() {
        // The ticket holds the current credentials so the login screen can come back to them.
        // finish() removes this home screen from the stack.
        val ticket = PlaylistReturnSession.capture(this, dns, user, pass)
        startActivity(Intent(this, LoginActivity::class.java).putExtra(PlaylistReturnSession.EXTRA, ticket))
        finish()
    }

    private fun showTab(tab: Int) {
        activeTab = tab
        // Only the chosen tab is selected, which is the state its selector drawable shows.
        tabs.forEach { findViewById<View>(it).isSelected = it == tab }
        findViewById<View>(R.id.live_layout).visibility = if (tab == R.id.tab_live) View.VISIBLE else View.GONE
        findViewById<View>(R.id.movies_layout).visibility = if (tab == R.id.tab_movies) View.VISIBLE else View.GONE
        if (tab == R.id.tab_highlights) highlights.bind(TabShowcasePreparer.highlights()) else highlights.hide()
        if (tab == R.id.tab_explore) explore.bind(TabShowcasePreparer.explore(), TabShowcasePreparer.exploreSeries()) else explore.hide()
        // The mini player container is focusable only as LiveMiniUiRules allows for the live tab
        // and the fullscreen flag.
        findViewById<View>(R.id.player_container).isFocusable = LiveMiniUiRules.isMiniPlayerContainerFocusable(tab == R.id.tab_live, fullscreen)
        // Leaving the live tab pauses the channel and coming back resumes it; with nothing played
        // yet, the player stays paused.
        if (tab == R.id.tab_live && playingId != -1) player.play() else player.pause()
    }

    private fun openMovie(movie: VodStream) {
        // A movie without a container extension is opened as "mp4".
        startActivity(Intent(this, MovieDetailsActivity::class.java)
            .putExtra("STREAM_ID", movie.streamId).putExtra("MOVIE_NAME", movie.name)
            .putExtra("STREAM_ICON", movie.streamIcon).putExtra("CONTAINER", movie.containerExtension ?: "mp4")
            .putExtra("CATEGORY_ID", movie.categoryId))
    }

    private fun openSeries(series: SeriesStream) {
        startActivity(Intent(this, SeriesDetailsActivity::class.java)
            .putExtra("SERIES_ID", series.seriesId).putExtra("SERIES_NAME", series.name)
            .putExtra("SERIES_COVER", series.cover).putExtra("CATEGORY_ID", series.categoryId))
    }

    /** Movies, series, anime and kids rows of the FILMES E SÉRIES tab; the id lists are kept for the next opening. */
    private fun bindShowcaseRows() {
        // Each signature identifies the current catalog data. A restore with a matching signature
        // returns the lists kept from the last opening, and a missing result becomes an empty row.
        val moviesSignature = TabShowcasePreparer.moviesDataSignature()
        val seriesSignature = TabShowcasePreparer.seriesDataSignature()
        val animeSignature = TabShowcasePreparer.animeDataSignature()
        val movies = TabShowcasePreparer.restoreMovies(this, moviesSignature).orEmpty()
        val series = TabShowcasePreparer.restoreSeries(this, seriesSignature).orEmpty()
        val anime = TabShowcasePreparer.restoreAnime(this, animeSignature).orEmpty()
        // The lists are written back under the current signatures so the next opening can restore
        // them.
        TabShowcasePreparer.saveMovies(this, moviesSignature, movies)
        TabShowcasePreparer.saveSeries(this, seriesSignature, series)
        TabShowcasePreparer.saveAnime(this, animeSignature, anime)
        bindRow(R.id.rv_home_movies, R.id.rv_home_movies_heading, movies.map { Poster(it.streamIcon) { openMovie(it) } })
        bindRow(R.id.rv_home_series, R.id.rv_home_series_heading, series.map { Poster(it.cover) { openSeries(it) } })
        bindRow(R.id.rv_home_anime, R.id.rv_home_anime_heading, anime.map { Poster(it.cover) { openSeries(it) } })
        // The kids row is not restored or saved; it comes straight from TabShowcasePreparer.
        bindRow(R.id.rv_home_kids, R.id.rv_home_kids_heading, TabShowcasePreparer.kids().map { Poster(it.streamIcon) { openMovie(it) } })
    }

    private fun bindRow(rowId: Int, headingId: Int, posters: List<Poster>) {
        val row = findViewById<RecyclerView>(rowId)
        row.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        row.adapter = PosterAdapter(posters)
        // An empty row hides its heading too, so no title shows over nothing.
        val visibility = if (posters.isEmpty()) View.GONE else View.VISIBLE
        row.visibility = visibility
        findViewById<View>(headingId).visibility = visibility
    }

    private fun setupLive() {
        val snapshot = DataHolder.liveStartupSnapshot
        val categories = snapshot?.categories.orEmpty()
        selectedCategoryId = snapshot?.selectedCategoryId ?: "0"
        channels = snapshot?.filteredChannels.orEmpty()
        // Adult ids come from the full DataHolder.liveCategories, not only from the snapshot's
        // categories.
        adultCategoryIds = TvPlayerActivity.adultCategoryIds(DataHolder.liveCategories)
        // Choosing an adult category asks for the parental PIN first; any other category switches
        // at once.
        categoryAdapter = CategoryAdapter(categories, { selectedCategoryId }) { category ->
            if (category.categoryId in adultCategoryIds) askPin { selectCategory(category) } else selectCategory(category)
        }
        // The provider reads playingId on each call, so the adapter always marks the channel
        // playing now.
        channelAdapter = ChannelAdapter(channels, ::play, playingStreamIdProvider = { playingId })
        findViewById<RecyclerView>(R.id.rv_live_categories).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = categoryAdapter
        }
        findViewById<RecyclerView>(R.id.rv_live_channels).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = channelAdapter
        }

        // One player per activity, published through LivePlayerBridge. It starts attached to the
        // mini view only, and the fullscreen view gets it only through switchTargetView.
        player = ExoPlayer.Builder(this).build()
        LivePlayerBridge.player = player
        miniView = findViewById(R.id.mini_player_view)
        fullView = findViewById(R.id.fullscreen_player_view)
        miniView.useController = false
        fullView.useController = false
        miniView.player = player
        fullscreenLayer = findViewById(R.id.live_fullscreen)
        // A click opens fullscreen only once a channel is playing.
        findViewById<View>(R.id.player_container).setOnClickListener { if (playingId != -1) enterFullscreen() }
    }

    private fun selectCategory(category: Category) {
        val previous = selectedCategoryId
        selectedCategoryId = category.categoryId
        // Both the old and the new id are passed so the adapter can redraw the row losing the
        // selection and the row gaining it.
        categoryAdapter.refreshSelection(previous, selectedCategoryId)
        // This replaces the list that zap steps through; the playing channel keeps playing even
        // when it is not in the new list.
        channels = TvPlayerActivity.channelsFor(this, selectedCategoryId)
        channelAdapter.updateList(channels)
    }

    private fun askPin(onSuccess: () -> Unit) {
        val input = EditText(this)
        // Numeric input with the password variation, so the digits are masked.
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        AlertDialog.Builder(this)
            .setTitle("Área Restrita")
            .setMessage("Digite a senha (padrão 0000):")
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                if (input.text.toString() == ParentalPin.current(this)) onSuccess()
                else Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /** Plays PLAY_CHANNEL_ID on the live tab, fullscreen when open_channel_fullscreen asks for it. */
    private fun playRequestedChannel(intent: Intent): Boolean {
        // A missing extra gives -1. When no stream in DataHolder.liveStreams has the id, the
        // method returns false, and onCreate then falls back to the snapshot's channel.
        val id = intent.getIntExtra("PLAY_CHANNEL_ID", -1)
        val channel = DataHolder.liveStreams.firstOrNull { it.streamId == id } ?: return false
        showTab(R.id.tab_live)
        play(channel)
        if (intent.getBooleanExtra(SearchActivity.EXTRA_OPEN_FULLSCREEN, false)) enterFullscreen()
        return true
    }

    private fun play(channel: LiveStream) {
        // The previous id lets the adapter unmark the old row and mark the new one.
        val previous = playingId
        playingId = channel.streamId
        val format = TvPlayerActivity.liveStreamFormat(this)
        // The format string goes directly after the stream id with no separator, so stream 42 with
        // format F ends in "42F".
        val url = "$dns/live/$user/$pass/${channel.streamId}$format"
        player.setMediaItem(PlayerMediaItemFactory.fromUrl(url, channel.streamId.toString()))
        player.prepare()
        // A channel started while another tab is showing is prepared but not played until the live
        // tab returns.
        player.playWhenReady = activeTab == R.id.tab_live
        TvPlayerActivity.rememberPlayed(this, channel, selectedCategoryId, format, adultCategoryIds)
        channelAdapter.refreshPlayingState(previous, playingId)
        findViewById<TextView>(R.id.tv_live_channel_name).text = channel.name.orEmpty()
        loadEpg(channel)
    }

    private fun loadEpg(channel: LiveStream) {
        // Cancelling first keeps an earlier request from filling in the lines, and the lines are
        // cleared so the old programme does not show under the new channel.
        epgRequest?.cancel()
        val now = findViewById<TextView>(R.id.tv_epg_now)
        val next = findViewById<TextView>(R.id.tv_epg_next)
        now.text = ""
        next.text = ""
        updateFullscreenInfo()
        epgRequest = GlobalEpgRepository.request(dns, user, pass, channel, "main_live") { result ->
            // QuickChannelEpg delivers on the main thread.
            if (isDestroyed || result.streamId != playingId) return@request
            val (nowLine, nextLine) = TvPlayerActivity.epgLines(result, timeFormat)
            now.text = nowLine
            next.text = nextLine
            updateFullscreenInfo()
        }
    }

    private fun updateFullscreenInfo() {
        // The overlay shows the channel name and the current programme on separate lines, skipping
        // any that are blank.
        findViewById<TextView>(R.id.tv_fullscreen_info).text = listOf(
            findViewById<TextView>(R.id.tv_live_channel_name).text,
            findViewById<TextView>(R.id.tv_epg_now).text
        ).filter { it.isNotBlank() }.joinToString("\n")
    }

    private fun enterFullscreen() {
        // The guard keeps a second request from switching the views again.
        if (fullscreen) return
        fullscreen = true
        LivePlayerBridge.fullscreenActive = true
        fullscreenLayer.visibility = View.VISIBLE
        // Moves the player's output from the mini view to the fullscreen view without preparing it
        // again.
        PlayerView.switchTargetView(player, miniView, fullView)
        // Focus moves to the layer so the keys go to dispatchKeyEvent's fullscreen branch and not
        // to the lists behind it.
        fullscreenLayer.requestFocus()
    }

    private fun exitFullscreen() {
        // There is no guard here; the only caller is the fullscreen branch of dispatchKeyEvent.
        fullscreen = false
        LivePlayerBridge.fullscreenActive = false
        PlayerView.switchTargetView(player, fullView, miniView)
        fullscreenLayer.visibility = View.GONE
        // Focus goes back to the mini player so OK can open fullscreen again.
        findViewById<View>(R.id.player_container).requestFocus()
    }

    /** Next or previous channel of the current list, wrapping around. */
    private fun zap(step: Int) {
        // An empty list would make floorMod divide by zero, so nothing happens.
        if (channels.isEmpty()) return
        val index = channels.indexOfFirst { it.streamId == playingId }
        // floorMod wraps both ways: with 5 channels, +1 from index 4 gives 0 and -1 from index 0
        // gives 4. When the playing channel is not in the list, index is -1, so +1 lands on the
        // first channel.
        play(channels[Math.floorMod(index + step, channels.size)])
    }

    /**
     * An image URL, which may be null, paired with the action run when the poster is clicked.
     */
    private class Poster(val image: String?, val open: () -> Unit)

    private inner class PosterAdapter(private val posters: List<Poster>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = posters.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_highlight_ranked, parent, false)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val poster = posters[position]
            // The ranked highlight layout is reused, so its rank badge is hidden.
            holder.itemView.findViewById<View>(R.id.highlight_rank).visibility = View.GONE
            // Glide loads the image at a fixed 200×300 and center-crops it into the poster.
            Glide.with(this@MainActivity).load(poster.image).override(200, 300).centerCrop()
                .into(holder.itemView.findViewById<ImageView>(R.id.highlight_poster))
            holder.itemView.setOnClickListener { poster.open() }
        }
    }
}
