/*
 * Shows one VOD movie from an Xtream-style server: poster, backdrop, metadata, a mini player, a
 * resume or watch button, a favorite toggle and a row of suggested movies. Server address and
 * credentials come from the XTREAM_PREFS preferences and are combined with the stream id and
 * container into the playback URL. State for the shown movie lives in mutable fields that the
 * intent fills first, and a suggestion click later resets them and runs the same load sequence.
 * Image loading, URL cleanup and suggestion sizes branch on isLegacyLowEndDevice. Suggestions are
 * built on a worker thread and kept in a shared, bounded cache.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale

/**
 * A single activity instance can show several movies in turn, because clicking a suggestion swaps
 * the current fields rather than opening a new screen.
 */
class MovieDetailsActivity : AppCompatActivity() {

    /**
     * Taken from the application singleton when the activity is constructed, so UnitVApp.instance
     * must be set before this screen opens.
     */
    private val repository = UnitVApp.instance.repository
    private lateinit var playerView: PlayerView

    /**
     * Created lazily by initializePlayer on the first toggle and set back to null by
     * releasePlayer, so every use has to allow for null.
     */
    private var player: ExoPlayer? = null
    
    /**
     * The internal view and state fields can be reached from other code in the module, such as the
     * MovieBasicInfoCallback that receives this activity.
     */
    internal lateinit var ivPlaceholder: ImageView
    private lateinit var ivPlayIcon: ImageView
    internal lateinit var ivBg: ImageView
    private lateinit var tvTitle: TextView
    
    internal lateinit var tvRating: TextView
    internal lateinit var tvSubtitle: TextView
    internal lateinit var tvGenresList: TextView
    internal lateinit var tvDirector: TextView
    internal lateinit var tvCast: TextView
    internal lateinit var tvSynopsis: TextView
    
    private lateinit var btnFullScreen: TextView
    private lateinit var btnLanguage: TextView
    private lateinit var btnResolution: TextView
    private lateinit var btnFavorite: TextView
    
    private lateinit var rvSuggested: RecyclerView

    /**
     * Stays -1 until onCreate reads STREAM_ID, and methods that take a stream id treat values of
     * zero or less as "no movie".
     */
    internal var currentStreamId: Int = -1
    /**
     * Set by setupPlayerSilently; while it is empty, togglePlayback does nothing and
     * openFullScreen shows a wait message instead of starting the player screen.
     */
    private var currentStreamUrl: String = ""
    private var currentDns = ""
    private var currentUser = ""
    private var currentPass = ""
    private var isFavorite = false
    internal var fullSynopsis = ""
    /**
     * Used as the file extension of the stream URL; setupPlayerSilently swaps blank or "null"
     * values for the catalog's value or mp4.
     */
    private var currentContainer = "mp4"
    private var currentCategoryId = ""
    internal var currentIcon: String? = null
    /**
     * Filled from the category name by applyLocalMovieInfoFallback, passed to the synopsis screen,
     * split into tokens for genre suggestions and made part of the suggestion cache key.
     */
    internal var currentGenre: String = ""
    /**
     * When true, suggestions come only from kids categories and no other movie is offered.
     */
    private var isKidsContent = false
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_movie_details)
        ImmersiveModeHelper.enableForTouchDevices(this)

        // The credentials must be read before setupPlayerSilently runs, because the stream URL is
        // built from them.
        val prefs: SharedPreferences = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        currentDns = prefs.getString("DNS", "") ?: ""
        currentUser = prefs.getString("USER", "") ?: ""
        currentPass = prefs.getString("PASS", "") ?: ""

        // Restoring the VOD catalog first lets the later lookups in DataHolder find this movie and
        // its category.
        ensureVodCatalogAvailable()
        initUI()

        // currentStreamId has to be set before hydrateCurrentMovieMetadata, because
        // findCurrentMovie returns null for ids of zero or less.
        currentStreamId = intent.getIntExtra("STREAM_ID", -1)
        val streamName = intent.getStringExtra("MOVIE_NAME") ?: ""
        currentIcon = intent.getStringExtra("STREAM_ICON")
        currentContainer = intent.getStringExtra("CONTAINER") ?: "mp4"
        currentCategoryId = intent.getStringExtra("CATEGORY_ID") ?: ""
        hydrateCurrentMovieMetadata()
        // Worked out after hydration, so a blank CATEGORY_ID extra can still be filled from the
        // catalog entry.
        isKidsContent = isKidsCategory(currentCategoryId)
        
        isFavorite = HistoryManager.isFavorite(this, currentStreamId, ContentType.VOD)
        updateFavoriteUI()
        updateButtonTextAndFocus(currentStreamId)

        // Starting the page runs in this order: poster and title, the stream URL without starting
        // playback, then the remote details request and the suggestion build.
        loadMovie(streamName, currentIcon)
        setupPlayerSilently(currentStreamId, currentContainer)
        fetchMovieBasicInfo()
        fetchSuggestedMovies()

        // Opening the page records it in history while keeping any saved position, so a resume
        // point is not overwritten with zero.
        val pos = PlaybackProgressStore.getMs(this, PlaybackProgressStore.vodKey(currentStreamId))
        HistoryManager.addToHistory(this, HistoryItem(currentStreamId, streamName, currentIcon, ContentType.VOD, container = currentContainer, categoryId = currentCategoryId, positionMs = pos))
    }

    override fun onResume() {
        super.onResume()
        // After coming back, perhaps from the full-screen player, the catalog and metadata are
        // checked again and the button label is refreshed from the progress that was saved.
        ensureVodCatalogAvailable()
        hydrateCurrentMovieMetadata()
        updateButtonTextAndFocus(currentStreamId)
    }

    private fun ensureVodCatalogAvailable(): Boolean {
        // Returns the result of the restorer; fetchSuggestedMovies stops when this is false.
        return CatalogMemoryRestorer.restoreIfVodMissing(this)
    }

    private fun isKidsCategory(categoryId: String): Boolean {
        // An empty id or an id missing from the loaded categories counts as not kids; a category
        // whose name marks it as both kids and adult also counts as not kids.
        if (categoryId.isEmpty()) return false
        val category = DataHolder.vodCategories.firstOrNull { it.categoryId == categoryId } ?: return false
        return CategoryNameUtils.isKidsVodCategoryName(category.categoryName ?: "") &&
            !CategoryNameUtils.isAdultCategoryName(category.categoryName ?: "")
    }

    private fun initUI() {
        playerView = findViewById(R.id.mini_player_view)
        ivPlaceholder = findViewById(R.id.iv_player_placeholder)
        ivPlayIcon = findViewById(R.id.iv_play_icon_center)
        ivBg = findViewById(R.id.iv_bg_wallpaper)
        tvTitle = findViewById(R.id.tv_title)
        tvRating = findViewById(R.id.tv_rating)
        tvSubtitle = findViewById(R.id.tv_subtitle)
        tvGenresList = findViewById(R.id.tv_genres_list)
        tvDirector = findViewById(R.id.tv_director)
        tvCast = findViewById(R.id.tv_cast)
        tvSynopsis = findViewById(R.id.tv_synopsis)
        btnFullScreen = findViewById(R.id.btn_full_screen)
        btnLanguage = findViewById(R.id.btn_language)
        btnResolution = findViewById(R.id.btn_resolution)
        btnFavorite = findViewById(R.id.btn_favorite)
        rvSuggested = findViewById(R.id.rv_suggested)

        // Turning off item animations and raising the view cache keeps scrolling smooth in the
        // horizontal row; legacy devices get a cache of 10 instead of 12.
        rvSuggested.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvSuggested.itemAnimator = null
        rvSuggested.setItemViewCacheSize(12)
        if (isLegacyLowEndDevice()) rvSuggested.setItemViewCacheSize(10)

        btnFullScreen.setOnClickListener {
            // Any saved position under 5000 ms starts at 0. For example, 3200 ms starts from the
            // beginning, while 65000 ms resumes at 65000.
            val pos = PlaybackProgressStore.getMs(this, PlaybackProgressStore.vodKey(currentStreamId))
            openFullScreen(if (pos < 5000L) 0L else pos)
        }
        // The mini player starts or pauses on a click.
        playerView.setOnClickListener { togglePlayback() }
        tvSynopsis.setOnClickListener { openFullSynopsis() }
        // Both buttons only show fixed toasts, with language Pt and resolution 720p; they do not
        // change the stream.
        btnLanguage.setOnClickListener { Toast.makeText(this, "Linguagem: Pt", Toast.LENGTH_SHORT).show() }
        btnResolution.setOnClickListener { Toast.makeText(this, "Resolução: 720p", Toast.LENGTH_SHORT).show() }
        btnFavorite.setOnClickListener {
            // The flag and star icon flip at once, before HistoryManager stores the change, and
            // the item uses the title currently on screen.
            isFavorite = !isFavorite
            updateFavoriteUI()
            val item = HistoryItem(currentStreamId, tvTitle.text.toString(), currentIcon, ContentType.VOD, container = currentContainer, categoryId = currentCategoryId)
            HistoryManager.toggleFavorite(this, item)
            Toast.makeText(this, if (isFavorite) "Adicionado aos favoritos" else "Removido dos favoritos", Toast.LENGTH_SHORT).show()
        }
    }

    private fun initializePlayer() {
        if (player == null) {
            // Streams load through the app's shared streaming OkHttp client with a fixed
            // desktop-browser User-Agent.
            val dataSourceFactory = OkHttpDataSource.Factory(
                UnitVApp.instance.networkManager.streamingOkHttpClient,
            ).setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36")

            val mediaSourceFactory = DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory)

            // The buffer aims at 20 to 120 s of media, starts playback after 2.5 s and resumes
            // after a rebuffer at 6 s; time thresholds take priority over byte size.
            player = ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(20000, 120000, 2500, 6000).setPrioritizeTimeOverSizeThresholds(true).build())
                .build()

            playerView.player = player

            player?.addListener(object : Player.Listener {
                // The poster and play icon cover the player view whenever playback is not running,
                // and that includes buffering and pause.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    ivPlayIcon.visibility = if (isPlaying) View.GONE else View.VISIBLE
                    ivPlaceholder.visibility = if (isPlaying) View.GONE else View.VISIBLE
                }
            })
        }
    }

    /**
     * Starts, pauses or resumes the mini player on the current movie; another movie is loaded
     * first.
     */
    private fun togglePlayback() {
        if (currentStreamUrl.isEmpty()) return
        // The player is created on the first tap only, so opening the page streams nothing until
        // the user asks.
        initializePlayer()
        PlayerMediaItemFactory.togglePlayback(player ?: return, currentStreamUrl)
    }

    /**
     * Opens the whole synopsis, which the details screen may show cut short.
     */
    private fun openFullSynopsis() {
        startActivity(Intent(this, SynopsisFullActivity::class.java).apply {
            putExtra("TITLE", tvTitle.text.toString())
            putExtra("SYNOPSIS", fullSynopsis)
            putExtra("META", currentGenre)
        })
    }

    /**
     * Safe to call twice; onStop and onDestroy both call it, and the second call only clears an
     * already null player.
     */
    private fun releasePlayer() {
        player?.release()
        player = null
        playerView.player = null
    }

    private fun updateButtonTextAndFocus(streamId: Int) {
        // Ids of zero or less leave the button label as it was.
        if (streamId <= 0) return
        val saveKey = PlaybackProgressStore.vodKey(streamId)
        val savedPos = PlaybackProgressStore.getMs(this, saveKey)
        
        // A position of at least 5000 ms shows "Continuar" with the resume label; anything shorter
        // shows "Assistir", which matches the 5 s cut in the full-screen click handler.
        if (savedPos >= 5000L) {
            btnFullScreen.text = "Continuar ${PlaybackProgressStore.formatResumeLabel(savedPos)}"
        } else {
            btnFullScreen.text = "Assistir"
        }
        
        // Posting the focus request makes it run after the current layout work, so the watch
        // button is focused for remote or D-pad navigation.
        btnFullScreen.post { btnFullScreen.requestFocus() }
    }

    private fun updateFavoriteUI() {
        btnFavorite.setCompoundDrawablesWithIntrinsicBounds(if (isFavorite) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off, 0, 0, 0)
    }

    private fun loadMovie(name: String, icon: String?) {
        ensureVodCatalogAvailable()
        hydrateCurrentMovieMetadata()
        val currentMovie = findCurrentMovie()

        // An empty intent name falls back to the catalog name of the movie.
        tvTitle.text = name.ifBlank { currentMovie?.name ?: "" }
        // Rating, genre and synopsis are reset to placeholders here, so text left from the
        // previously shown movie never stays while the details request is still running.
        tvRating.text = "0.0"
        tvGenresList.text = "N/A"
        fullSynopsis = ""
        tvSynopsis.text = "Synopsis : Carregando..."

        val imageUrls = movieDetailImageCandidates(icon, currentMovie)
        ivPlaceholder.setBackgroundColor(Color.TRANSPARENT)
        ivPlaceholder.background = null
        // Legacy devices try a chain of candidate URLs one after another. Other devices load only
        // the cleaned icon URL and show the gallery icon when it fails.
        if (isLegacyLowEndDevice()) {
            buildImageFallbackRequest(imageUrls) { url ->
                Glide.with(this).load(url).override(500, 750).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(CenterCrop(), RoundedCorners(dp(12)))
            }.into(ivPlaceholder)
            buildImageFallbackRequest(imageUrls) { url ->
                Glide.with(this).load(url).override(960, 540).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
            }.into(ivBg)
        } else {
            val posterUrl = normalizeMediaImageUrl(icon)
            Glide.with(this).load(posterUrl).override(500, 750).diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(CenterCrop(), RoundedCorners(dp(12))).placeholder(android.R.drawable.ic_menu_gallery).error(android.R.drawable.ic_menu_gallery).into(ivPlaceholder)
            Glide.with(this).load(posterUrl).override(960, 540).diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop().placeholder(android.R.drawable.ic_menu_gallery).error(android.R.drawable.ic_menu_gallery).into(ivBg)
        }
        ivPlaceholder.visibility = View.VISIBLE
        ivPlayIcon.visibility = View.VISIBLE
    }

    private fun setupPlayerSilently(streamId: Int, container: String) {
        ensureVodCatalogAvailable()
        currentStreamId = streamId
        // Chooses the file extension. A requested "mkv" is used as given. A blank or "null"
        // request uses the catalog's containerExtension when that is usable, and otherwise mp4.
        val effectiveContainer = container.trim().let { requested ->
            if (requested.isNotEmpty() && !requested.equals("null", ignoreCase = true)) {
                requested
            } else {
                findCurrentMovie()?.containerExtension?.trim()
                    ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
                    ?: "mp4"
            }
        }
        currentContainer = effectiveContainer
        currentStreamUrl = "$currentDns/movie/$currentUser/$currentPass/$streamId.$effectiveContainer"
    }

    private fun openFullScreen(startPosition: Long) {
        if (currentStreamUrl.isEmpty()) return Toast.makeText(this, "Aguarde o carregamento do filme", Toast.LENGTH_SHORT).show()
        
        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("VIDEO_URL", currentStreamUrl)
        intent.putExtra("START_POSITION", startPosition)
        intent.putExtra("VOD_STREAM_ID", currentStreamId)
        intent.putExtra("CONTENT_TITLE", tvTitle.text.toString())
        startActivity(intent)
        
        // History is written after the player screen starts, with the start position that was
        // requested.
        saveMovieHistory(startPosition)
    }

    private fun saveMovieHistory(positionMs: Long = 0, durationMs: Long = 0) {
        if (currentStreamId <= 0) return
        val storedPos = PlaybackProgressStore.getMs(this, PlaybackProgressStore.vodKey(currentStreamId))
        // A position under 5 s never replaces a stored one of 5 s or more. openFullScreen(0) with
        // 90000 ms stored keeps 90000; with 2000 ms stored it writes 0; a position of 7000 ms is
        // always written.
        val finalPos = if (positionMs >= 5000L || storedPos < 5000L) positionMs else storedPos

        HistoryManager.addToHistory(this, HistoryItem(currentStreamId, tvTitle.text.toString(), currentIcon, ContentType.VOD, container = currentContainer, categoryId = currentCategoryId, positionMs = finalPos, durationMs = durationMs))
    }

    private fun fetchMovieBasicInfo() {
        ensureVodCatalogAvailable()
        // Filling genre and synopsis from local data first means the screen shows something even
        // if the remote request fails.
        applyLocalMovieInfoFallback(force = true)
        // The callback gets the stream id the request was made for, which lets it tell whether the
        // user has moved on to another movie by the time the answer arrives.
        repository.getXtreamApi(currentDns).getVodInfo(currentUser, currentPass, "get_vod_info", currentStreamId)
            .enqueue(MovieBasicInfoCallback(currentStreamId, this))
    }

    internal fun fetchSuggestedMovies() {
        if (!ensureVodCatalogAvailable()) return
        val cacheKey = suggestedMoviesCacheKey()
        // A cache hit sets the adapter at once, on the calling thread, and never starts the
        // worker.
        getSuggestedMoviesFromCache(cacheKey)?.let {
            rvSuggested.adapter = SuggestedAdapter(it)
            return
        }
        // Filtering runs off the main thread on the fields read here. The adapter is set back on
        // the main thread, and only while the activity is alive and still shows this movie.
        val streamId = currentStreamId
        val categoryId = currentCategoryId
        val genre = currentGenre
        val kids = isKidsContent
        Thread {
            val allM = DataHolder.allMovies
            val categories = DataHolder.vodCategories
            val categoryNamesById = categories.associate { it.categoryId to (it.categoryName ?: "") }
            val adultCategoryIds = categories
                .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName ?: "") }
                .map { it.categoryId }
                .toSet()
            val kidsCategoryIds = categories
                .filter {
                    CategoryNameUtils.isKidsVodCategoryName(it.categoryName ?: "") &&
                        !CategoryNameUtils.isAdultCategoryName(it.categoryName ?: "")
                }
                .map { it.categoryId }
                .toSet()
            val forbidden = listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico")
            
            // Kids mode keeps only movies from kids categories. Otherwise the code drops adult
            // categories and any name that contains a blocked word, ignoring case. The current
            // movie is always left out.
            val suggestions = if (kids) allM.filter { movie ->
                movie.categoryId in kidsCategoryIds &&
                    movie.streamId != streamId
            } else allM.filter { movie -> 
                val isForbidden = movie.categoryId in adultCategoryIds || forbidden.any { movie.name?.contains(it, true) == true }
                movie.streamId != streamId && !isForbidden
            }
            // On non-legacy devices a suggestion needs a non-blank icon; legacy devices keep all
            // of them and rank movies with usable covers first further down.
            val imageSafeSuggestions = if (isLegacyLowEndDevice()) {
                suggestions
            } else {
                suggestions.filter { hasUsableMediaImageUrl(it.streamIcon) }
            }
            // Ids of zero or less give seed 0. Different multipliers for each group, such as seed,
            // seed*31 and seed*17, shift each group's window so that they start at different
            // points.
            val seed = streamId.takeIf { it > 0 } ?: 0

            val tokens = genreTokens(genre)
            // Up to 5 movies from the same category, taken from the first SUGGESTED_POOL_LIMIT
            // (12) matches in catalog order.
            val sameCategory = stableWindow(
                imageSafeSuggestions.asSequence()
                    .filter { it.categoryId == categoryId }
                    .take(SUGGESTED_POOL_LIMIT)
                    .toList(),
                seed, 5
            )
            // Up to 2 movies from other categories whose name plus category name contains a genre
            // token. With no tokens this step is skipped.
            val genreChoices = if (tokens.isEmpty()) emptyList() else stableWindow(
                imageSafeSuggestions.asSequence()
                    .filter { movie ->
                        movie.categoryId != categoryId && tokens.any { token ->
                            "${movie.name ?: ""} ${categoryNamesById[movie.categoryId] ?: ""}".contains(token, ignoreCase = true)
                        }
                    }
                    .take(SUGGESTED_POOL_LIMIT)
                    .toList(),
                seed * 31, 2
            )
            // Fills up to SUGGESTED_LIMIT (10) with movies not already chosen above, again from a
            // pool of at most 12.
            val randomRest = stableWindow(
                imageSafeSuggestions.asSequence()
                    .filter { movie ->
                        sameCategory.none { it.streamId == movie.streamId } &&
                            genreChoices.none { it.streamId == movie.streamId }
                    }
                    .take(SUGGESTED_POOL_LIMIT)
                    .toList(),
                seed * 17, SUGGESTED_LIMIT
            )
            // Concatenation order sets priority. distinctBy keeps the first copy and
            // take(SUGGESTED_LIMIT) cuts the tail, so rest picks are dropped first.
            val forYou = (sameCategory + genreChoices + randomRest)
                .distinctBy { it.streamId }

            // Em aparelhos fracos, filmes com capa utilizável vêm primeiro
            val ranked = if (isLegacyLowEndDevice()) {
                // sortedByDescending is stable, so movies with usable covers move ahead and keep
                // their order among themselves.
                forYou.sortedByDescending { hasUsableMediaImageUrl(it.streamIcon) }
            } else {
                forYou
            }
            
            val result = ranked.take(SUGGESTED_LIMIT) // BUSCA 10 FILMES
            // Stored under the key computed before the thread started, so the entry matches the
            // state the thread worked from.
            putSuggestedMoviesInCache(cacheKey, result)

            runOnUiThread {
                // The streamId check discards the result if a suggestion click changed the movie
                // while this thread was running.
                if (!isFinishing && !isDestroyed && streamId == currentStreamId) {
                    rvSuggested.adapter = SuggestedAdapter(result)
                }
            }
        }.start()
    }

    private fun suggestedMoviesCacheKey(): String {
        val totalMovies = DataHolder.allMovies.size
        // Contains the catalog size, movie, category, lower-cased genre and kids flag. For
        // example, "5000|42|7|action|false". A catalog that grows or shrinks therefore misses the
        // older entries.
        return "$totalMovies|$currentStreamId|$currentCategoryId|${currentGenre.lowercase(Locale.US)}|$isKidsContent"
    }

    private fun getSuggestedMoviesFromCache(cacheKey: String): List<VodStream>? {
        // The cache is shared and written from worker threads, so every read and write locks on
        // the map itself.
        synchronized(suggestedMoviesCache) {
            return suggestedMoviesCache[cacheKey]
        }
    }

    private fun putSuggestedMoviesInCache(cacheKey: String, movies: List<VodStream>) {
        synchronized(suggestedMoviesCache) {
            suggestedMoviesCache[cacheKey] = movies
        }
    }

    inner class SuggestedAdapter(items: List<VodStream>) : RecyclerView.Adapter<SuggestedAdapter.VH>() {
        /**
         * Copied into a mutable list so that entries can be removed one at a time.
         */
        private val list: MutableList<VodStream> = items.toMutableList()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH { return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_suggested_movie, parent, false)) }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val movie = list[position]; holder.tv.text = movie.name ?: ""
            // Clearing the old image and background first keeps a recycled holder from showing the
            // previous poster while the new one loads.
            holder.iv.setImageDrawable(null)
            holder.iv.setBackgroundColor(Color.TRANSPARENT)

            // Legacy devices try up to 12 fallback URLs at 180x270. Other devices load the cleaned
            // icon once at 220x330 and show bg_main on error.
            val request = if (isLegacyLowEndDevice()) {
                buildImageFallbackRequest(mediaImageFallbackUrls(movie.streamIcon, movie.streamId)) { url ->
                    Glide.with(holder.itemView.context).load(url)
                        .override(180, 270)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .transform(CenterCrop(), RoundedCorners(dp(holder.itemView, 12)))
                }
            } else {
                Glide.with(holder.itemView.context).load(normalizeMediaImageUrl(movie.streamIcon))
                    .override(220, 330)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .transform(CenterCrop(), RoundedCorners(dp(holder.itemView, 12)))
                    .error(R.drawable.bg_main)
            }

            request.into(holder.iv)
            holder.itemView.setOnClickListener {
                // Replaces every per-movie field before reloading. currentGenre and fullSynopsis
                // are cleared so that the fallback and the details request fill them again for the
                // new movie.
                currentStreamId = movie.streamId
                currentIcon = movie.streamIcon
                currentContainer = movie.containerExtension ?: "mp4"
                currentCategoryId = movie.categoryId ?: ""
                isKidsContent = isKidsCategory(currentCategoryId)
                currentGenre = ""
                fullSynopsis = ""
                isFavorite = HistoryManager.isFavorite(this@MovieDetailsActivity, currentStreamId, ContentType.VOD)
                updateFavoriteUI()
                tvTitle.text = movie.name ?: ""
                loadMovie(movie.name ?: "", currentIcon)
                updateButtonTextAndFocus(currentStreamId)
                // Only the URL changes here; the existing player is not released, and the next tap
                // hands the new URL to PlayerMediaItemFactory.togglePlayback.
                setupPlayerSilently(currentStreamId, currentContainer)
                fetchMovieBasicInfo(); fetchSuggestedMovies()
                
                val savedPos = PlaybackProgressStore.getMs(this@MovieDetailsActivity, PlaybackProgressStore.vodKey(currentStreamId))
                HistoryManager.addToHistory(this@MovieDetailsActivity, HistoryItem(currentStreamId, movie.name ?: "", currentIcon, ContentType.VOD, container = currentContainer, categoryId = currentCategoryId, positionMs = savedPos))
            }
        }
        override fun getItemCount() = list.size
        private fun removeBrokenSuggestion(streamId: Int, adapterPosition: Int) {
            // Posting defers the removal until after the current layout or bind pass. The id is
            // checked at the given position and, when it does not match there, searched for in the
            // list, so a shifted list still removes the right movie.
            rvSuggested.post {
                val index = when {
                    adapterPosition != RecyclerView.NO_POSITION &&
                        adapterPosition < list.size &&
                        list[adapterPosition].streamId == streamId -> adapterPosition
                    else -> list.indexOfFirst { it.streamId == streamId }
                }
                if (index !in list.indices) return@post
                list.removeAt(index)
                notifyItemRemoved(index)
            }
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.iv_poster); val tv: TextView = v.findViewById(R.id.tv_name)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing comes before the position is read, so the value saved is where the playback
        // stopped.
        player?.pause()
        StandbyHomeHelper.sendTaskHomeIfScreenOff(this)
        player?.let {
            // Progress is saved only once at least 5000 ms have played, which keeps a brief
            // preview from replacing an earlier resume point.
            if (currentStreamId > 0 && it.currentPosition >= 5000L) {
                PlaybackProgressStore.saveMs(this, PlaybackProgressStore.vodKey(currentStreamId), it.currentPosition, it.duration)
                saveMovieHistory(it.currentPosition, it.duration)
            }
        }
    }

    /**
     * The player is released in onStop, so returning to the screen creates a fresh one on the next
     * tap.
     */
    override fun onStop() { super.onStop(); releasePlayer() }
    override fun onDestroy() { releasePlayer(); super.onDestroy() }

    private fun genreTokens(genre: String): List<String> {
        // Splits on , / | ; trims parts and drops those shorter than 3 characters. "Action, Sci-Fi
        // / TV" gives ["Action", "fic"], because both Sci-Fi spellings map to "fic".
        return genre
            .split(",", "/", "|", ";")
            .map { it.trim() }
            .filter { it.length >= 3 }
            .map { token ->
                when {
                    token.equals("Sci-Fi", ignoreCase = true) -> "fic"
                    token.equals("Science Fiction", ignoreCase = true) -> "fic"
                    else -> token
                }
            }
    }

    private fun hydrateCurrentMovieMetadata() {
        // Fills only fields that are blank and leaves values from the intent or a click as they
        // are; if the movie is not in the catalog, nothing changes.
        val movie = findCurrentMovie() ?: return
        if (currentIcon.isNullOrBlank()) currentIcon = movie.streamIcon
        if (currentCategoryId.isBlank()) currentCategoryId = movie.categoryId ?: ""
        if (currentContainer.isBlank()) currentContainer = movie.containerExtension ?: "mp4"
    }

    internal fun findCurrentMovie(): VodStream? {
        if (currentStreamId <= 0) return null
        // An empty catalog triggers a restore attempt before searching.
        if (DataHolder.allMovies.isEmpty()) ensureVodCatalogAvailable()
        return DataHolder.allMovies.firstOrNull { it.streamId == currentStreamId }
    }

    internal fun applyLocalMovieInfoFallback(force: Boolean = false) {
        if (isFinishing || isDestroyed) return
        // Without force, only legacy devices get the fallback. fetchMovieBasicInfo always passes
        // force = true.
        if (!force && !isLegacyLowEndDevice()) return
        if (currentGenre.isBlank()) {
            // The category name stands in for the genre; a missing category gives an empty genre,
            // which is displayed as "N/A".
            currentGenre = DataHolder.vodCategories
                .firstOrNull { it.categoryId == currentCategoryId }
                ?.categoryName
                ?.takeIf { it.isNotBlank() }
                .orEmpty()
            tvGenresList.text = currentGenre.ifBlank { "N/A" }
        }
        // Fills in only when nothing is set yet, so a synopsis that has already loaded is kept.
        if (fullSynopsis.isBlank()) {
            fullSynopsis = "Sem sinopse disponível."
            tvSynopsis.text = "Synopsis : $fullSynopsis"
        }
    }

    /**
     * Builds an ordered, de-duplicated list capped at 14. Legacy devices put the given icon and
     * the catalog icon first, then backdrops. Other devices put extra and catalog backdrops first,
     * then the icons.
     */
    internal fun movieDetailImageCandidates(icon: String?, movie: VodStream?, extraBackdrops: List<String>? = null): List<String> {
        val streamId = movie?.streamId ?: currentStreamId
        val urls = mutableListOf<String>()
        if (isLegacyLowEndDevice()) {
            for (url in mediaImageFallbackUrls(icon, streamId)) {
                if (!urls.contains(url)) urls += url
            }
            for (url in mediaImageFallbackUrls(movie?.streamIcon, streamId)) {
                if (!urls.contains(url)) urls += url
            }
            extraBackdrops.orEmpty().forEach { backdrop ->
                for (url in mediaImageFallbackUrls(backdrop, streamId)) {
                    if (!urls.contains(url)) urls += url
                }
            }
            (movie?.backdropPath ?: emptyList()).forEach { backdrop ->
                for (url in mediaImageFallbackUrls(backdrop, streamId)) {
                    if (!urls.contains(url)) urls += url
                }
            }
        } else {
            extraBackdrops.orEmpty().forEach { backdrop ->
                for (url in mediaImageFallbackUrls(backdrop, streamId, preferServerFirst = false)) {
                    if (!urls.contains(url)) urls += url
                }
            }
            (movie?.backdropPath ?: emptyList()).forEach { backdrop ->
                for (url in mediaImageFallbackUrls(backdrop, streamId, preferServerFirst = false)) {
                    if (!urls.contains(url)) urls += url
                }
            }
            for (url in mediaImageFallbackUrls(icon, streamId, preferServerFirst = false)) {
                if (!urls.contains(url)) urls += url
            }
            for (url in mediaImageFallbackUrls(movie?.streamIcon, streamId, preferServerFirst = false)) {
                if (!urls.contains(url)) urls += url
            }
        }
        return urls.take(14)
    }

    private fun normalizeMediaImageUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val trimmedUrl = url.trim()
        if (!isLegacyLowEndDevice()) return trimmedUrl
        val resizedUrl = if (trimmedUrl.contains("image.tmdb.org", true)) {
            trimmedUrl
                .replace("/w1280/", "/w780/", ignoreCase = true)
                .replace("/original/", "/w780/", ignoreCase = true)
                .replace("/w342/", "/w500/", ignoreCase = true)
        } else {
            trimmedUrl
        }
        return if (resizedUrl.startsWith("https://", ignoreCase = true)) {
            resizedUrl.replace("https://", "http://", ignoreCase = true)
        } else {
            resizedUrl
        }
    }

    internal fun buildImageFallbackRequest(
        candidates: List<String?>,
        builder: (String?) -> RequestBuilder<Drawable>
    ): RequestBuilder<Drawable> {
        // An empty candidate list still produces one request, for a null URL, which ends up at the
        // error drawable.
        val urls = candidates.ifEmpty { listOf(null) }
        // The chain is built from the last candidate backward, so the first candidate is tried
        // first, each failure moves on to the next, and the last one falls back to bg_main.
        var request: RequestBuilder<Drawable> = builder(urls.last()).error(R.drawable.bg_main)
        for (index in urls.size - 2 downTo 0) {
            request = builder(urls[index]).error(request)
        }
        return request
    }

    private fun mediaImageFallbackUrls(
        url: String?,
        streamId: Int = currentStreamId,
        preferServerFirst: Boolean = isLegacyLowEndDevice()
    ): List<String> {
        if (url.isNullOrBlank()) return emptyList()
        val original = url.trim()
        val tmdbUrls = LinkedHashSet<String>()
        val serverUrls = LinkedHashSet<String>()
        val otherUrls = LinkedHashSet<String>()

        // Sorts each URL into one of three ordered sets, with image.tmdb.org first, then URLs on
        // the server host on legacy devices, then the rest. The sets drop repeats.
        fun addCandidate(candidate: String?) {
            val clean = candidate?.trim()?.takeIf { it.isNotBlank() } ?: return
            when {
                clean.contains("image.tmdb.org", ignoreCase = true) -> tmdbUrls.add(clean)
                isLegacyLowEndDevice() && isLikelyServerImageUrl(clean) -> serverUrls.add(clean)
                else -> otherUrls.add(clean)
            }
        }

        // The normalized form is added before the original, so on legacy devices the resized http
        // variant comes first.
        addCandidate(normalizeMediaImageUrl(original))
        addCandidate(original)
        (serverUrls + otherUrls + tmdbUrls).forEach { candidate ->
            when {
                candidate.startsWith("https://", ignoreCase = true) ->
                    addCandidate(candidate.replace("https://", "http://", ignoreCase = true))
                candidate.startsWith("http://", ignoreCase = true) ->
                    addCandidate(candidate.replace("http://", "https://", ignoreCase = true))
            }
        }
        val lowerSizes = listOf("w342", "w500", "w780", "w1280", "original")
        // Each image.tmdb.org URL gains all five size variants. For example, a /w500/ URL adds
        // /w342/, /w780/, /w1280/ and /original/ versions, which the set adds only once.
        tmdbUrls.toList().forEach { candidate ->
            if (candidate.contains("image.tmdb.org", ignoreCase = true)) {
                lowerSizes.forEach { sizeInUrl ->
                    if (candidate.contains("/$sizeInUrl/", ignoreCase = true)) {
                        lowerSizes.forEach { size -> addCandidate(candidate.replace("/$sizeInUrl/", "/$size/", ignoreCase = true)) }
                    }
                }
            }
        }
        // The final order puts server URLs first, then other URLs, then image.tmdb.org URLs.
        // Unusable entries are removed and at most 12 are returned.
        return (serverUrls + otherUrls + tmdbUrls)
            .filter { hasUsableMediaImageUrl(it) }
            .distinct()
            .take(12)
    }

    private fun isLikelyServerImageUrl(url: String): Boolean {
        val host = currentDns
            .removePrefix("https://")
            .removePrefix("http://")
            .trimEnd('/')
            .substringBefore('/')
            .substringBefore(':')
        return host.isNotBlank() && url.contains(host, ignoreCase = true)
    }

    fun hasUsableMediaImageUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // Non-legacy devices accept any non-blank URL. Legacy devices also require at least 8
        // characters, an http or https scheme and no placeholder marker in the lower-cased URL.
        if (!isLegacyLowEndDevice()) return url.isNotBlank()
        val clean = url.trim()
        if (clean.length < 8) return false
        val lower = clean.lowercase(Locale.US)
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false
        val placeholderMarkers = listOf(
            "no_image", "noimage", "no-img", "nopic", "no-pic",
            "placeholder", "default_poster", "defaultposter", "sem-capa",
            "sem_capa", "null.", "/null", "undefined"
        )
        return placeholderMarkers.none { lower.contains(it) }
    }

    private fun isLegacyLowEndDevice(): Boolean {
        // Builds one lower-cased string from manufacturer, model, hardware and board and searches
        // it for known board substrings.
        val fingerprint = "${Build.MANUFACTURER} ${Build.MODEL} ${Build.HARDWARE} ${Build.BOARD}"
            .lowercase(Locale.US)
        val legacyAndroid = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
        val knownLowEndBoard = listOf(
            "allwinner", "sun8i", "h3", "rockchip", "rk312", "rk322", "rk328", "rk336", "rk33"
        ).any { fingerprint.contains(it) }
        // Both conditions must hold: Android 7.1 (API 25) or older and a matching board name.
        return legacyAndroid && knownLowEndBoard
    }

    /**
     * Converts dp to pixels with the display density and truncates. 12 dp at density 1.5 gives 18
     * px.
     */
    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    internal fun dp(view: View, value: Int): Int = (value * view.resources.displayMetrics.density).toInt()

    companion object {
        private const val SUGGESTED_POOL_LIMIT = 12
        private const val SUGGESTED_LIMIT = 10
        // Access-order LinkedHashMap, which makes it an LRU cache: once an insert pushes it past
        // 80 entries, the least recently used entry is evicted. It is shared by all instances of
        // this screen for the life of the process.
        private val suggestedMoviesCache = object : LinkedHashMap<String, List<VodStream>>(32, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<VodStream>>?): Boolean {
                return size > 80
            }
        }
    }

    /**
     * Returns up to limit items, starting at floorMod(seed, size) and wrapping around. With 7
     * items, seed 12 and limit 5, start is 5 and the result is the items at indices 5, 6, 0, 1, 2.
     * floorMod keeps negative seeds in range.
     */
    private fun <T> stableWindow(items: List<T>, seed: Int, limit: Int): List<T> {
        if (items.isEmpty() || limit <= 0) return emptyList()
        val count = minOf(limit, items.size)
        val start = Math.floorMod(seed, items.size)
        return List(count) { index -> items[(start + index) % items.size] }
    }
}
