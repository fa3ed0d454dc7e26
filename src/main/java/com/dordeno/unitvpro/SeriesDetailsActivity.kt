/*
 * Shows one series on a TV-style detail screen with poster, backdrop, genre, synopsis, season and
 * episode lists, a watch or continue button, a favorite toggle and a row of suggested series.
 * onCreate reads the Xtream server and credentials from shared preferences and the series id,
 * category and cover from the intent. loadSeries then draws what the in-memory catalog already
 * knows, fetchSeriesInfo asks the API for seasons and episodes, and fetchSuggestedSeries ranks
 * recommendations on a background thread. Choosing an episode sets currentEpisodeId and
 * currentStreamUrl, which openFullScreen hands to PlayerActivity with the ordered episode list and
 * a start position, while progress, the last-played id and history go through
 * PlaybackProgressStore and HistoryManager. A suggested-series click reuses this same activity by
 * resetting per-series fields and repeating the load sequence, so asynchronous callbacks compare
 * the series id they started with before writing to the screen.
 */
package com.dordeno.unitvpro

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.gson.Gson
import java.util.Locale

class SeriesDetailsActivity : TvDisplayActivity() {

    // LAYOUT: activity_series_details.xml
    // VIEWS: Hero com poster/sinopse, botões de ação, lista de temporadas e episódios.
    // DETAILS: Carrega série/temporadas/episódios da API Xtream, permite favoritos e reprodução.
    private val repository = UnitVApp.instance.repository

    private lateinit var playerView: PlayerView
    private lateinit var ivPlaceholder: ImageView

    private lateinit var ivPlayIcon: ImageView
    private lateinit var pbMiniLoading: ProgressBar

    // Informações Laterais
    lateinit var ivBg: ImageView
    private lateinit var tvTitle: TextView

    lateinit var tvRating: TextView
    lateinit var tvSubtitle: TextView

    private lateinit var tvSeasonCount: TextView
    lateinit var tvGenresList: TextView
    private lateinit var tvDirector: TextView
    private lateinit var tvCast: TextView
    lateinit var tvSynopsis: TextView

    // Botões
    lateinit var btnWatch: TextView
    private lateinit var btnFavorite: TextView


    internal lateinit var rvSeasons: RecyclerView
    private lateinit var rvEpisodes: RecyclerView
    private lateinit var rvSuggested: RecyclerView

    /**
     * Stays null until initializePlayer builds it, and saveSeriesEpisodeProgress returns early
     * while it is null.
     */
    private var player: ExoPlayer? = null
    /**
     * -1 is the default when the intent has no id, and the progress and history paths treat any
     * value <= 0 as no series. Every assignment here is followed by a fresh fetchSeriesInfo, whose
     * callbacks compare their captured id against this field.
     */
    internal var currentSeriesId = -1
    /**
     * Built as dns/series/user/pass/episodeId.ext, for example an episode with id 123 and
     * extension mkv ends in /series/user/pass/123.mkv. It stays empty until an episode is chosen
     * or restored, and openFullScreen refuses to start while it is empty.
     */
    private var currentStreamUrl = ""

    /**
     * An empty string means no episode is selected, and currentEpisode, saveSeriesEpisodeProgress
     * and openFullScreen all use isEmpty as that test.
     */
    private var currentEpisodeId = ""
    /**
     * Read once in onCreate and empty when the preferences lack them. They build every stream URL
     * and every API and repository call.
     */
    private var currentDns = ""
    private var currentUser = ""
    private var currentPass = ""

    /**
     * A local mirror that the favorite click flips before calling HistoryManager.toggleFavorite,
     * and the toast text reads the already flipped value.
     */
    private var isFavorite = false

    /**
     * May come from the intent or, when blank, from the catalog entry through
     * hydrateCurrentSeriesMetadata. It scopes both the genre fallback and the suggestions.
     */
    private var currentCategoryId: String? = null
    /**
     * Comes from the API genre or the category name. It feeds the subtitle, the genre tokens used
     * to rank suggestions and the suggestion cache key.
     */
    internal var currentGenre = ""
    internal var fullSynopsis = ""
    /**
     * Set by updateWatchButton, and continueOrOpenFullScreen plays it before falling back to the
     * current or first episode.
     */
    internal var resumeEpisode: Episode? = null
    /**
     * The season key that SeasonsAdapter highlights. It is null while no episodes are loaded.
     */
    private var selectedSeasonKey: String? = null
    var currentCover: String? = null
    /**
     * playEpisode resets this, so the resume dialog is offered at most once per chosen episode.
     */
    private var resumePromptConsumedForMedia = false

    // Dados
    var seasons = mutableListOf<String>()
    /**
     * Maps season keys as returned by the API to their episodes. Playback order, season lookup and
     * resume searches all read these keys, while the seasons list only drives the season row.
     */
    var episodesMap = mapOf<String, List<Episode>>()

    /**
     * The order matters here: initUI must bind the views before updateFavoriteUI and loadSeries
     * write into them, and hydrateCurrentSeriesMetadata needs currentSeriesId from the intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before setContentView when the session is not prepared. onResume repeats this
        // check and updateWatchButton tests btnWatch.isInitialized, so neither touches unbound
        // views.
        if (!OpeningSession.requirePrepared(this)) {
            return
        }
        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_series_details)
        ImmersiveModeHelper.enableForTouchDevices(this)

        val p = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        currentDns = p.getString("DNS", "") ?: ""
        currentUser = p.getString("USER", "") ?: ""
        currentPass = p.getString("PASS", "") ?: ""
        // Runs before anything reads DataHolder.allSeries, so the lookups by series id below can
        // find the catalog entry.
        ensureVodCatalogAvailable()

        initUI()

        currentSeriesId = intent.getIntExtra("SERIES_ID", -1)
        currentCategoryId = intent.getStringExtra("CATEGORY_ID")
        val name = intent.getStringExtra("SERIES_NAME") ?: ""
        currentCover = intent.getStringExtra("SERIES_COVER")
        // Only fills a blank cover or category from the catalog and never overwrites what the
        // intent supplied.
        hydrateCurrentSeriesMetadata()
        isFavorite = HistoryManager.isFavorite(this, currentSeriesId, ContentType.SERIES)

        updateFavoriteUI()
        // Draws the title and images right away from the intent and catalog, before the API
        // answers.
        loadSeries(name, currentCover)

        // 1. Busca dados da API
        fetchSeriesInfo()
        // 2. Busca sugestões
        fetchSuggestedSeries()

        // Records that the series was opened, carrying the stored last-episode id for it, which
        // may be null.
        HistoryManager.addToHistory(
            this,
            HistoryItem(
                id = currentSeriesId,
                name = name,
                icon = currentCover,
                type = ContentType.SERIES,
                categoryId = currentCategoryId,
                episodeId = PlaybackProgressStore.getLastSeriesEpisodeId(this, currentSeriesId)
            )
        )
    }

    /**
     * Binds every view and configures the three lists. This must run before any method that writes
     * into the lateinit views.
     */
    private fun initUI() {
        playerView = findViewById(R.id.mini_player_view)
        ivPlaceholder = findViewById(R.id.iv_player_placeholder)
        ivPlayIcon    = findViewById(R.id.iv_play_icon_center)
        pbMiniLoading = findViewById(R.id.pb_mini_loading)

        ivBg          = findViewById(R.id.iv_bg_wallpaper)

        tvTitle       = findViewById(R.id.tv_title)
        tvRating      = findViewById(R.id.tv_rating)
        tvSubtitle    = findViewById(R.id.tv_subtitle)
        tvSeasonCount = findViewById(R.id.tv_season_count)
        tvGenresList  = findViewById(R.id.tv_genres_list)
        tvDirector    = findViewById(R.id.tv_director)
        tvCast        = findViewById(R.id.tv_cast)
        tvSynopsis    = findViewById(R.id.tv_synopsis)

        btnWatch      = findViewById(R.id.btn_full_screen)
        btnFavorite   = findViewById(R.id.btn_favorite)

        // These views start hidden, although fetchSeriesInfo still writes text into the rating,
        // director and cast views.
        tvRating.visibility = View.GONE
        tvSubtitle.visibility = View.GONE
        tvSeasonCount.visibility = View.GONE
        tvDirector.visibility = View.GONE
        tvCast.visibility = View.GONE

        rvSeasons     = findViewById(R.id.rv_seasons)
        rvEpisodes    = findViewById(R.id.rv_episodes)
        rvSuggested   = findViewById(R.id.rv_suggested)

        rvSeasons.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The episode grid shows five episode tiles per row.
        rvEpisodes.layoutManager = GridLayoutManager(this, 5)
        rvSuggested.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The suggestions row has nested scrolling and animations off, and a view cache of
        // SUGGESTED_LIMIT (12) so every suggestion can stay bound while the row scrolls.
        rvSuggested.isNestedScrollingEnabled = false
        rvSuggested.itemAnimator = null
        rvSuggested.setItemViewCacheSize(SUGGESTED_LIMIT)

        // On constrained devices item animations are dropped and the suggestion cache shrinks to
        // 10 views.
        if (isLegacyLowEndDevice()) {
            rvSeasons.itemAnimator = null
            rvEpisodes.itemAnimator = null
            rvSuggested.setItemViewCacheSize(10)
        }

        btnWatch.setOnClickListener {
            continueOrOpenFullScreen()
        }
        // The mini player starts or pauses on a click.
        playerView.setOnClickListener { togglePlayback() }
        tvSynopsis.setOnClickListener { openFullSynopsis() }

        // Botão Favoritos
        btnFavorite.setOnClickListener {
            // Flips the local flag and the label before persisting. The stored name is whatever
            // the title view currently shows.
            isFavorite = !isFavorite
            updateFavoriteUI()
            val name = tvTitle.text.toString()
            HistoryManager.toggleFavorite(
                this, HistoryItem(
                    id = currentSeriesId,
                    name = name,
                    icon = currentCover,
                    type = ContentType.SERIES,
                    categoryId = currentCategoryId
                )
            )
            Toast.makeText(this, if(isFavorite) "Adicionado aos favoritos" else "Removido dos favoritos", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns the restorer's result, and fetchSuggestedSeries stops when this is false.
     */
    private fun ensureVodCatalogAvailable(): Boolean {
        return CatalogMemoryRestorer.restoreIfVodMissing(this)
    }

    private fun initializePlayer() {
        if (player == null) {
            val client = UnitVApp.instance.networkManager.streamingOkHttpClient

            val dataSourceFactory = OkHttpDataSource.Factory(client)
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36")

            val mediaSourceFactory = DefaultMediaSourceFactory(this)
                .setDataSourceFactory(dataSourceFactory)

            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    20_000, // minBufferMs: Buffer mínimo
                    120_000, // maxBufferMs
                    2_500,   // bufferForPlaybackMs
                    6_000    // bufferForPlaybackAfterRebufferMs
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()

            player = ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .build()

            playerView.player = player
            player?.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {

                    ivPlayIcon.visibility = if (isPlaying) View.GONE else View.VISIBLE
                    ivPlaceholder.visibility = if (isPlaying) View.GONE else View.VISIBLE
                }
                override fun onPlaybackStateChanged(state: Int) {
                    pbMiniLoading.visibility =
                        if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                    if (state == Player.STATE_ENDED) {
                        saveSeriesEpisodeProgress()
                        updateWatchButton()
                        rvEpisodes.adapter?.notifyDataSetChanged()
                    }
                    if (state == Player.STATE_READY) {
                        maybeOfferResumeForCurrentEpisode()
                    }
                }
            })
        }
    }

    /**
     * Offers resume only when at least 5,000 ms are stored for the current episode. For example,
     * 4,999 ms saved shows nothing, while 90,000 ms opens a dialog to seek to 90 s or clear the
     * progress and start at 0.
     */
    private fun maybeOfferResumeForCurrentEpisode() {
        if (resumePromptConsumedForMedia) return
        if (currentSeriesId <= 0 || currentEpisodeId.isEmpty()) return
        val key = PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, currentEpisodeId)
        val savedMs = PlaybackProgressStore.getMs(this, key)
        if (savedMs < 5_000L) return
        // Set before the dialog opens, so further READY state changes for the same episode do not
        // open a second dialog.
        resumePromptConsumedForMedia = true
        showResumePlaybackDialog(
            positionMs = savedMs,
            onContinue = {
                player?.seekTo(savedMs)
                player?.playWhenReady = true
                player?.play()
                ivPlaceholder.visibility = View.GONE
            },
            onFromStart = {
                PlaybackProgressStore.clear(this, key)
                player?.seekTo(0L)
                player?.playWhenReady = true
                player?.play()
                ivPlaceholder.visibility = View.GONE
            }
        )
    }

    /**
     * Flattens all seasons into one list. Season keys sort numerically, and non-numeric keys count
     * as Int.MAX_VALUE and keep their map order. Inside each season, episodes sort by episodeNum
     * (null counts as 0) and then by id. For example, keys "10", "2" and "Extras" come out as 2,
     * 10, Extras, not in string order. The list is rebuilt on every call.
     */
    private fun episodesInPlaybackOrder(): List<Episode> {
        if (episodesMap.isEmpty()) return emptyList()
        val out = ArrayList<Episode>()
        for (seasonKey in episodesMap.keys.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }) {
            val list = episodesMap[seasonKey] ?: emptyList()
            out.addAll(
                list.sortedWith(
                    compareBy<Episode> { it.episodeNum ?: 0 }.thenBy { it.id ?: "" }
                )
            )
        }
        return out
    }

    /**
     * Skips episodes with a blank or null id, trims the extension and defaults it to mp4, and
     * gives each entry its player title. openFullScreen serializes the result to JSON for
     * PlayerActivity.
     */
    private fun episodeRefsForPlayer(): List<SeriesEpisodeRef> =
        episodesInPlaybackOrder().mapNotNull { ep ->
            val id = ep.id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val ext = ep.containerExtension?.trim()?.takeIf { it.isNotEmpty() } ?: "mp4"
            SeriesEpisodeRef(
                id = id,
                ext = ext,
                title = playerContentTitleForEpisode(ep)
            )
        }

    /**
     * Moves to the next episode in playback order, which can cross into the next season. For [a,
     * b, c], current b plays c, while current c, or an id not in the list (index -1), shows the
     * no-next-episode toast.
     */
    private fun playNextEpisode() {
        val ordered = episodesInPlaybackOrder()
        val idx = ordered.indexOfFirst { it.id == currentEpisodeId }
        if (idx >= 0 && idx < ordered.lastIndex) {
            playEpisode(ordered[idx + 1])
            rvEpisodes.adapter?.notifyDataSetChanged()
        } else {
            Toast.makeText(this, "Não há próximo episódio", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateFavoriteUI() {
        btnFavorite.text = if (isFavorite) "✓ Favoritos" else "＋ Favoritos"
    }

    /**
     * Resets the text fields and loads images from the cover and catalog only. The API backdrops
     * come later from fetchSeriesInfo.
     */
    private fun loadSeries(name: String, cover: String?) {
        ensureVodCatalogAvailable()
        hydrateCurrentSeriesMetadata()
        val currentSeries = findCurrentSeries()

        // A blank intent name falls back to the catalog name, or to an empty string.
        tvTitle.text = name.ifBlank { currentSeries?.name.orEmpty() }
        currentGenre = ""
        fullSynopsis = ""

        // Reseta os textos de detalhes
        tvRating.text = ""
        tvSubtitle.text = "" // Preenchido pela API
        tvGenresList.text = ""
        tvSynopsis.text = "Carregando informações..."

        // The third argument is null because the API backdrops are not known yet.
        val imageCandidates = seriesDetailImageCandidates(cover, currentSeries, null)

        // Carrega Imagem Central com fallback rápido para a capa da série da lista.
        ivPlaceholder.setBackgroundColor(Color.TRANSPARENT)
        ivPlaceholder.background = null
        // Constrained devices use chained fallback requests for both the poster (500x750 with 12dp
        // corners) and the backdrop (960x540). Other devices load the cover directly, with the
        // gallery icon on error, and chain only a 1280x720 backdrop.
        if (isLegacyLowEndDevice()) {
            val safeCover = buildImageFallbackRequest(imageCandidates) { url ->
                Glide.with(this)
                    .load(url)
                    .override(500, 750)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(CenterCrop(), RoundedCorners(dp(12)))
            }
            safeCover.into(ivPlaceholder)
            val safeBackdrop = buildImageFallbackRequest(imageCandidates) { url ->
                Glide.with(this)
                    .load(url)
                    .override(960, 540)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
            }
            safeBackdrop.into(ivBg)
        } else {
            Glide.with(this)
                .load(normalizeMediaImageUrl(cover))
                .override(500, 750)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(CenterCrop(), RoundedCorners(dp(12)))
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_gallery)
                .into(ivPlaceholder)
            buildImageFallbackRequest(imageCandidates) { url ->
                Glide.with(this)
                    .load(url)
                    .override(1280, 720)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
            }.into(ivBg)
        }

        ivPlaceholder.visibility = View.VISIBLE
        ivPlayIcon.visibility    = View.VISIBLE
    }

    /**
     * Applies the local genre and synopsis defaults first, so the screen has text even if the
     * request fails, then enqueues get_series_info asynchronously.
     */
    private fun fetchSeriesInfo() {
        ensureVodCatalogAvailable()
        applyLocalSeriesInfoFallback(force = true)
        // The captured id lets both callbacks drop a response for a series the user has already
        // left through a suggestion click.
        val sid = currentSeriesId
        repository.getXtreamApi(currentDns).getSeriesInfo(currentUser, currentPass, "get_series_info", sid)
            .enqueue(FetchSeriesInfoCallback(sid, this))
    }

    /**
     * Creates a new adapter each time, and season clicks rebuild the episode grid for that key.
     */
    fun updateSeasonsAdapter() {
        rvSeasons.adapter = SeasonsAdapter(seasons) { seasonKey ->
            updateEpisodesAdapter(seasonKey)
        }
    }

    /**
     * Marks the season as selected and rebinds the season row so its highlight moves. Episodes are
     * sorted as in episodesInPlaybackOrder, and a click both selects the episode and opens the
     * player.
     */
    fun updateEpisodesAdapter(seasonKey: String, focusFirst: Boolean = true) {
        selectedSeasonKey = seasonKey
        rvSeasons.adapter?.notifyDataSetChanged()
        val eps = (episodesMap[seasonKey] ?: emptyList())
            .sortedWith(compareBy<Episode> { it.episodeNum ?: 0 }.thenBy { it.id ?: "" })
        rvEpisodes.adapter = EpisodesAdapter(eps) { episode ->
            playEpisode(episode)
            openFullScreen()
        }
        if (focusFirst) {
            focusFirstEpisode()
        }
    }

    /**
     * Scrolls first, then waits 120 ms so view holder 0 exists before focusing it. If it still is
     * not laid out, the whole list takes focus.
     */
    private fun focusFirstEpisode() {
        rvEpisodes.post {
            rvEpisodes.scrollToPosition(0)
            rvEpisodes.postDelayed({
                rvEpisodes.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                    ?: rvEpisodes.requestFocus()
            }, 120L)
        }
    }

    /**
     * Tries the resume episode, then the current one, then the first in playback order. It calls
     * playEpisode only when the choice differs from the current id, then opens the player, which
     * shows a toast if nothing could be chosen.
     */
    fun continueOrOpenFullScreen() {
        val episode = resumeEpisode
            ?: currentEpisode()
            ?: episodesInPlaybackOrder().firstOrNull()
        if (episode != null && episode.id != currentEpisodeId) {
            playEpisode(episode)
        }
        openFullScreen()
    }

    /**
     * Callable from onPause, callbacks and adapters. The isInitialized guard covers the case where
     * onCreate returned before binding the views.
     */
    fun updateWatchButton() {
        if (!::btnWatch.isInitialized) return

        val current = currentEpisode()
        val lastPlayed = findLastPlayedEpisode()

        // With a current episode that has 5 s or more of progress, that episode is used. With a
        // current episode and no progress, the last-played one is used, which may be null. With no
        // current episode, the best resumable one is used, or else the last-played.
        resumeEpisode = when {
            current != null && hasResumeProgress(current) -> current
            current != null -> lastPlayed
            else -> findResumeEpisode() ?: lastPlayed
        }

        // The label says continue only when the chosen episode actually has resume progress.
        btnWatch.text = if (resumeEpisode != null && hasResumeProgress(resumeEpisode!!)) {
            "▶  Continuar"
        } else {
            "▶  Reproduzir"
        }
    }

    private fun currentEpisode(): Episode? {
        if (currentEpisodeId.isEmpty()) return null
        return episodesInPlaybackOrder().firstOrNull { it.id == currentEpisodeId }
    }

    /**
     * Prefers the stored last-played episode if it has at least 5 s of progress, otherwise the
     * latest episode in order that has progress. For example, if S1E2 and S2E1 have progress and
     * the stored id is S1E5 without progress, S2E1 is chosen.
     */
    private fun findResumeEpisode(): Episode? {
        val ordered = episodesInPlaybackOrder()
        if (ordered.isEmpty()) return null
        val lastPlayedId = PlaybackProgressStore.getLastSeriesEpisodeId(this, currentSeriesId)
        ordered.firstOrNull { it.id == lastPlayedId }
            ?.takeIf { hasResumeProgress(it) }
            ?.let { return it }
        return ordered.lastOrNull { hasResumeProgress(it) }
    }

    /**
     * Returns null when no id is stored, when the id is not in the loaded list, or when that
     * episode is marked watched without resume progress. A finished episode is therefore never
     * offered.
     */
    private fun findLastPlayedEpisode(): Episode? {
        val lastPlayedId = PlaybackProgressStore.getLastSeriesEpisodeId(this, currentSeriesId)
            ?: return null
        val episode = episodesInPlaybackOrder().firstOrNull { it.id == lastPlayedId } ?: return null
        return if (isEpisodeWatched(episode) && !hasResumeProgress(episode)) null else episode
    }

    /**
     * Adopts a stored last-played id that differs from the current one, for example after the
     * player moved on to another episode. It updates the stream URL and history, and moves the
     * visible season to that episode.
     */
    private fun syncLastPlayedEpisodeFromStore() {
        if (currentSeriesId <= 0 || episodesMap.isEmpty()) return
        val lastPlayedId = PlaybackProgressStore.getLastSeriesEpisodeId(this, currentSeriesId)
            ?.takeIf { it != currentEpisodeId }
            ?: return
        val episode = findLastPlayedEpisode() ?: return
        currentEpisodeId = lastPlayedId
        currentStreamUrl = "$currentDns/series/$currentUser/$currentPass/${episode.id}.${episode.containerExtension ?: "mp4"}"
        // The zero positions let saveSeriesHistoryForEpisode fall back to the stored progress when
        // that is 5 s or more.
        saveSeriesHistoryForEpisode(episode, positionMs = 0L, durationMs = 0L)
        updateVisibleEpisodeSeason(episode)
    }

    /**
     * When the episode's season is not in the seasons list, only the episode tiles are rebound.
     * Otherwise the row scrolls to that season and the grid is rebuilt without moving focus.
     */
    private fun updateVisibleEpisodeSeason(episode: Episode) {
        val season = seasonKeyForEpisode(episode) ?: return
        val position = seasons.indexOf(season).takeIf { it >= 0 } ?: run {
            rvEpisodes.adapter?.notifyDataSetChanged()
            return
        }
        rvSeasons.adapter?.notifyDataSetChanged()
        rvEpisodes.post {
            rvSeasons.scrollToPosition(position)
            updateEpisodesAdapter(season, false)
        }
    }

    /**
     * Uses the 5,000 ms threshold that appears throughout this class, so anything shorter counts
     * as not started.
     */
    private fun hasResumeProgress(episode: Episode): Boolean {
        val id = episode.id ?: return false
        val key = PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, id)
        return PlaybackProgressStore.getMs(this, key) >= 5_000L
    }

    private fun isEpisodeWatched(episode: Episode): Boolean {
        val id = episode.id ?: return false
        val key = PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, id)
        return PlaybackProgressStore.isWatched(this, key)
    }

    /**
     * The season comes from the numeric map key, then from episode.season, then 0, and Locale.US
     * keeps ASCII digits. Key "2" with episode 7 gives "T02E07", and key "Extras" with a null
     * season and episode 3 gives "T00E03". Values above 99 print in full, as in T01E120.
     */
    private fun seasonEpisodeLabel(episode: Episode): String {
        val season = seasonKeyForEpisode(episode)?.toIntOrNull() ?: episode.season ?: 0
        val num = episode.episodeNum ?: 0
        return String.format(Locale.US, "T%02dE%02d", season, num)
    }

    /**
     * Finds the season by linear search over the map entries and returns the first key whose list
     * holds this id. It returns null for a null id or an id that is absent.
     */
    fun seasonKeyForEpisode(episode: Episode): String? {
        val id = episode.id ?: return null
        return episodesMap.entries.firstOrNull { entry ->
            entry.value.any { it.id == id }
        }?.key
    }

    /**
     * Numeric keys come first in numeric order, and the rest follow in string order, so "2", "10",
     * "B", "A" becomes 2, 10, A, B.
     */
    fun sortedSeasonKeys(): List<String> =
        episodesMap.keys.sortedWith(
            compareBy<String> { it.toIntOrNull() ?: Int.MAX_VALUE }.thenBy { it }
        )

    /**
     * Only records the selection and does not start playback. The last-episode id is saved before
     * updateWatchButton, so findLastPlayedEpisode already sees it, and history is written with the
     * stored position for this episode.
     */
    private fun playEpisode(episode: Episode) {
        resumePromptConsumedForMedia = false
        currentEpisodeId = episode.id ?: ""
        currentStreamUrl = "$currentDns/series/$currentUser/$currentPass/${episode.id}.${episode.containerExtension ?: "mp4"}"
        PlaybackProgressStore.saveLastSeriesEpisodeId(this, currentSeriesId, currentEpisodeId)
        val key = PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, currentEpisodeId)
        val savedMs = PlaybackProgressStore.getMs(this, key)

        updateNextEpisodeButtonVisibility()
        updateWatchButton()

        saveSeriesHistoryForEpisode(episode, positionMs = savedMs, durationMs = 0L)
    }

    /**
     * Sends the URL, a start position, the ids, the ordered episode list as JSON and a title.
     * Stored progress under 5 s starts at 0, so 3,200 ms gives 0 and 95,000 ms gives 95,000.
     */
    private fun openFullScreen() {
        if (currentStreamUrl.isEmpty() || currentEpisodeId.isEmpty()) {
            Toast.makeText(this, "Selecione um episódio primeiro", Toast.LENGTH_SHORT).show()
            return
        }

        val episodesJson = Gson().toJson(episodeRefsForPlayer())
        val progressKey = PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, currentEpisodeId)
        val startMs = PlaybackProgressStore.getMs(this, progressKey).let { if (it < 5_000L) 0L else it }
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("VIDEO_URL", currentStreamUrl)
            putExtra("START_POSITION", startMs)
            putExtra("SERIES_ID", currentSeriesId)
            putExtra("EPISODE_ID", currentEpisodeId)
            putExtra("SERIES_EPISODES_JSON", episodesJson)
            putExtra("CONTENT_TITLE", playerContentTitle())
        }
        startActivity(intent)
    }

    /**
     * Opens the whole synopsis, which the details screen may show cut short.
     */
    private fun openFullSynopsis() {
        startActivity(Intent(this, SynopsisFullActivity::class.java).apply {
            putExtra("TITLE", tvTitle.text.toString())
            putExtra("SYNOPSIS", fullSynopsis)
            putExtra("META", tvSubtitle.text.toString())
        })
    }

    private fun playerContentTitle(): String {
        currentEpisode()?.let { return playerContentTitleForEpisode(it) }

        // Used when no episode matches. A blank title becomes the generic "Conteúdo" label.
        return tvTitle.text?.toString()?.takeIf { it.isNotBlank() } ?: "Conteúdo"
    }

    /**
     * Joins the series title and the label, for example "Show - T01E02". A blank title leaves just
     * the label.
     */
    private fun playerContentTitleForEpisode(episode: Episode): String =
        listOfNotNull(
            tvTitle.text?.toString()?.takeIf { it.isNotBlank() },
            seasonEpisodeLabel(episode)
        ).joinToString(" - ")

    /**
     * A cache hit is shown synchronously. Otherwise ranking from DataHolder runs on a new thread,
     * and an empty result moves on to the category-scoped repository fallback. Only non-empty
     * results are cached at this stage.
     */
    fun fetchSuggestedSeries() {
        if (!ensureVodCatalogAvailable()) return

        val key = suggestedSeriesCacheKey()
        getSuggestedSeriesFromCache(key)?.let {
            rvSuggested.adapter = SuggestedSeriesAdapter(it)
            return
        }

        Thread {
            val recommendations = buildSuggestedSeriesList(
                source = DataHolder.allSeries,
                seriesCats = DataHolder.seriesCategories
            )
            runOnUiThread {
                // The activity may be gone, or showing another series, by the time the background
                // work posts back.
                if (isFinishing || isDestroyed || key != suggestedSeriesCacheKey()) return@runOnUiThread
                if (recommendations.isNotEmpty()) {
                    putSuggestedSeriesInCache(key, recommendations)
                    rvSuggested.adapter = SuggestedSeriesAdapter(recommendations)
                } else {
                    fetchSuggestedSeriesFromRepositoryFallback(key)
                }
            }
        }.start()
    }

    private fun fetchSuggestedSeriesFromRepositoryFallback(key: String) {
        // Loads the current category, or "0" when none is known, and ranks the result off the main
        // thread.
        repository.loadSeries(currentDns, currentUser, currentPass, currentCategoryId ?: "0") { series ->
            Thread {
                buildFallbackSuggestions(series, key)
            }.start()
        }
    }

    /**
     * When ranking finds nothing, it takes a rotating window of named series other than the
     * current one, with cover-bearing ones first. The result is cached under the key of the series
     * it was started for, even when empty, and an empty result triggers the global load.
     */
    private fun buildFallbackSuggestions(source: List<SeriesStream>, key: String) {
        val recommendations = buildSuggestedSeriesList(
            source = source,
            seriesCats = DataHolder.seriesCategories
        ).ifEmpty {
            stableWindow(
                source = source
                    .filter { it.seriesId != currentSeriesId && !it.name.isNullOrBlank() }
                    .let { filtered -> if (isLegacyLowEndDevice()) filtered else filtered.filter { hasUsableMediaImageUrl(it.cover) } }
                    .sortedByDescending { hasUsableMediaImageUrl(it.cover) },
                seed = currentSeriesId,
                limit = SUGGESTED_LIMIT
            )
        }
        putSuggestedSeriesInCache(key, recommendations)
        runOnUiThread {
            if (isFinishing || isDestroyed || key != suggestedSeriesCacheKey()) return@runOnUiThread
            if (recommendations.isNotEmpty()) {
                rvSuggested.adapter = SuggestedSeriesAdapter(recommendations)
            } else {
                fetchSuggestedSeriesGlobalFallback(key)
            }
        }
    }

    /**
     * Repeats the fallback with category "0" as the last stage.
     */
    private fun fetchSuggestedSeriesGlobalFallback(key: String) {
        repository.loadSeries(currentDns, currentUser, currentPass, "0") { series ->
            Thread {
                buildGlobalSuggestions(series, key)
            }.start()
        }
    }

    /**
     * Same selection as buildFallbackSuggestions, but this is the final stage, so the adapter is
     * set even with an empty list.
     */
    private fun buildGlobalSuggestions(source: List<SeriesStream>, key: String) {
        val recommendations = buildSuggestedSeriesList(
            source = source,
            seriesCats = DataHolder.seriesCategories
        ).ifEmpty {
            stableWindow(
                source = source
                    .filter { it.seriesId != currentSeriesId && !it.name.isNullOrBlank() }
                    .let { filtered -> if (isLegacyLowEndDevice()) filtered else filtered.filter { hasUsableMediaImageUrl(it.cover) } }
                    .sortedByDescending { hasUsableMediaImageUrl(it.cover) },
                seed = currentSeriesId,
                limit = SUGGESTED_LIMIT
            )
        }
        putSuggestedSeriesInCache(key, recommendations)
        runOnUiThread {
            if (isFinishing || isDestroyed || key != suggestedSeriesCacheKey()) return@runOnUiThread
            rvSuggested.adapter = SuggestedSeriesAdapter(recommendations)
        }
    }

    /**
     * Ranks suggestions in three stages (same category, then genre match, then the broad rest)
     * after filtering the pool. It returns at most SUGGESTED_LIMIT distinct series.
     */
    private fun buildSuggestedSeriesList(
        source: List<SeriesStream>,
        seriesCats: List<Category>
    ): List<SeriesStream> {
        if (source.isEmpty()) return emptyList()

        // Id-to-name lookup used for candidates whose own categoryName is null.
        val categoryNames = seriesCats.associate {
            it.categoryId to (it.categoryName.orEmpty())
        }
        val animeCategoryIds = CategoryNameUtils.animeSeriesCategoryIds(seriesCats)
        // When the opened category is an anime category, the pool is limited to anime categories
        // and the adult filters are skipped.
        val openedCategoryIsAnime = currentCategoryId != null && animeCategoryIds.contains(currentCategoryId)
        val currentAdultCategoryIds = seriesCats
            .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName.orEmpty()) }
            .map { it.categoryId }
            .toSet()

        // Case-insensitive name checks that also exclude series outside the adult-marked
        // categories, so a title containing "xxx" is dropped.
        val adultNameFallbacks = listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico")

        var pool = if (openedCategoryIsAnime) {
            source.filter { series ->
                series.seriesId != currentSeriesId &&
                    series.categoryId != null &&
                    animeCategoryIds.contains(series.categoryId)
            }
        } else {
            source.filter { series ->
                val isMarkedAdult = currentAdultCategoryIds.contains(series.categoryId)
                val hasAdultName = adultNameFallbacks.any { (series.name ?: "").contains(it, true) }
                series.seriesId != currentSeriesId && !isMarkedAdult && !hasAdultName
            }
        }
        // Off constrained devices, hasUsableMediaImageUrl only requires a non-blank cover.
        if (!isLegacyLowEndDevice()) {
            pool = pool.filter { hasUsableMediaImageUrl(it.cover) }
        }

        // An empty pool falls back to every named series except the current one, ignoring the
        // anime and adult filters. sortedBy on !hasUsable puts series with covers first, since
        // false sorts before true.
        if (pool.isEmpty()) {
            pool = source
                .filter { it.seriesId != currentSeriesId && !it.name.isNullOrBlank() }
                .let { filtered -> if (isLegacyLowEndDevice()) filtered else filtered.filter { hasUsableMediaImageUrl(it.cover) } }
                .sortedBy { !hasUsableMediaImageUrl(it.cover) }
            return stableWindow(
                source = pool,
                seed = currentSeriesId,
                limit = SUGGESTED_LIMIT
            )
        }

        val currentTokens = genreTokens(currentGenre)
        // Sem série válida, a janela começa sempre do início
        val seed = currentSeriesId.takeIf { it > 0 } ?: 0
        // Takes up to 6 series from the first 24 of the same category, starting at a seed-rotated
        // offset.
        val sameCategory = stableWindow(
            source = pool.filter { it.categoryId == currentCategoryId }.take(SUGGESTED_POOL_LIMIT),
            seed = seed,
            limit = 6
        )

        // Without tokens this stage is empty. Otherwise it picks 4 series from other categories
        // whose name plus category name contains a token.
        val similarGenre = if (currentTokens.isEmpty()) {
            emptyList()
        } else {
            stableWindow(
                source = pool.filter { candidate ->
                    candidate.categoryId != currentCategoryId &&
                        currentTokens.any { token ->
                            "${candidate.name.orEmpty()} ${(candidate.categoryName ?: categoryNames[candidate.categoryId].orEmpty())}"
                                .contains(token, ignoreCase = true)
                        }
                }.take(SUGGESTED_POOL_LIMIT),
                seed = seed * 31,
                limit = 4
            )
        }

        // The broad stage excludes series already chosen, but because it draws from the whole pool
        // it can still include same-category ones that were not picked.
        val broad = stableWindow(
            source = pool.filter { candidate ->
                sameCategory.none { it.seriesId == candidate.seriesId } &&
                    similarGenre.none { it.seriesId == candidate.seriesId }
            }.take(SUGGESTED_POOL_LIMIT),
            seed = seed * 17,
            limit = SUGGESTED_LIMIT
        )

        // Six plus four plus twelve gives up to 22 candidates, which are deduplicated by id and
        // cut to 12, so same-category picks always lead. Constrained devices then stable-sort
        // cover-bearing series first.
        return (sameCategory + similarGenre + broad)
            .distinctBy { it.seriesId }
            .let { candidates ->
                if (isLegacyLowEndDevice()) {
                    candidates.sortedBy { !hasUsableMediaImageUrl(it.cover) }
                } else {
                    candidates
                }
            }
            .take(SUGGESTED_LIMIT)
    }

    /**
     * For example "5400|123|7|drama". Including the catalog size means a catalog of a different
     * size misses old entries, and lowercasing the genre makes case changes share an entry.
     */
    private fun suggestedSeriesCacheKey(): String = buildString {
        append(DataHolder.allSeries.size)
        append('|')
        append(currentSeriesId)
        append('|')
        append(currentCategoryId.orEmpty())
        append('|')
        append(currentGenre.lowercase(Locale.US))
    }

    /**
     * Locked because the background threads and the main thread share the map, and a get also
     * reorders an access-ordered map.
     */
    private fun getSuggestedSeriesFromCache(key: String): List<SeriesStream>? =
        synchronized(suggestedSeriesCache) {
            suggestedSeriesCache[key]
        }

    private fun putSuggestedSeriesInCache(key: String, recommendations: List<SeriesStream>) {
        synchronized(suggestedSeriesCache) {
            suggestedSeriesCache[key] = recommendations
        }
    }

    /**
     * Deterministic rotation with no repeats. For size 5, seed 7 and limit 3, the start is 2 and
     * the indices are 2, 3, 4. For seed 6 the indices are 1, 2, 3. A negative seed such as -3 also
     * gives start 2, and a limit above the size returns each item once.
     */
    private fun <T> stableWindow(source: List<T>, seed: Int, limit: Int): List<T> {
        if (source.isEmpty() || limit <= 0) return emptyList()
        val count = minOf(limit, source.size)
        val start = Math.floorMod(seed, source.size)
        return List(count) { offset -> source[(start + offset) % source.size] }
    }

    // --- CICLO DE VIDA ---
    override fun onPause() {
        super.onPause()
        player?.pause()
        StandbyHomeHelper.sendTaskHomeIfScreenOff(this)
        saveSeriesEpisodeProgress()
        updateWatchButton()
    }

    /**
     * Coming back from PlayerActivity, the store may hold a new last episode and new progress.
     * Those are re-synced here, and the tiles rebind their watched and selected backgrounds.
     */
    override fun onResume() {
        super.onResume()
        if (!OpeningSession.requirePrepared(this)) return
        ensureVodCatalogAvailable()
        hydrateCurrentSeriesMetadata()
        syncLastPlayedEpisodeFromStore()
        updateWatchButton()
        rvEpisodes.adapter?.notifyDataSetChanged()
    }

    /**
     * Saves before super.onStop.
     */
    override fun onStop() {
        saveSeriesEpisodeProgress()
        super.onStop()
    }

    /**
     * Returns without saving when there is no series, no episode, no player, or a position under 5
     * s, so a brief start never overwrites real progress. It also stores the last-played id and a
     * history entry.
     */
    private fun saveSeriesEpisodeProgress() {
        if (currentSeriesId <= 0 || currentEpisodeId.isEmpty()) return
        val p = player ?: return
        if (p.currentPosition < 5_000L) return
        PlaybackProgressStore.saveMs(
            this,
            PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, currentEpisodeId),
            p.currentPosition,
            p.duration
        )
        PlaybackProgressStore.saveLastSeriesEpisodeId(this, currentSeriesId, currentEpisodeId)
        currentEpisode()?.let {
            saveSeriesHistoryForEpisode(it, p.currentPosition, p.duration)
        }
    }

    /**
     * Picks the position for history. For example, 0 passed with 120,000 stored gives 120,000,
     * while 3,000 passed with nothing stored gives 3,000. The season comes from the episode, or
     * else from its numeric map key.
     */
    private fun saveSeriesHistoryForEpisode(episode: Episode, positionMs: Long, durationMs: Long) {
        if (currentSeriesId <= 0) return
        val episodeId = episode.id.orEmpty()
        val savedMs = if (episodeId.isBlank()) {
            0L
        } else {
            PlaybackProgressStore.getMs(
                this,
                PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, episodeId)
            )
        }
        val resolvedPosition = when {
            positionMs >= 5_000L -> positionMs
            savedMs >= 5_000L -> savedMs
            else -> positionMs
        }
        HistoryManager.addToHistory(
            this,
            HistoryItem(
                id = currentSeriesId,
                name = tvTitle.text.toString(),
                icon = currentCover,
                type = ContentType.SERIES,
                categoryId = currentCategoryId,
                positionMs = resolvedPosition,
                durationMs = durationMs,
                seasonNumber = episode.season ?: seasonKeyForEpisode(episode)?.toIntOrNull(),
                episodeNumber = episode.episodeNum,
                episodeId = episodeId
            )
        )
    }

    /**
     * Progress is saved before release, because saving reads the player's position.
     */
    override fun onDestroy() {
        saveSeriesEpisodeProgress()
        player?.release()
        super.onDestroy()
    }

    /**
     * The result is truncated, so density 1.5 turns 12 into 18 and density 1.33 turns it into 15.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Adapter variant that uses the view's own resources.
     */
    private fun dp(view: View, value: Int): Int = (value * view.resources.displayMetrics.density).toInt()

    /**
     * Splits on commas, slashes, pipes and semicolons, trims, drops tokens shorter than 3
     * characters, and maps the two sci-fi spellings to "fic". For example, "Drama, Sci-Fi / TV"
     * gives ["Drama", "fic"], and "TV" is dropped.
     */
    private fun genreTokens(genre: String): List<String> =
        genre.split(",", "/", "|", ";")
            .map { it.trim() }
            .filter { it.length >= 3 }
            .map { token ->
                when {
                    token.equals("Sci-Fi", true) || token.equals("Science Fiction", true) -> "fic"
                    else -> token
                }
            }

    /**
     * Fills only blank values, so an explicit cover or category from the intent or a suggestion
     * wins.
     */
    private fun hydrateCurrentSeriesMetadata() {
        val series = findCurrentSeries() ?: return
        if (currentCover.isNullOrBlank()) {
            currentCover = series.cover
        }
        if (currentCategoryId.isNullOrBlank()) {
            currentCategoryId = series.categoryId
        }
    }

    /**
     * Returns null for ids <= 0, attempts a catalog restore when the list is empty, then searches
     * linearly.
     */
    internal fun findCurrentSeries(): SeriesStream? {
        if (currentSeriesId <= 0) return null
        if (DataHolder.allSeries.isEmpty()) {
            ensureVodCatalogAvailable()
        }
        return DataHolder.allSeries.firstOrNull { it.seriesId == currentSeriesId }
    }

    /**
     * With force false it runs only on constrained devices, and every call here passes true. It
     * fills only blank genre and synopsis values, so API text is never overwritten.
     */
    internal fun applyLocalSeriesInfoFallback(force: Boolean = false) {
        if (isFinishing || isDestroyed || (!force && !isLegacyLowEndDevice())) return

        if (currentGenre.isBlank()) {
            currentGenre = DataHolder.seriesCategories
                .firstOrNull { it.categoryId == currentCategoryId }
                ?.categoryName
                ?.takeIf { it.isNotBlank() }
                .orEmpty()
            tvGenresList.text = currentGenre.ifBlank { "N/A" }
        }

        if (fullSynopsis.isBlank()) {
            fullSynopsis = "Sem sinopse disponível."
            tvSynopsis.text = fullSynopsis
        }
    }

    /**
     * Candidates are gathered in this order: API backdrops, catalog backdrops, the given cover,
     * then the catalog cover. Each is expanded into URL variants, duplicates are skipped and the
     * total is capped. Both branches add in the same order.
     */
    internal fun seriesDetailImageCandidates(
        cover: String?,
        series: SeriesStream?,
        extraBackdrops: List<String>?
    ): List<String> {
        val seriesId = series?.seriesId ?: currentSeriesId
        val images = mutableListOf<String>()

        if (isLegacyLowEndDevice()) {
            extraBackdrops
                ?.mapNotNull { it.trim().takeIf(String::isNotBlank) }
                ?.forEach { raw ->
                    addAllUnique(images, mediaImageFallbackUrls(raw, seriesId, preferServerFirst = true))
                }

            series?.backdropPath
                ?.mapNotNull { it.trim().takeIf(String::isNotBlank) }
                ?.forEach { raw ->
                    addAllUnique(images, mediaImageFallbackUrls(raw, seriesId, preferServerFirst = true))
                }

            addAllUnique(
                images,
                mediaImageFallbackUrls(cover?.trim(), seriesId, preferServerFirst = true)
            )
            addAllUnique(
                images,
                mediaImageFallbackUrls(series?.cover?.trim(), seriesId, preferServerFirst = true)
            )
        } else {
            extraBackdrops
                ?.mapNotNull { it.trim().takeIf(String::isNotBlank) }
                ?.forEach { raw ->
                    addAllUnique(images, mediaImageFallbackUrls(raw, seriesId, preferServerFirst = isLegacyLowEndDevice()))
                }

            series?.backdropPath
                ?.mapNotNull { it.trim().takeIf(String::isNotBlank) }
                ?.forEach { raw ->
                    addAllUnique(images, mediaImageFallbackUrls(raw, seriesId, preferServerFirst = isLegacyLowEndDevice()))
                }

            addAllUnique(
                images,
                mediaImageFallbackUrls(cover?.trim(), seriesId, preferServerFirst = isLegacyLowEndDevice())
            )
            addAllUnique(
                images,
                mediaImageFallbackUrls(series?.cover?.trim(), seriesId, preferServerFirst = isLegacyLowEndDevice())
            )
        }

        // Caps the list, which also bounds the length of the Glide error chain built from it.
        return images.take(14)
    }

    /**
     * Skips blanks and keeps each URL at its first position.
     */
    private fun addAllUnique(target: MutableList<String>, values: List<String>) {
        values.forEach { value ->
            if (value.isNotBlank() && value !in target) {
                target += value
            }
        }
    }

    /**
     * Off constrained devices it only trims. On them it rewrites these image.tmdb.org size
     * segments: w1280 and original become w780, and w342 becomes w500. The https scheme also
     * becomes http, so …/original/x.jpg becomes …/w780/x.jpg served over http.
     */
    private fun normalizeMediaImageUrl(url: String?): String? {
        var clean = url?.trim()?.takeIf { it.isNotBlank() } ?: return null
        if (!isLegacyLowEndDevice()) return clean

        if (clean.contains("image.tmdb.org", ignoreCase = true)) {
            clean = clean
                .replace("/w1280/", "/w780/", ignoreCase = true)
                .replace("/original/", "/w780/", ignoreCase = true)
                .replace("/w342/", "/w500/", ignoreCase = true)
        }
        if (clean.startsWith("https://", ignoreCase = true)) {
            return clean.replace("https://", "http://", ignoreCase = true)
        }
        return clean
    }

    /**
     * Builds from the last candidate backwards, so [a, b, c] becomes
     * a.error(b.error(c.error(bg_main))) and each failure tries the next URL. An empty list yields
     * a single request for null that ends in bg_main.
     */
    internal fun buildImageFallbackRequest(
        candidates: List<String>,
        builder: (String?) -> RequestBuilder<Drawable>
    ): RequestBuilder<Drawable> {
        val items: List<String?> = candidates.ifEmpty { listOf(null) }
        var request = builder(items.last()).error(R.drawable.bg_main)
        for (i in items.size - 2 downTo 0) {
            request = builder(items[i]).error(request)
        }
        return request
    }

    /**
     * Sorts URL variants into server, other and image.tmdb.org buckets. The server bucket is used
     * only on constrained devices and only for URLs containing the server host. The sets keep
     * insertion order and drop duplicates.
     */
    private fun mediaImageFallbackUrls(
        url: String?,
        seriesId: Int,
        preferServerFirst: Boolean
    ): List<String> {
        val clean = url?.trim()?.takeIf { it.isNotBlank() } ?: return emptyList()
        val tmdbUrls = linkedSetOf<String>()
        val serverUrls = linkedSetOf<String>()
        val otherUrls = linkedSetOf<String>()

        fun add(value: String?) {
            val item = value?.trim()?.takeIf { it.isNotBlank() } ?: return
            when {
                item.contains("image.tmdb.org", ignoreCase = true) -> tmdbUrls += item
                isLegacyLowEndDevice() && isLikelyServerImageUrl(item) -> serverUrls += item
                else -> otherUrls += item
            }
        }

        // The normalized form goes in first so it outranks the raw URL within its bucket.
        add(normalizeMediaImageUrl(clean))
        add(clean)

        // Iterates a snapshot because add() grows the sets. Only the URLs present before this loop
        // get a scheme-swapped twin.
        for (candidate in (serverUrls + otherUrls + tmdbUrls).toList()) {
            when {
                candidate.startsWith("https://", ignoreCase = true) -> {
                    add(candidate.replace("https://", "http://", ignoreCase = true))
                }
                candidate.startsWith("http://", ignoreCase = true) -> {
                    add(candidate.replace("http://", "https://", ignoreCase = true))
                }
            }
        }

        // For each tmdb URL that contains one of these size segments, all five sizes are added.
        // For example, /w500/ adds the w342, w780, w1280 and original variants, and the set
        // ignores the duplicate w500. A URL with no listed size gains nothing.
        val tmdbSizes = listOf("w342", "w500", "w780", "w1280", "original")
        for (candidate in tmdbUrls.toList()) {
            if (!candidate.contains("image.tmdb.org", ignoreCase = true)) continue
            for (currentSize in tmdbSizes) {
                if (!candidate.contains("/$currentSize/", ignoreCase = true)) continue
                tmdbSizes.forEach { size ->
                    add(candidate.replace("/$currentSize/", "/$size/", ignoreCase = true))
                }
            }
        }

        // Returns server variants first, then others, then tmdb ones, keeping only usable URLs and
        // at most 12.
        return (serverUrls + otherUrls + tmdbUrls)
            .filter(::hasUsableMediaImageUrl).distinct().take(12)
    }

    /**
     * Strips the scheme, trailing slashes, any path and the port from currentDns to get the host.
     * A blank host never matches, and the match is a plain substring test.
     */
    private fun isLikelyServerImageUrl(url: String): Boolean {
        val host = currentDns
            .removePrefix("https://")
            .removePrefix("http://")
            .trimEnd('/')
            .substringBefore('/')
            .substringBefore(':')
        if (host.isBlank()) return false
        return url.contains(host, ignoreCase = true)
    }

    internal fun hasUsableMediaImageUrl(url: String?): Boolean {
        val clean = url?.trim() ?: return false
        if (!isLegacyLowEndDevice()) return clean.isNotBlank()
        if (clean.length < 8) return false

        val lower = clean.lowercase(Locale.US)
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false

        val badPatterns = listOf(
            "no_image", "noimage", "no-img", "nopic", "no-pic",
            "placeholder", "default_poster", "defaultposter",
            "sem-capa", "sem_capa", "null.", "/null", "undefined"
        )
        return badPatterns.none { lower.contains(it) }
    }

    /**
     * True only for Android 7.1 or older (SDK 25) running on hardware whose manufacturer, model,
     * hardware or board text contains one of these chip hints. An Android 9 box with the same chip
     * returns false. It is recomputed on every call.
     */
    private fun isLegacyLowEndDevice(): Boolean {
        val hardwareHint = listOf(
            Build.MANUFACTURER,
            Build.MODEL,
            Build.HARDWARE,
            Build.BOARD
        ).joinToString(" ").lowercase(Locale.US)
        val oldAndroid = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
        val knownConstrainedSoc = hardwareHint.contains("allwinner") ||
            hardwareHint.contains("sun8i") ||
            hardwareHint.contains("h3") ||
            hardwareHint.contains("rockchip") ||
            hardwareHint.contains("rk312") ||
            hardwareHint.contains("rk322") ||
            hardwareHint.contains("rk328") ||
            hardwareHint.contains("rk336") ||
            hardwareHint.contains("rk33")

        return oldAndroid && knownConstrainedSoc
    }

    // --- ADAPTERS ---
    inner class EpisodesAdapter(private val list: List<Episode>, val onClick: (Episode) -> Unit) : RecyclerView.Adapter<EpisodesAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tv: TextView = v.findViewById(R.id.tv_episode_num)
            val btn: View = v.findViewById(R.id.layout_episode_item)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false))
        /**
         * Background priority is watched, then current, then normal, so a watched current episode
         * shows the watched style. After the click, every tile rebinds to move the selection
         * style.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val ep = list[position]
            holder.tv.text = seasonEpisodeLabel(ep)
            holder.btn.setBackgroundResource(
                when {
                    isEpisodeWatched(ep) -> R.drawable.bg_episode_watched_selector
                    ep.id == currentEpisodeId -> R.drawable.bg_episode_selected_selector
                    else -> R.drawable.bg_episode_normal_selector
                }
            )
            holder.btn.setOnClickListener { onClick(ep); notifyDataSetChanged() }
        }
        override fun getItemCount() = list.size
    }

    /**
     * Highlights the season equal to selectedSeasonKey and passes clicks to the activity.
     */
    inner class SeasonsAdapter(private val list: List<String>, val onClick: (String) -> Unit) : RecyclerView.Adapter<SeasonsAdapter.VH>() {
        /**
         * Starts at 0 on every new adapter. It only decides which rows are rebound, while the
         * highlight itself follows selectedSeasonKey.
         */
        private var selectedPos = 0
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val tv: TextView = v.findViewById(R.id.tv_season_name) }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_season, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.tv.text = "Temporada ${list[position]}"
            holder.itemView.isSelected =
                list[position] == selectedSeasonKey
            // One color marks the selected season and the other marks the rest.
            holder.tv.setTextColor(
                if (holder.itemView.isSelected) -0xC47D0A else Color.WHITE
            )
            // A focused row, or an unselected one, uses the plain color, so focus overrides the
            // selected color.
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                holder.tv.setTextColor(
                    if (hasFocus || !holder.itemView.isSelected) Color.WHITE else -0xC47D0A
                )
            }
            holder.itemView.setOnClickListener {
                val old = selectedPos
                selectedPos = holder.adapterPosition
                notifyItemChanged(old)
                notifyItemChanged(selectedPos)
                // updateEpisodesAdapter, reached through onClick, sets selectedSeasonKey and
                // rebinds every row, which is what moves the highlight.
                onClick(list[position])
            }
        }
        override fun getItemCount() = list.size
    }

    /**
     * Starts, pauses or resumes the mini player on the current episode, choosing the resume or
     * first episode when none is selected; a different episode is loaded first.
     */
    private fun togglePlayback() {
        if (currentStreamUrl.isEmpty()) (resumeEpisode ?: episodesInPlaybackOrder().firstOrNull())?.let { playEpisode(it) }
        if (currentStreamUrl.isEmpty()) return
        initializePlayer()
        PlayerMediaItemFactory.togglePlayback(player ?: return, currentStreamUrl)
    }
    fun updateNextEpisodeButtonVisibility() {}

    /**
     * Shows suggestion posters. A click switches this same activity to the chosen series.
     */
    inner class SuggestedSeriesAdapter(private val list: List<SeriesStream>) : RecyclerView.Adapter<SuggestedSeriesAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.iv_poster)
            val tv: TextView  = v.findViewById(R.id.tv_name)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_series_detail_recommended, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            // Pressing D-pad up from a suggestion moves focus to the episode grid.
            holder.itemView.nextFocusUpId = R.id.rv_episodes
            holder.tv.text = item.name ?: ""
            // Clears the recycled holder's previous poster before the new load.
            holder.iv.setImageDrawable(null)
            holder.iv.setBackgroundColor(Color.TRANSPARENT)
            // Constrained devices chain 220x330 fallbacks, while others load the normalized cover
            // at 260x390 with bg_main on error.
            if (isLegacyLowEndDevice()) {
                buildImageFallbackRequest(mediaImageFallbackUrls(item.cover, item.seriesId, preferServerFirst = isLegacyLowEndDevice())) { url ->
                    Glide.with(holder.itemView.context)
                        .load(url)
                        .override(220, 330)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .transform(CenterCrop(), RoundedCorners(dp(holder.itemView, 12)))
                }.into(holder.iv)
            } else {
                Glide.with(holder.itemView.context)
                    .load(normalizeMediaImageUrl(item.cover))
                    .override(260, 390)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .transform(CenterCrop(), RoundedCorners(dp(holder.itemView, 12)))
                    .error(R.drawable.bg_main)
                    .into(holder.iv)
            }

            // Resets per-series state in place. The ids must change before hydrate, the favorite
            // lookup and fetchSeriesInfo, whose captured id then drops responses for the old
            // series. Clearing seasons and removing the episode adapter keeps the old lists from
            // showing.
            holder.itemView.setOnClickListener {
                currentSeriesId   = item.seriesId
                currentCategoryId = item.categoryId
                currentCover      = item.cover
                currentEpisodeId  = ""
                currentStreamUrl  = ""
                currentGenre      = ""
                episodesMap       = emptyMap()
                resumeEpisode     = null
                selectedSeasonKey = null
                updateWatchButton()
                hydrateCurrentSeriesMetadata()

                ivPlaceholder.visibility = View.VISIBLE
                ivPlayIcon.visibility    = View.VISIBLE

                isFavorite = HistoryManager.isFavorite(this@SeriesDetailsActivity, currentSeriesId, ContentType.SERIES)
                updateFavoriteUI()
                loadSeries(item.name ?: "", item.cover)
                seasons.clear()
                rvSeasons.adapter?.notifyDataSetChanged()
                rvEpisodes.adapter = null
                fetchSeriesInfo()
                fetchSuggestedSeries()

                HistoryManager.addToHistory(
                    this@SeriesDetailsActivity,
                    HistoryItem(
                        id = currentSeriesId,
                        name = item.name ?: "",
                        icon = currentCover,
                        type = ContentType.SERIES,
                        categoryId = currentCategoryId,
                        episodeId = PlaybackProgressStore.getLastSeriesEpisodeId(this@SeriesDetailsActivity, currentSeriesId)
                    )
                )
            }
        }
        override fun getItemCount() = list.size
    }

    companion object {
        /**
         * Maximum number of suggestions shown, which is also the size of the broad stage window.
         */
        private const val SUGGESTED_LIMIT = 12
        /**
         * Only the first 24 matches of each stage's filter are fed to stableWindow.
         */
        private const val SUGGESTED_POOL_LIMIT = 24

        /**
         * The third constructor argument makes the map access-ordered, so removeEldestEntry evicts
         * the least recently used key once there are more than 80. Being in the companion object,
         * the map is shared by every instance of this activity.
         */
        private val suggestedSeriesCache = object : LinkedHashMap<String, List<SeriesStream>>(32, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<SeriesStream>>?): Boolean =
                size > 80
        }
    }
}
