/*
 * Runs a showcase screen: it inflates its layout into the given parent, shows two horizontal rows
 * of movie and series posters, and shows a hero area with a backdrop, title, metadata, plot and
 * two action buttons for the selected entry. bind supplies the data. Focus on a card, or the
 * five-second rotation timer, calls show, which renders at once from infoCache and schedules a
 * delayed fetch through loadInfo and fetchInfo to fill that cache. The timer, the pending fetch
 * and the in-flight call are shared state, so hosts must call pause, resume, hide and destroy as
 * their lifecycle changes.
 */
package com.dordeno.unitvpro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExplorePresenter(
    private val activity: Activity,
    parent: ViewGroup,
    private val openMovie: (VodStream) -> Unit,
    private val openSeries: (SeriesStream) -> Unit,
    private val recoverLibraries: () -> Unit = {}
) {
    // The key gets an "m" or "s" prefix, so a movie and a series with the same numeric id stay
    // apart in selection matching and in infoCache. bind sets exactly one of movie or series, and
    // the checkNotNull calls elsewhere rely on that.
    private data class Entry(
        val key: String,
        val title: String,
        val cover: String?,
        val backdrop: String?,
        val movie: VodStream? = null,
        val series: SeriesStream? = null
    )

    // Details fetched for one entry; render skips any blank or null field.
    private data class Info(val rating: String?, val year: String?, val duration: String?, val genre: String?, val plot: String?, val backdrop: String?)

    private val root = LayoutInflater.from(activity).inflate(R.layout.layout_explore, parent, false)
    // Computed once from the device build. When true, imageRequest tries a chain of fallback URLs
    // instead of a single one.
    private val legacyImages = SearchImageCompat.usesLegacyImagePath(Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL, Build.HARDWARE, Build.BOARD)
    private val backdrop = root.findViewById<ImageView>(R.id.explore_backdrop)
    private val title = root.findViewById<TextView>(R.id.explore_title)
    private val kind = root.findViewById<TextView>(R.id.explore_kind)
    private val details = root.findViewById<TextView>(R.id.explore_details)
    private val favorite = root.findViewById<TextView>(R.id.explore_favorite)
    private val metadata = root.findViewById<TextView>(R.id.explore_metadata)
    private val plot = root.findViewById<TextView>(R.id.explore_plot)
    private val moviesRow = root.findViewById<RecyclerView>(R.id.explore_movies)
    private val seriesRow = root.findViewById<RecyclerView>(R.id.explore_series)
    private val handler = Handler(Looper.getMainLooper())
    // Keyed by Entry.key. bind prunes it to the current items, and only a successful response adds
    // to it.
    private val infoCache = mutableMapOf<String, Info>()
    private var items = emptyList<Entry>()
    private var selected: Entry? = null
    private var pendingInfo: Runnable? = null
    // Latest enqueued info call, kept so that show and pause can cancel it.
    private var request: Call<*>? = null
    private var recentMode = false
    private var resumed = true
    // Advances to the entry after the selected one and wraps around. With three items and the
    // third selected, (2+1)%3 = 0 picks the first. An unknown selection gives -1+1 = 0. While a
    // row or the favorite button has focus, it only reschedules. When paused, hidden or empty, it
    // returns before reposting, which ends the loop.
    private val rotate = object : Runnable { override fun run() { if (!resumed || root.visibility != View.VISIBLE || items.isEmpty()) return; if (!moviesRow.hasFocus() && !seriesRow.hasFocus() && !favorite.hasFocus()) show(items[(items.indexOfFirst { it.key == selected?.key } + 1).coerceAtLeast(0) % items.size]); handler.postDelayed(this, 5000) } }

    init {
        parent.addView(root)
        // On non-TV displays the header moves to the top of the scroll content, so it scrolls
        // together with the rows.
        if (!TvDisplayProfile.isTv(activity)) {
            val header = root.findViewById<View>(R.id.explore_header)
            val content = root.findViewById<NestedScrollView>(R.id.explore_scroll)
            (header.parent as ViewGroup).removeView(header)
            (content.getChildAt(0) as ViewGroup).addView(header, 0)
        }
        listOf(moviesRow, seriesRow).forEach {
            it.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            it.itemAnimator = null
        }
        // Focusing either action scrolls back to the top so the hero stays in view. The post runs
        // the scroll after the focus change has finished.
        listOf(details, favorite).forEach { action ->
            action.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    val scroll = root.findViewById<NestedScrollView>(R.id.explore_scroll)
                    scroll.post { scroll.smoothScrollTo(0, 0) }
                }
            }
        }
        details.setOnClickListener { selected?.let(::watch) }
        // Builds a HistoryItem of the matching content type and toggles it, then refreshes the
        // button labels.
        favorite.setOnClickListener {
            selected?.let { item ->
                HistoryManager.toggleFavorite(activity, if (item.movie != null) HistoryItem(item.movie.streamId, item.title, item.cover, ContentType.VOD, container = item.movie.containerExtension, categoryId = item.movie.categoryId) else HistoryItem(checkNotNull(item.series).seriesId, item.title, item.cover, ContentType.SERIES, categoryId = item.series.categoryId))
                updateActions()
            }
        }
    }

    // Replaces all content. recent switches the headings, the kind prefix and which tab receives
    // focus when the user presses up from the actions.
    fun bind(movies: List<VodStream>, series: List<SeriesStream>, recent: Boolean = false) {
        recentMode = recent
        root.findViewById<TextView>(R.id.explore_movies_heading).text = if (recent) "Filmes recém adicionados" else "FILMES ALEATÓRIOS"
        root.findViewById<TextView>(R.id.explore_series_heading).text = if (recent) "Séries recém adicionadas" else "SÉRIES ALEATÓRIAS"
        val firstContentFocusId = if (recent) R.id.tab_highlights else R.id.tab_explore
        details.nextFocusUpId = firstContentFocusId
        favorite.nextFocusUpId = firstContentFocusId
        // The entry backdrop is the first non-blank backdropPath value, or null.
        val movieItems = movies.map { Entry("m${it.streamId}", it.name.orEmpty(), it.streamIcon, it.backdropPath?.firstOrNull { value -> value.isNotBlank() }, movie = it) }
        val seriesEntries = series.map { Entry("s${it.seriesId}", it.name.orEmpty(), it.cover, it.backdropPath?.firstOrNull { value -> value.isNotBlank() }, series = it) }
        // For each row, an empty list hides the row and shows a message. The message says the
        // library failed when DataHolder.unavailableSections lists that section, and otherwise
        // says there is no content.
        listOf(Triple(R.id.explore_movies_empty, moviesRow, movieItems), Triple(R.id.explore_series_empty, seriesRow, seriesEntries)).forEach { (emptyId, row, values) ->
            root.findViewById<TextView>(emptyId).apply { visibility = if (values.isEmpty()) View.VISIBLE else View.GONE; text = if (DataHolder.unavailableSections.contains(if (row == moviesRow) "movies" else "series")) "Não foi possível carregar esta biblioteca. Tente recuperar abaixo." else "Nenhum conteúdo disponível nesta seção." }
            row.visibility = if (values.isEmpty()) View.GONE else View.VISIBLE
        }
        root.findViewById<TextView>(R.id.explore_recover).apply {
            // Shown when either library is unavailable; a click runs the recoverLibraries
            // callback.
            visibility = if (DataHolder.unavailableSections.any { it == "movies" || it == "series" }) View.VISIBLE else View.GONE
            text = "Atualização incompleta • Recuperar bibliotecas"
            setOnClickListener { recoverLibraries() }
        }
        items = movieItems + seriesEntries
        root.visibility = View.VISIBLE
        moviesRow.adapter = RowAdapter(movieItems, false)
        seriesRow.adapter = RowAdapter(seriesEntries, true)
        details.isEnabled = items.isNotEmpty(); favorite.isEnabled = items.isNotEmpty(); infoCache.keys.retainAll(items.map { it.key }.toSet())
        // Keeps the previous selection when its key is still present, otherwise selects the first
        // entry. An empty list clears the selection, the kind, metadata and plot and the backdrop,
        // and the title says there is no content.
        if (items.isEmpty()) { selected = null; title.text = "Nenhum conteúdo disponível"; kind.text = ""; metadata.text = ""; plot.text = ""; Glide.with(activity).clear(backdrop); backdrop.setImageDrawable(null) } else show(items.firstOrNull { it.key == selected?.key } ?: items.first())
        resume()
        // Posted, so focus is requested only after layout, and only if the presenter is still
        // visible with content.
        details.post { if (root.visibility == View.VISIBLE && details.isEnabled) details.requestFocus() }
    }

    fun hide() { root.visibility = View.GONE; pause() }
    // Setting resumed to false makes any callback that is already queued bail out, while the
    // removals stop future runs.
    fun pause() { resumed = false; handler.removeCallbacks(rotate); pendingInfo?.let(handler::removeCallbacks); request?.cancel() }
    // Shows the selection again because pause may have cancelled its info fetch, then restarts the
    // rotation five seconds out.
    fun resume() { resumed = true; handler.removeCallbacks(rotate); if (root.visibility == View.VISIBLE && items.isNotEmpty()) { selected?.let(::show); handler.postDelayed(rotate, 5000) } }
    fun destroy() { pause(); Glide.with(activity).clear(backdrop) }

    // Renders immediately with the cached info, or with null, which leaves the metadata and plot
    // empty. Without a cache hit, it waits 250 ms and then rechecks the selected key. Moving
    // quickly across cards therefore fetches only for the entry that keeps focus.
    private fun show(item: Entry) {
        selected = item; title.text = item.title; kind.text = (if (recentMode) "NOVIDADES" else "EXPLORE") + if (item.movie != null) " • FILMES" else " • SÉRIES"
        updateActions(); pendingInfo?.let(handler::removeCallbacks); request?.cancel(); render(item, infoCache[item.key])
        if (infoCache.containsKey(item.key)) return
        pendingInfo = Runnable { if (!resumed || root.visibility != View.VISIBLE || selected?.key != item.key) return@Runnable; loadInfo(item) }
        handler.postDelayed(pendingInfo!!, 250)
    }

    private fun render(item: Entry, info: Info?) {
        // Blank fields are dropped and the rest are joined by four spaces. A rating of 7.5 becomes
        // "★ 7.5", and the year keeps only its first four characters.
        metadata.text = listOfNotNull(info?.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" }, info?.year?.take(4)?.takeIf { it.isNotBlank() }, info?.duration?.takeIf { it.isNotBlank() }, info?.genre?.takeIf { it.isNotBlank() }).joinToString("    ")
        plot.text = info?.plot.orEmpty()
        // The backdrop prefers the fetched backdrop, then the entry backdrop, then the cover. If
        // the whole chain fails, it retries with the cover.
        imageRequest(info?.backdrop ?: item.backdrop ?: item.cover, 1280, 720).error(imageRequest(item.cover, 1280, 720)).into(backdrop)
    }

    // Chains the candidates so the first is tried first. For [a, b, c], reversed().drop(1) visits
    // indices 1 then 0, which builds a.error(b.error(c)). An empty fallback list becomes a single
    // null so that last() still has an element.
    private fun imageRequest(url: String?, width: Int, height: Int): RequestBuilder<Drawable> {
        val candidates = if (legacyImages) {
            SearchImageCompat.mediaImageFallbackUrls(url, true).ifEmpty { listOf(null) }
        } else listOf(url)
        var request = buildImageRequest(candidates.last(), width, height)
        for (index in candidates.indices.reversed().drop(1)) request = buildImageRequest(candidates[index], width, height).error(request)
        return request
    }

    private fun buildImageRequest(url: String?, width: Int, height: Int): RequestBuilder<Drawable> {
        // The override fixes the decode size, and ALL caches both the source data and the resized
        // result on disk.
        return Glide.with(activity).load(url).override(width, height).centerCrop().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
    }

    private fun loadInfo(item: Entry) {
        // Server and credentials come from XTREAM_PREFS; missing values become empty strings.
        val prefs = activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE); val api = UnitVApp.instance.repository.getXtreamApi(prefs.getString("DNS", "") ?: ""); val user = prefs.getString("USER", "") ?: ""; val pass = prefs.getString("PASS", "") ?: ""
        // Series info passes null for duration, so series metadata never shows a duration.
        if (item.movie != null) fetchInfo(item, api.getVodInfo(user, pass, "get_vod_info", item.movie.streamId)) { it.info?.let { info -> Info(info.rating, info.releaseDate, info.duration, info.genre, info.plot, info.backdropPath?.firstOrNull { path -> path.isNotBlank() }) } }
        else fetchInfo(item, api.getSeriesInfo(user, pass, "get_series_info", checkNotNull(item.series).seriesId)) { it.info?.let { info -> Info(info.rating, info.releaseDate, null, info.genre, info.plot, info.backdropPath?.firstOrNull { path -> path.isNotBlank() }) } }
    }

    // Stores the call so a later show or pause can cancel it. A response is cached even when the
    // entry is no longer selected, but it renders only if that entry is still selected and
    // visible. Failures and empty bodies leave the cache unset, so the next show fetches again.
    private fun <T> fetchInfo(item: Entry, call: Call<T>, extract: (T) -> Info?) {
        request = call; call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (call.isCanceled || activity.isFinishing || activity.isDestroyed) return
                response.body()?.let(extract)?.let { info -> infoCache[item.key] = info; if (root.visibility == View.VISIBLE && selected?.key == item.key) render(item, info) }
            }
            override fun onFailure(call: Call<T>, t: Throwable) = Unit
        })
    }

    // Sets the favorite label from HistoryManager. The play label reads "Continuar" when saved
    // progress is at least 5000 ms. For a series, this uses the last watched episode's progress,
    // or 0 when no episode is recorded.
    private fun updateActions() {
        val item = selected ?: return
        val id = item.movie?.streamId ?: checkNotNull(item.series).seriesId
        val type = if (item.movie != null) ContentType.VOD else ContentType.SERIES
        favorite.text = if (HistoryManager.isFavorite(activity, id, type)) "✓ Favoritado" else "＋ Favoritar"
        val resumeMs = when {
            item.movie != null -> PlaybackProgressStore.getMs(activity, PlaybackProgressStore.vodKey(id))
            else -> PlaybackProgressStore.getLastSeriesEpisodeId(activity, id)?.let { PlaybackProgressStore.getMs(activity, PlaybackProgressStore.seriesEpisodeKey(id, it)) } ?: 0L
        }
        details.text = if (resumeMs >= 5000L) "▶  Continuar" else "▶  Reproduzir"
    }

    // Movies start playback directly. Series open SeriesDetailsActivity with PLAY_FROM_SHOWCASE
    // set.
    private fun watch(item: Entry) {
        item.movie?.let { FeaturedPlayback.watchMovie(activity, it) }
        item.series?.let {
            activity.startActivity(Intent(activity, SeriesDetailsActivity::class.java).apply {
                putExtra("SERIES_ID", it.seriesId); putExtra("SERIES_NAME", it.name.orEmpty()); putExtra("SERIES_COVER", it.cover); putExtra("CATEGORY_ID", it.categoryId); putExtra("PLAY_FROM_SHOWCASE", true)
            })
        }
    }

    // A card click hands the entry to the matching constructor callback.
    private fun open(item: Entry) { item.movie?.let(openMovie); item.series?.let(openSeries) }

    // series marks the lower row, whose cards get no explicit down-focus target.
    private inner class RowAdapter(private val values: List<Entry>, private val series: Boolean) : RecyclerView.Adapter<RowAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view)
        override fun getItemCount() = values.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_explore_ranked, parent, false))
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = values[position]
            holder.itemView.contentDescription = item.title
            holder.itemView.nextFocusUpId = R.id.explore_details
            // Down from a movie card moves to the series row.
            if (!series) holder.itemView.nextFocusDownId = R.id.explore_series
            holder.itemView.findViewById<TextView>(R.id.highlight_rank).text = (position + 1).toString()
            imageRequest(item.cover, 160, 240).into(holder.itemView.findViewById(R.id.highlight_poster))
            // Focusing a card makes it the hero selection, replacing the rotation choice.
            holder.itemView.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) show(item) }
            holder.itemView.setOnClickListener { open(item) }
        }
        /**
         * Clears the poster load so a late image cannot land in a recycled view.
         */
        override fun onViewRecycled(holder: Holder) { Glide.with(activity).clear(holder.itemView.findViewById<ImageView>(R.id.highlight_poster)); super.onViewRecycled(holder) }
    }
}
