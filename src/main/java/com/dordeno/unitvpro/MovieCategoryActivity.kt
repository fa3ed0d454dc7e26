/*
 * Shows a two-pane movie browser: a sidebar of categories on the left and a four-column poster
 * grid on the right, with the shared `DataHolder` catalog and `HistoryManager` favorites and
 * history as inputs. Selecting a category, whether from the intent, a sidebar click or a refresh,
 * goes through `selectedCategoryId` and then `loadMoviesForCategory`. That call fills
 * `displayMovies` and installs a new `MovieListAdapter` over it. Two synthetic categories,
 * favorites and recent, are built from local history, while every other id is fetched through the
 * repository. Adult categories are gated behind a PIN dialog, and poster loading switches to a
 * chain of fallback URLs on old low-end boxes.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class MovieCategoryActivity : TvDisplayActivity() {

    /**
     * The shared repository from the application singleton, used both for per-category stream
     * loads and for the full section refresh.
     */
    private val repository = UnitVApp.instance.repository

    private lateinit var rvCategories: RecyclerView

    private lateinit var rvMovies: RecyclerView

    private lateinit var tvPath: TextView

    /**
     * Server address and credentials read once in onCreate from the saved preferences. They are
     * passed unchanged to every repository call, and `dns` is also used to recognise image URLs
     * served by the same host.
     */
    private var dns = ""

    private var user = ""

    private var pass = ""

    private var selectedCategoryId: String = "0"

    /**
     * Backs every `MovieListAdapter` created here, so it is cleared and refilled in place instead
     * of being replaced. `focusMovieById` searches this same list for the index to focus.
     */
    private val displayMovies = mutableListOf<VodStream>()

    /**
     * Mirrors the list handed to the sidebar adapter, with the two synthetic entries first, so
     * adapter positions can be mapped back to category ids.
     */
    private var categoryItems: List<Category> = emptyList()

    /**
     * Stream id of the last opened poster, or -1 for none. It is reset whenever the category
     * changes so focus is not restored into a different list.
     */
    private var lastFocusedMovieId: Int = -1
    private lateinit var progressBar: ProgressBar
    /**
     * Guards against overlapping refreshes; it is set before the coroutine starts and cleared only
     * in its finally block.
     */
    private var refreshingSection = false

    companion object {
        private const val FAVORITES_CATEGORY_ID = "-1"
        private const val RECENT_CATEGORY_ID = "-2"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops setup early when the opening session is not ready, leaving the lateinit views
        // unassigned.
        if (!OpeningSession.requirePrepared(this)) return
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_movie_category)
        ImmersiveModeHelper.enableForTouchDevices(this)

        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""
        // Runs before the sidebar is built so `DataHolder.vodCategories` is populated when read
        // just below.
        CatalogMemoryRestorer.restoreIfVodMissing(this)

        rvCategories = findViewById(R.id.rv_movie_categories)
        rvMovies = findViewById(R.id.rv_movie_list)
        tvPath = findViewById(R.id.tv_movie_category_path)
        progressBar = findViewById(R.id.catalog_loading)
        progressBar.visibility = View.GONE
        findViewById<View>(R.id.btn_back_movies).setOnClickListener { finish() }
        findViewById<View>(R.id.catalog_refresh).setOnClickListener { refreshSection() }
        findViewById<View>(R.id.btn_search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java).putExtra("search_filter","movies"))
        }

        // With no category requested, the first catalog category whose name contains a release
        // keyword is chosen. If none matches, the id stays "0" and the repository is asked for
        // that id.
        selectedCategoryId = intent.getStringExtra("CATEGORY_ID") ?: "0"
        var categoryTitle = intent.getStringExtra("CATEGORY_NAME") ?: "Categorias"
        if (selectedCategoryId == "0") {
            val first = DataHolder.vodCategories.firstOrNull {
                CategoryNameUtils.categoryContainsAnyKeyword(it.categoryName ?: "", listOf("Lançamentos", "Lancamentos"))
            }
            if (first != null) {
                selectedCategoryId = first.categoryId
                categoryTitle = first.categoryName ?: "Lançamentos"
            }
        }
        tvPath.text = CategoryNameUtils.displayCategoryLabel(categoryTitle)
        setupCategories(DataHolder.vodCategories)

        // The check uses the title, which for a "0" request may have been replaced by the chosen
        // release category's name. Cancelling the PIN dialog closes the screen, since the grid
        // would otherwise stay empty.
        if (CategoryNameUtils.categoryContainsAnyKeyword(categoryTitle, listOf("XXX", "Adultos"))) {
            showPasswordDialog(
                onSuccess = { loadMoviesForCategory(selectedCategoryId) },
                onCancel = { finish() }
            )
        } else {
            loadMoviesForCategory(selectedCategoryId)
        }

        rvMovies.layoutManager = GridLayoutManager(this, 4)
        rvMovies.setItemViewCacheSize(20)
    }
    /**
     * Reloads the whole movie section from the server, then rebuilds the sidebar and reloads the
     * current grid. The refresh button is dimmed and disabled for the duration so a second tap
     * cannot start a parallel refresh.
     */
    private fun refreshSection() {
        if (refreshingSection) return
        refreshingSection = true
        val button = findViewById<View>(R.id.catalog_refresh)
        button.isEnabled = false
        button.alpha = .45f
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                repository.refreshMediaSection(dns, user, pass, false)
                val categories = DataHolder.vodCategories
                // If the selected real category no longer exists after the refresh, selection
                // falls back to the first category, or to "0" when the list is empty. The
                // remembered poster is dropped because it belonged to the vanished list.
                if (selectedCategoryId !in listOf("0", FAVORITES_CATEGORY_ID, RECENT_CATEGORY_ID) &&
                    categories.none { it.categoryId == selectedCategoryId }
                ) {
                    selectedCategoryId = categories.firstOrNull()?.categoryId ?: "0"
                    lastFocusedMovieId = -1
                }
                val title = when (selectedCategoryId) {
                    FAVORITES_CATEGORY_ID -> "Favoritos"
                    RECENT_CATEGORY_ID -> "Visto recente"
                    else -> CategoryNameUtils.displayCategoryLabel(
                        categories.firstOrNull { it.categoryId == selectedCategoryId }
                            ?.categoryName
                            ?: "Todos"
                    )
                }
                tvPath.text = title
                setupCategories(categories)
                loadMoviesForCategory(selectedCategoryId)
                Toast.makeText(this@MovieCategoryActivity, "Filmes atualizados", Toast.LENGTH_SHORT).show()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                Toast.makeText(
                    this@MovieCategoryActivity,
                    "Não foi possível atualizar. Tente novamente.",
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // Runs on success, failure and cancellation alike, so the button and spinner are
                // always restored.
                refreshingSection = false
                button.isEnabled = true
                button.alpha = 1f
                progressBar.visibility = View.GONE
            }
        }
    }


    override fun onResume() {
        super.onResume()
        if (!OpeningSession.requirePrepared(this)) return
        CatalogBackground.apply(findViewById(R.id.catalog_background))
        CatalogMemoryRestorer.restoreIfVodMissing(this)

        // Favorites and recent are local lists and get reloaded; other categories keep their loaded list.
        if (::rvMovies.isInitialized && (selectedCategoryId == FAVORITES_CATEGORY_ID || selectedCategoryId == RECENT_CATEGORY_ID)) {
            loadMoviesForCategory(selectedCategoryId)
        } else {
            rvMovies.adapter?.notifyDataSetChanged()
            focusMovieById(lastFocusedMovieId)
        }
    }

    override fun onPause() {
        super.onPause()
        StandbyHomeHelper.sendTaskHomeIfScreenOff(this)
    }


    /**
     * Replaces the sidebar adapter and `categoryItems` together so positions stay consistent.
     * Favorites and recent are always positions 0 and 1, ahead of the catalog categories.
     */
    private fun setupCategories(categories: List<Category>) {
        rvCategories.layoutManager = LinearLayoutManager(this)
        categoryItems = listOf(
            Category(FAVORITES_CATEGORY_ID, "★ Favoritos"),
            Category(RECENT_CATEGORY_ID, "Visto recente")
        ) + categories
        rvCategories.adapter = MovieCategorySidebarAdapter(categoryItems) { selectedCategory ->
            val isAdult = CategoryNameUtils.categoryContainsAnyKeyword(selectedCategory.categoryName ?: "", listOf("XXX", "Adultos"))
            // For adult categories nothing changes until the PIN is accepted. No cancel callback
            // is passed, so Cancel simply dismisses the dialog, while a wrong PIN falls through to
            // finish() inside `showPasswordDialog`.
            if (isAdult) {
                showPasswordDialog(onSuccess = {
                    selectedCategoryId = selectedCategory.categoryId
                    lastFocusedMovieId = -1
                    tvPath.text = CategoryNameUtils.displayCategoryLabel(selectedCategory.categoryName ?: "")
                    loadMoviesForCategory(selectedCategoryId)
                })
            } else {
                selectedCategoryId = selectedCategory.categoryId
                lastFocusedMovieId = -1
                tvPath.text = CategoryNameUtils.displayCategoryLabel(selectedCategory.categoryName ?: "")
                loadMoviesForCategory(selectedCategoryId)
            }
        }
        // Focuses the row matching `selectedCategoryId`, which is needed so D-pad navigation
        // starts on the current category after each rebuild.
        focusSelectedCategory()
    }

    /**
     * Only visible sidebar rows are updated here; rows bound later get their state from
     * onBindViewHolder, which compares against the same `selectedCategoryId`.
     */
    private fun loadMoviesForCategory(categoryId: String) {
        for (i in 0 until rvCategories.childCount) {
            val holder = rvCategories.getChildAt(i)
            val position = rvCategories.getChildAdapterPosition(holder)
            val item = categoryItems.getOrNull(position)
            holder.isSelected = (item?.categoryId?.trim() == selectedCategoryId.trim())
        }
        progressBar.visibility = View.VISIBLE
        // Favorites are matched by stream id against the full movie catalog. A favorite whose id
        // is no longer in `DataHolder.allMovies` is silently left out.
        if (categoryId == FAVORITES_CATEGORY_ID) {
            val favoriteIds = HistoryManager.getFavorites(this)
                .filter { it.type == ContentType.VOD }
                .map { it.id }
                .toSet()
            // This path runs on the main thread, so the block executes immediately and the spinner
            // shown above is hidden again at once.
            runOnUiThread {
                progressBar.visibility = View.GONE

                displayMovies.clear()
                displayMovies.addAll(
                    recentMoviesFirst(
                        DataHolder.allMovies.filter {
                            favoriteIds.contains(it.streamId) &&
                                !isLegendOnlyMovieTitle(it.name) &&
                                hasUsableMediaImageUrl(it.streamIcon)
                        }
                    )
                )

                rvMovies.adapter = MovieListAdapter(displayMovies)
                focusMovieById(lastFocusedMovieId)
            }
            return
        }

        // Recent items keep the history order returned by `HistoryManager`, because the ids are
        // mapped one by one through the lookup map. For the same reason `recentMoviesFirst` is not
        // applied here.
        if (categoryId == RECENT_CATEGORY_ID) {
            val recentIds = HistoryManager.getRecent(this, ContentType.VOD).map { it.id }
            val movieMap = DataHolder.allMovies.associateBy { it.streamId }
            runOnUiThread {
                progressBar.visibility = View.GONE

                displayMovies.clear()
                displayMovies.addAll(
                    recentIds.mapNotNull { movieMap[it] }
                        .filter { !isLegendOnlyMovieTitle(it.name) && hasUsableMediaImageUrl(it.streamIcon) }
                )

                rvMovies.adapter = MovieListAdapter(displayMovies)
                focusMovieById(lastFocusedMovieId)
            }
            return
        }

        // This callback may arrive after the user has picked another category or left the screen.
        // Such results are discarded so an older response cannot overwrite a newer list. In that
        // case the spinner stays up until the newer load completes.
        repository.loadVodStreams(dns, user, pass, categoryId) { movies ->
            runOnUiThread {
                if (isFinishing || isDestroyed || selectedCategoryId != categoryId) return@runOnUiThread

                progressBar.visibility = View.GONE

                displayMovies.clear()
                displayMovies.addAll(
                    recentMoviesFirst(
                        movies.filter {
                            // All three branches apply the same filter: titles marked as
                            // subtitled-only are dropped, as are movies whose poster URL fails
                            // `hasUsableMediaImageUrl`.
                            !isLegendOnlyMovieTitle(it.name) && hasUsableMediaImageUrl(it.streamIcon)
                        }
                    )
                )

                rvMovies.adapter = MovieListAdapter(displayMovies)
                focusMovieById(lastFocusedMovieId)
            }
        }
    }
    private fun focusMovieById(streamId: Int) {
        // Ids of zero or below, including the -1 used for no movie, are ignored. Nothing happens
        // when the movie is not in the current list.
        if (streamId <= 0 || displayMovies.isEmpty()) return
        val index = displayMovies.indexOfFirst { it.streamId == streamId }
        if (index == -1) return

        // Scrolling first makes RecyclerView create the row. The delayed second step then finds
        // its view holder, which would still be null if it were looked up in the same frame.
        rvMovies.post {
            rvMovies.scrollToPosition(index)
            rvMovies.postDelayed({
                rvMovies.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
            }, 180)
        }
    }

    /**
     * Case-insensitive suffix test after trimming. For example, "Title (leg)" becomes "TITLE
     * (LEG)" and returns true, while a marker in the middle of the name does not match.
     */
    private fun isLegendOnlyMovieTitle(name: String?): Boolean {
        val cleanName = name?.trim()?.uppercase().orEmpty()
        return cleanName.endsWith("(L)") ||
            cleanName.endsWith("(LEG)") ||
            cleanName.endsWith("[L]") ||
            cleanName.endsWith("[LEG]")
    }

    private fun focusSelectedCategory() {
        // A missing id gives -1, which is clamped to 0 so focus lands on the first row, the
        // favorites entry.
        val index = categoryItems.indexOfFirst { it.categoryId.trim() == selectedCategoryId.trim() }.coerceAtLeast(0)
        rvCategories.post {
            rvCategories.scrollToPosition(index)
            rvCategories.postDelayed({
                rvCategories.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
            }, 150)
        }
    }

    /**
     * The entry is compared with `ParentalPin.current`. A wrong entry shows a toast and then calls
     * onCancel, or finishes the activity when no onCancel was given. The Cancel button and
     * back-dismissal call onCancel only when one exists.
     */
    private fun showPasswordDialog(onSuccess: () -> Unit, onCancel: (() -> Unit)? = null) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Área Restrita")
        builder.setMessage("Digite a senha (padrão 0000):")

        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        builder.setView(input)

        builder.setPositiveButton("OK") { _, _ ->
            if (input.text.toString() == ParentalPin.current(this)) onSuccess() else {
                Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
                if (onCancel != null) onCancel() else finish()
            }
        }
        builder.setNegativeButton("Cancelar") { _, _ ->
            onCancel?.invoke()
        }
        builder.setOnCancelListener {
            onCancel?.invoke()
        }
        builder.show()
    }

    inner class MovieCategorySidebarAdapter(
        private val list: List<Category>,
        private val onClick: (Category) -> Unit
    ) : RecyclerView.Adapter<MovieCategorySidebarAdapter.VH>() {

        /**
         * The inflated row layout is expected to be a `TextView` at its root, since it is cast
         * directly.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tv: TextView = v as TextView
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_category, parent, false))

        override fun onBindViewHolder(h: VH, position: Int) {
            val item = list[position]
            h.tv.text = if (item.categoryId.trim() == "0") "TODOS"
            else CategoryNameUtils.displayCategoryLabel(item.categoryName ?: "").uppercase()

            h.itemView.isSelected = (item.categoryId.trim() == selectedCategoryId.trim())
            // Pressing right on the D-pad from any category row moves focus into the poster grid.
            h.itemView.setNextFocusRightId(R.id.rv_movie_list)
            h.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount() = list.size
    }

    /**
     * The favorite state is read before toggling so the toast describes the change actually made.
     */
    private fun toggleMovieFavorite(movie: VodStream, adapterPosition: Int) {
        val currentlyFavorite = HistoryManager.isFavorite(this, movie.streamId, ContentType.VOD)
        HistoryManager.toggleFavorite(
            this,
            HistoryItem(
                id = movie.streamId,
                name = movie.name ?: "",
                icon = movie.streamIcon,
                type = ContentType.VOD,
                container = movie.containerExtension,
                categoryId = movie.categoryId
            )
        )

        val message = if (currentlyFavorite) "Removido dos favoritos" else "Adicionado aos favoritos"
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

        // Inside the favorites view the list is rebuilt so a removed movie disappears. Elsewhere
        // only the tapped row is rebound to update its star, unless its position is no longer
        // valid.
        if (selectedCategoryId == FAVORITES_CATEGORY_ID) {
            loadMoviesForCategory(selectedCategoryId)
        } else if (adapterPosition != RecyclerView.NO_POSITION) {
            rvMovies.adapter?.notifyItemChanged(adapterPosition)
        }
    }

    /**
     * Returns null for blank input. On legacy devices, image.tmdb.org URLs are moved to http and
     * their listed size segments end up as /w500/, and any other https URL is moved to http. On
     * other devices the trimmed URL is returned unchanged.
     */
    private fun normalizeMediaImageUrl(rawUrl: String?): String? {
        val url = rawUrl?.trim().orEmpty()
        if (url.isBlank()) return null

        val normalized = if (isLegacyLowEndDevice() &&
            url.contains("image.tmdb.org", ignoreCase = true)
        ) {
            url
                .replace("https://", "http://", ignoreCase = true)
                .replace("/w500/", "/w342/", ignoreCase = true)
                .replace("/w342/", "/w500/", ignoreCase = true)
                .replace("/w780/", "/w500/", ignoreCase = true)
                .replace("/w1280/", "/w500/", ignoreCase = true)
                .replace("/original/", "/w500/", ignoreCase = true)
        } else {
            url
        }

        return if (isLegacyLowEndDevice() && normalized.startsWith("https://", ignoreCase = true)) {
            normalized.replace("https://", "http://", ignoreCase = true)
        } else {
            normalized
        }
    }

    private fun hasUsableMediaImageUrl(url: String?): Boolean {
        val value = url?.trim().orEmpty()
        if (!isLegacyLowEndDevice()) return value.isNotBlank()
        if (value.length < 8) return false
        val normalized = value.lowercase(Locale.US)
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) return false
        val badMarkers = listOf(
            "no_image", "noimage", "no-img", "nopic", "no-pic",
            "placeholder", "default_poster", "defaultposter", "sem-capa",
            "sem_capa", "null.", "/null", "undefined"
        )
        return badMarkers.none { normalized.contains(it) }
    }

    /**
     * True only on API 25 or lower when the combined manufacturer, model, hardware and board
     * string contains one of the listed chip names. It is recomputed on every call, including once
     * or more per bound poster.
     */
    private fun isLegacyLowEndDevice(): Boolean {
        val fingerprint = "${Build.MANUFACTURER} ${Build.MODEL} ${Build.HARDWARE} ${Build.BOARD}"
            .lowercase(Locale.US)
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && (
            fingerprint.contains("allwinner") ||
                fingerprint.contains("sun8i") ||
                fingerprint.contains("h3") ||
                fingerprint.contains("rockchip") ||
                fingerprint.contains("rk312") ||
                fingerprint.contains("rk322") ||
                fingerprint.contains("rk328") ||
                fingerprint.contains("rk336") ||
                fingerprint.contains("rk33")
            )
    }

    /**
     * Builds an ordered list of poster URLs to try on legacy devices. Candidates go into three
     * insertion-ordered sets: URLs on the login server's host, other URLs, and image.tmdb.org
     * URLs. The final order is legacy, then others, then TMDB, filtered by
     * `hasUsableMediaImageUrl`, de-duplicated and capped at 12 entries.
     */
    private fun mediaImageFallbackUrls(primary: String?, streamId: Int = -1): List<String> {
        val raw = primary?.trim().orEmpty()
        val tmdb = mutableSetOf<String>()
        val legacy = mutableSetOf<String>()
        val others = mutableSetOf<String>()
        fun add(url: String?) {
            val item = url?.trim().orEmpty()
            if (item.isBlank()) return
            when {
                item.contains("image.tmdb.org", ignoreCase = true) -> tmdb += item
                isLegacyLowEndDevice() && isLikelyServerImageUrl(item) -> legacy += item
                else -> others += item
            }
        }

        // Because the normalized form is added before the raw value, the rewritten http and /w500/
        // variant of a TMDB URL is tried ahead of the original.
        add(normalizeMediaImageUrl(raw))
        add(raw)
        (legacy + others + tmdb).toList().forEach {
            if (it.startsWith("https://", ignoreCase = true)) add(it.replace("https://", "http://", true))
            else if (it.startsWith("http://", ignoreCase = true)) add(it.replace("http://", "https://", true))
        }

        // Every TMDB URL containing a known size segment is expanded into all five sizes. For
        // example, a /w500/ URL adds its w342, w780, w1280 and original forms, with duplicates
        // absorbed by the sets.
        val sizes = listOf("w342", "w500", "w780", "w1280", "original")
        tmdb.toList().forEach { url ->
            if (url.contains("image.tmdb.org", ignoreCase = true)) {
                sizes.filter { url.contains("/$it/", ignoreCase = true) }.forEach { current ->
                    sizes.forEach { replacement ->
                        add(url.replace("/$current/", "/$replacement/", ignoreCase = true))
                    }
                }
            }
        }
        return (legacy + others + tmdb).filter { hasUsableMediaImageUrl(it) }.distinct().take(12)
    }

    /**
     * Reduces `dns` to a bare host by stripping the scheme, trailing slashes, any path and any
     * port, then checks whether the URL contains that host. A blank `dns` never matches.
     */
    private fun isLikelyServerImageUrl(url: String): Boolean {
        val host = dns.removePrefix("https://").removePrefix("http://").trimEnd('/')
            .substringBefore('/')
            .substringBefore(':')
        return host.isNotBlank() && url.contains(host, ignoreCase = true)
    }

    /**
     * Chains Glide requests from the last candidate backwards, so each request's error fallback is
     * the request for the next URL. For candidates [a, b, c] the result is
     * build(a).error(build(b).error(build(c).error(bg_main))). An empty list becomes a single null
     * load that falls back to bg_main.
     */
    private fun buildImageFallbackRequest(candidates: List<String?>,
        build: (String?) -> RequestBuilder<Drawable>
    ): RequestBuilder<Drawable> {
        val ordered = candidates.ifEmpty { listOf<String?>(null) }
        var request = build(ordered.last()).error(R.drawable.bg_main)
        for (index in ordered.size - 2 downTo 0) request = build(ordered[index]).error(request)
        return request
    }

    inner class MovieListAdapter(private val list: List<VodStream>) :
        RecyclerView.Adapter<MovieListAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.iv_poster)
            val tv: TextView = v.findViewById(R.id.tv_name)
            val star: ImageView = v.findViewById(R.id.iv_favorite_badge)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_poster, parent, false))

        override fun onBindViewHolder(h: VH, position: Int) {
            val movie = list[position]
            h.tv.text = movie.name ?: ""
            // The star is read from `HistoryManager` on every bind, which is why
            // `notifyItemChanged` or `notifyDataSetChanged` is enough to refresh it.
            h.star.visibility = if (HistoryManager.isFavorite(this@MovieCategoryActivity, movie.streamId, ContentType.VOD)) View.VISIBLE else View.GONE
            // Legacy devices get the fallback chain without a placeholder, ending at bg_main.
            // Other devices load one normalized URL with the gallery icon as both placeholder and
            // error image.
            val request = if (isLegacyLowEndDevice()) buildImageFallbackRequest(
                mediaImageFallbackUrls(movie.streamIcon, movie.streamId)
            ) { imageUrl ->
                // 2:3 poster size
                Glide.with(h.itemView.context).load(imageUrl).override(320, 480)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()
            } else Glide.with(h.itemView.context)
                .load(normalizeMediaImageUrl(movie.streamIcon))
                .override(320, 480)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_gallery)
            request.into(h.iv)
            h.itemView.setOnClickListener {
                // Remembered here so onResume can scroll back to and focus this poster after
                // returning from the details screen.
                lastFocusedMovieId = movie.streamId
                startActivity(Intent(this@MovieCategoryActivity, MovieDetailsActivity::class.java).apply {
                    putExtra("STREAM_ID", movie.streamId)
                    putExtra("MOVIE_NAME", movie.name ?: "")
                    putExtra("STREAM_ICON", movie.streamIcon)
                    putExtra("CONTAINER", movie.containerExtension)
                    putExtra("CATEGORY_ID", movie.categoryId)
                })
            }
            h.itemView.setOnLongClickListener {
                // Returns true to consume the long press so it does not also fire the click that
                // opens the details screen.
                toggleMovieFavorite(movie, h.adapterPosition)
                true
            }
        }
        override fun getItemCount() = list.size
    }
}
