/*
 * Runs a TV search screen that builds an in-memory list of channels, movies or series from
 * DataHolder on a background thread, then filters it by normalized text as the user types. The
 * intent's filter extra sets the scope when the screen starts, when data is built, when popular
 * picks are chosen and when favorites are toggled. Text changes pass through a 120 ms debounce on
 * a main-thread handler to performSearch, which will not filter until the loader's UI-thread
 * callback sets searchDataReady. SearchAdapter holds the same filteredResults list, which is
 * cleared and refilled in place and then notified.
 */
package com.dordeno.unitvpro

import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlin.random.Random

class SearchActivity : TvDisplayActivity() {

    private lateinit var etSearch: EditText
    private lateinit var rvResults: RecyclerView
    private lateinit var tvTotal: TextView
    private lateinit var keyboardGrid: GridLayout
    private lateinit var searchAdapter: SearchAdapter
    private lateinit var tvKeyboard: TvSearchKeyboard
    /**
     * Computed once, on first use, from device build fields; it decides whether
     * loadSearchResultImage uses the fallback URL chain.
     */
    private val useLegacySearchImages by lazy {
        SearchImageCompat.usesLegacyImagePath(
            Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL, Build.HARDWARE, Build.BOARD
        )
    }

    /**
     * allItems is replaced only on the UI thread after loading. filteredResults is the very list
     * instance the adapter reads, so it must be mutated in place and never reassigned.
     */
    private val allItems = mutableListOf<SearchItem>()
    private val filteredResults = mutableListOf<SearchItem>()

    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the last posted debounce runnable so that scheduleSearch and onDestroy can cancel it.
     */
    private var pendingSearch: Runnable? = null
    /**
     * Caps how many items the empty-query selection returns.
     */
    private val popularLimit = 30
    /**
     * Written only inside the loader's runOnUiThread block; until then performSearch shows the
     * loading text instead of results.
     */
    @Volatile private var searchDataReady = false

    override fun onResume() {
        super.onResume()
        if (!OpeningSession.requirePrepared(this)) return
    }
    private var isKidsSearchMode: Boolean = false

    companion object {
        const val EXTRA_FILTER = "search_filter"
        const val REQUEST_FULLSCREEN_SEARCH = 1042
        const val EXTRA_OPEN_FULLSCREEN = "open_channel_fullscreen"
        const val FILTER_MEDIA = "media"
        const val FILTER_CHANNELS = "channels"
        const val FILTER_MOVIES = "movies"
        const val FILTER_SERIES = "series"
        /** Search only the Kids VOD movies already loaded in memory. */
        const val FILTER_KIDS = "kids"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the session is not prepared, onCreate stops before setContentView, so none of the
        // lateinit views or the adapter are set.
        if (!OpeningSession.requirePrepared(this)) return
        setContentView(R.layout.activity_search)
        ImmersiveModeHelper.enableForTouchDevices(this)
        CatalogMemoryRestorer.restoreIfVodMissing(this)

        etSearch = findViewById(R.id.et_search)
        rvResults = findViewById(R.id.rv_search_results)
        tvTotal = findViewById(R.id.tv_total_results)
        keyboardGrid = findViewById(R.id.keyboard_grid)

        val filter = intent.getStringExtra(EXTRA_FILTER)
        // Kids mode changes the hint, background and focus drawables, the data source in
        // buildSearchData and the wording of VOD favorite toasts.
        isKidsSearchMode = filter == FILTER_KIDS
        if (filter == FILTER_CHANNELS) {
            etSearch.hint = "Buscar por canal"
        } else if (isKidsSearchMode) {
            etSearch.hint = "Buscar desenho infantil"
            // Coerência: fundo, foco do teclado e foco dos cards com o visual kids do app.
            findViewById<View>(R.id.search_root).setBackgroundResource(R.drawable.kidsbanner)
            applyKidsSearchFocusStyle()
        }

        // Seven columns; the same span count must be passed to GridSpacingItemDecoration, or its
        // column math will not match the layout.
        rvResults.layoutManager = GridLayoutManager(this, 7)
        rvResults.setItemViewCacheSize(20)
        val spacingPx = dp(4)
        rvResults.addItemDecoration(GridSpacingItemDecoration(7, spacingPx))
        searchAdapter = SearchAdapter(filteredResults)
        rvResults.adapter = searchAdapter

        // The keyboard's submit callback searches at once, bypassing the debounce, and hides the
        // left panel. Focus is moved inside post because the first result's view holder exists
        // only after the adapter change is laid out. With no results, focus goes to the refresh
        // button.
        tvKeyboard = TvSearchKeyboard(keyboardGrid, etSearch) {
            performSearch(etSearch.text.toString())
            findViewById<View>(R.id.left_panel).visibility = View.GONE
            rvResults.post {
                val first = rvResults.findViewHolderForAdapterPosition(0)
                if (first?.itemView != null) first.itemView.requestFocus()
                else findViewById<View>(R.id.btn_refresh).requestFocus()
            }
        }
        tvKeyboard.focusFirst()

        // Loading starts after the keyboard is ready. Any search made before it finishes only
        // shows "Carregando...".
        prepareSearchDataAsync()

        // Every text change, from the on-screen keyboard or direct input, schedules a debounced
        // search with the text as it stands at that moment.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                scheduleSearch(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Undoes the submit step: it shows the panel again and returns focus to the keyboard.
        findViewById<View>(R.id.btn_refresh).setOnClickListener {
            findViewById<View>(R.id.left_panel).visibility = View.VISIBLE
            tvKeyboard.focusFirst()
        }
    }

    /**
     * Repinta as views focáveis do painel lateral e o botão de busca com o drawable
     * de foco kids.
     */
    private fun applyKidsSearchFocusStyle() {
        val panel = findViewById<View>(R.id.left_panel)
        applyKidsFocusRecursively(panel)
        findViewById<View>(R.id.btn_refresh).background =
            ContextCompat.getDrawable(this, R.drawable.bg_kids_card_focus_selector)
    }

    /**
     * Visits the whole subtree, the root included. Only focusable or clickable views get the kids
     * drawable, but children of non-focusable containers are still visited.
     */
    private fun applyKidsFocusRecursively(view: View) {
        if (view.isFocusable || view.isClickable) {
            view.background = ContextCompat.getDrawable(this, R.drawable.bg_kids_card_focus_selector)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) applyKidsFocusRecursively(view.getChildAt(i))
        }
    }

    private fun prepareSearchDataAsync() {
        tvTotal.text = "Carregando..."
        // Only the snapshot built off the main thread crosses back. The list swap and the ready
        // flag happen together on the UI thread, so performSearch never sees a half-filled
        // allItems.
        Thread {
            val data = buildSearchData()
            runOnUiThread {
                // The activity may have closed while loading ran; then the result is dropped
                // rather than pushed into a finished screen.
                if (isFinishing || isDestroyed) return@runOnUiThread
                allItems.clear()
                allItems.addAll(data)
                searchDataReady = true
                // Reruns with whatever was typed during loading, since earlier searches only
                // showed the loading text.
                performSearch(etSearch.text.toString())
            }
        }.start()
    }

    private fun buildSearchData(): List<SearchItem> {
        val data = mutableListOf<SearchItem>()
        // A missing extra means media, which adds movies and then series. Channels are checked
        // first, then kids mode.
        val filter = intent.getStringExtra(EXTRA_FILTER) ?: FILTER_MEDIA
        
        // One set of adult category ids is built from live, VOD and series categories, so the same
        // check serves every content type.
        val adultCatIds = (DataHolder.liveCategories + DataHolder.vodCategories + DataHolder.seriesCategories)
            .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName ?: "") }
            .map { it.categoryId }
            .toSet()

        // Exactly one branch runs. In media scope movies are added before series, so they come
        // first in both search results and the popular pool.
        if (filter == FILTER_CHANNELS) {
            DataHolder.liveStreams.forEach { 
                val name = it.name ?: "Unknown Channel"
                if (!isAdultContent(name, it.categoryId, adultCatIds)) {
                    data.add(SearchItem(it.streamId, name, it.streamIcon, ContentType.LIVE, categoryId = it.categoryId))
                }
            }
        } else if (isKidsSearchMode) {
            // Busca Kids: apenas filmes do catálogo infantil já carregado em memória.
            CategoryNameUtils.selectKidsVodMovies(DataHolder.allMovies, DataHolder.vodCategories)
                .forEach {
                    val name = it.name ?: "Desenho"
                    if (!isAdultContent(name, it.categoryId, adultCatIds)) {
                        data.add(SearchItem(it.streamId, name, it.streamIcon, ContentType.VOD, it.containerExtension, it.categoryId))
                    }
                }
        } else {
            if (filter == FILTER_MEDIA || filter == FILTER_MOVIES) {
                DataHolder.allMovies.forEach { 
                    val name = it.name ?: "Unknown Movie"
                    if (!isAdultContent(name, it.categoryId, adultCatIds)) {
                        data.add(SearchItem(it.streamId, name, it.streamIcon, ContentType.VOD, it.containerExtension, it.categoryId)) 
                    }
                }
            }
            if (filter == FILTER_MEDIA || filter == FILTER_SERIES) {
                DataHolder.allSeries.forEach { 
                    val name = it.name ?: "Unknown Series"
                    if (!isAdultContent(name, it.categoryId, adultCatIds)) {
                        data.add(SearchItem(it.seriesId, name, it.cover, ContentType.SERIES, categoryId = it.categoryId)) 
                    }
                }
            }
        }
        return data
    }

    /**
     * Excludes an item if its name contains any keyword, ignoring case, or if its category is
     * adult. For example, "Filme XXX Especial" is dropped whatever its category. A null category
     * leaves only the keyword test.
     */
    private fun isAdultContent(name: String, categoryId: String?, adultCatIds: Set<String>): Boolean {
        val blockedKeywords = listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico")
        return blockedKeywords.any { name.contains(it, ignoreCase = true) } ||
            (categoryId != null && categoryId in adultCatIds)
    }

    /**
     * Example: typing "a", "ab" and "abc" less than 120 ms apart cancels the first two runnables,
     * so only "abc" is searched, 120 ms after the last keystroke.
     */
    private fun scheduleSearch(query: String) {
        pendingSearch?.let { searchHandler.removeCallbacks(it) }
        pendingSearch = Runnable { performSearch(query) }
        searchHandler.postDelayed(pendingSearch!!, 120L)
    }

    private fun performSearch(query: String) {
        // Before loading completes, any stale results are cleared and the loading text is shown.
        if (!searchDataReady) {
            filteredResults.clear()
            searchAdapter.notifyDataSetChanged()
            tvTotal.text = "Carregando..."
            return
        }
        filteredResults.clear()
        // The query is normalized the same way as SearchItem.searchKey, so matching is a plain
        // substring test on normalized forms. Results keep the order of allItems.
        val searchQuery = SearchTextNormalizer.normalizeSearchText(query)

        // An empty normalized query shows the day's popular picks instead of every item.
        if (searchQuery.isEmpty()) {
            filteredResults.addAll(buildPopularServerItems())
        } else {
            for (item in allItems) {
                if (item.searchKey.contains(searchQuery)) {
                    filteredResults.add(item)
                }
            }
        }
        tvTotal.text = "Total: ${filteredResults.size}"
        searchAdapter.notifyDataSetChanged()
    }

    /** Seleção diária rotativa de itens com capa, limitada ao escopo do filtro. */
    private fun buildPopularServerItems(): List<SearchItem> {
        // The channel scope has no popular picks, so an empty query there shows "Total: 0".
        val filter = intent.getStringExtra(EXTRA_FILTER) ?: FILTER_MEDIA
        if (filter == FILTER_CHANNELS) return emptyList()

        val scopedItems = allItems.filter { item ->
            SearchFilterScope.includesContentType(filter, item.type)
        }
        // Whole days since the epoch in UTC. For example, 1_700_000_000_000 ms / 86_400_000 =
        // 19675. The seed stays fixed for the whole UTC day, so the same allItems give the same
        // shuffle and the same 30 picks until the next UTC midnight.
        val rotationKey = System.currentTimeMillis() / 86_400_000L
        return scopedItems
            .asSequence()
            .filter { !it.icon.isNullOrBlank() }
            .shuffled(Random(rotationKey))
            .take(popularLimit)
            .toList()
    }

    /**
     * Holds a reference to filteredResults, not a copy, so performSearch's in-place changes plus
     * notifyDataSetChanged are enough to refresh it.
     */
    inner class SearchAdapter(private val list: List<SearchItem>) : RecyclerView.Adapter<SearchAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_poster_grid, parent, false)
            return VH(v)
        }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            val channelId = if (item.type == ContentType.LIVE) item.id else null
            // The lambda reads the item at the holder's current binding position when the press
            // happens. A rebound or moved holder therefore reports the channel it shows now, or
            // null if it is not a channel or has no position.
            holder.okPress.bind(channelId) {
                list.getOrNull(holder.bindingAdapterPosition)
                    ?.takeIf { it.type == ContentType.LIVE }
                    ?.id
            }
            // Losing focus cancels any OK press in progress on this card.
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) holder.okPress.cancel()
            }
            holder.itemView.foreground = ContextCompat.getDrawable(
                holder.itemView.context,
                if (isKidsSearchMode) R.drawable.bg_kids_card_focus_selector else R.drawable.bg_item_selector
            )
            holder.tv?.text = item.name
            holder.favoriteBadge?.visibility = if (isSearchItemFavorite(item)) View.VISIBLE else View.GONE
            // Clears the holder's previous Glide request and image before loading, so a recycled
            // card neither flashes the old poster nor receives a late result for an earlier item.
            Glide.with(holder.itemView.context).clear(holder.iv)
            holder.iv.setImageDrawable(null)
            holder.iv.setBackgroundResource(R.drawable.bg_main)
            loadSearchResultImage(holder.iv, item)

            // Captures the item bound at this time. It is the same list object, so it is current
            // as long as the data has not changed since binding.
            holder.itemView.setOnClickListener {
                when (item.type) {
                    ContentType.VOD -> holder.itemView.context.startActivity(
                        Intent(holder.itemView.context, MovieDetailsActivity::class.java).apply {
                            putExtra("STREAM_ID", item.id); putExtra("MOVIE_NAME", item.name)
                            putExtra("STREAM_ICON", item.icon); putExtra("CONTAINER", item.container ?: "mp4")
                            putExtra("CATEGORY_ID", item.categoryId)
                        }
                    )
                    ContentType.SERIES -> holder.itemView.context.startActivity(
                        Intent(holder.itemView.context, SeriesDetailsActivity::class.java).apply {
                            putExtra("SERIES_ID", item.id); putExtra("SERIES_NAME", item.name)
                            putExtra("SERIES_COVER", item.icon); putExtra("CATEGORY_ID", item.categoryId)
                        }
                    )
                    ContentType.LIVE -> {
                        // The result is set before MainActivity starts. Under Android's rules,
                        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing
                        // MainActivity in the task and delivers this intent to that instance.
                        setResult(RESULT_OK)
                        holder.itemView.context.startActivity(
                            Intent(holder.itemView.context, MainActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                putExtra("PLAY_CHANNEL_ID", item.id)
                                putExtra(EXTRA_OPEN_FULLSCREEN, true)
                            }
                        )
                    }
                }
            }
            // For channels, the long press re-checks that the holder still shows the same channel;
            // if not, the event is consumed without toggling. Only the badge is updated, with no
            // rebind. Other types toggle and then rebind the row, falling back to the bind-time
            // position when the holder has none.
            holder.itemView.setOnLongClickListener {
                if (item.type == ContentType.LIVE) {
                    val current = list.getOrNull(holder.bindingAdapterPosition)
                        ?.takeIf { it.type == ContentType.LIVE && it.id == item.id }
                        ?: return@setOnLongClickListener true
                    toggleFavoriteFromSearch(current)
                    holder.favoriteBadge?.visibility =
                        if (isSearchItemFavorite(current)) View.VISIBLE else View.GONE
                    return@setOnLongClickListener true
                }
                toggleFavoriteFromSearch(item)
                notifyItemChanged(holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: position)
                true
            }
        }
        override fun getItemCount() = list.size
        /**
         * Stops any pending OK press and releases the Glide image, so recycled cards hold no
         * request or bitmap.
         */
        override fun onViewRecycled(holder: VH) {
            holder.okPress.cancel()
            Glide.with(holder.itemView.context).clear(holder.iv)
            holder.iv.setImageDrawable(null)
            super.onViewRecycled(holder)
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            internal val okPress = LiveChannelOkPress(v)
            /**
             * The name and badge views may be absent from the layout, which is why every use goes
             * through "?."; the poster view is required.
             */
            val iv: ImageView = v.findViewById(R.id.poster_image); val tv: TextView? = v.findViewById(R.id.tv_name)
            val favoriteBadge: ImageView? = v.findViewById(R.id.iv_favorite_badge)
        }
    }

    /**
     * searchKey defaults to the normalized name, computed once at construction, so filtering does
     * not re-normalize names on every keystroke.
     */
    data class SearchItem(
        val id: Int,
        val name: String,
        val icon: String?,
        val type: ContentType,
        val container: String? = null,
        val categoryId: String? = null,
        val searchKey: String = SearchTextNormalizer.normalizeSearchText(name)
    )

    /**
     * Splits one spacing between neighbours so all columns get equal gaps, using integer division.
     * Example with spacing 8 and 7 columns: column 0 gets left 8 and right 1, and column 1 gets
     * left 8 - 8/7 = 7. The gap between them is 1 + 7 = 8. Column 6 gets left 2 and right 8.
     */
    private class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // Views with no adapter position, such as ones being removed, get no offsets.
            if (position == RecyclerView.NO_POSITION) return
            val column = position % spanCount
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            outRect.top = spacing
            outRect.bottom = spacing
        }
    }

    /**
     * Truncates toward zero; for example, 4 dp at density 1.5 gives 6 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        // Drops a pending debounced search so that it does not run after destroy. The loader
        // thread is not stopped, but its callback checks isDestroyed.
        pendingSearch?.let { searchHandler.removeCallbacks(it) }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        StandbyHomeHelper.sendTaskHomeIfScreenOff(this)
    }

    private fun loadSearchResultImage(imageView: ImageView, item: SearchItem) {
        // Channels, and devices outside the legacy path, get a single load at a 180×270 decode
        // size, showing bg_main on error.
        if (!useLegacySearchImages || item.type == ContentType.LIVE) {
            Glide.with(imageView.context)
                .load(item.icon)
                .override(180, 270)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.bg_main)
                .into(imageView)
            return
        }

        // Legacy devices try each URL from SearchImageCompat in turn, and bg_main shows only after
        // all of them fail.
        buildImageFallbackRequest(SearchImageCompat.mediaImageFallbackUrls(item.icon, true)) { url ->
            Glide.with(imageView.context)
                .load(url)
                // Limita o tamanho do bitmap decodificado.
                .override(180, 270)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
        }.error(R.drawable.bg_main).into(imageView)
    }

    /**
     * Builds the chain from the back. The last URL falls back to bg_main, and each earlier request
     * falls back to the one after it. For [a, b, c]: a is tried first, then b, then c, then the
     * placeholder. An empty list becomes [null], a single null-model load.
     */
    private fun buildImageFallbackRequest(
        candidates: List<String?>,
        builder: (String?) -> RequestBuilder<Drawable>
    ): RequestBuilder<Drawable> {
        val urls = candidates.ifEmpty { listOf(null) }
        var request = builder(urls.last()).error(R.drawable.bg_main)
        for (index in urls.lastIndex - 1 downTo 0) {
            request = builder(urls[index]).error(request)
        }
        return request
    }

    /**
     * Channel favorites live in FavoriteManager; movie and series favorites are in HistoryManager,
     * keyed by id plus type.
     */
    private fun isSearchItemFavorite(item: SearchItem): Boolean = when (item.type) {
        ContentType.LIVE -> FavoriteManager.isFavorite(this, item.id)
        ContentType.VOD -> HistoryManager.isFavorite(this, item.id, ContentType.VOD)
        ContentType.SERIES -> HistoryManager.isFavorite(this, item.id, ContentType.SERIES)
    }

    /**
     * Each branch toggles and then reads the state back, so the toast shows the stored result
     * rather than a guess.
     */
    private fun toggleFavoriteFromSearch(item: SearchItem) {
        when (item.type) {
            ContentType.LIVE -> {
                FavoriteManager.toggleFavorite(this, item.id)
                val added = FavoriteManager.isFavorite(this, item.id)
                Toast.makeText(this, "${item.name}${if (added) " adicionado aos favoritos dos canais" else " removido dos favoritos dos canais"}", Toast.LENGTH_SHORT).show()
            }
            ContentType.VOD -> {
                // Kids mode is read again from the intent; it only changes the toast wording. The
                // container defaults to "mp4", as it does when a movie is opened.
                val isKids = intent.getStringExtra(EXTRA_FILTER) == FILTER_KIDS
                HistoryManager.toggleFavorite(
                    this,
                    HistoryItem(
                        id = item.id,
                        name = item.name,
                        icon = item.icon,
                        type = ContentType.VOD,
                        container = item.container ?: "mp4",
                        categoryId = item.categoryId
                    )
                )
                val added = HistoryManager.isFavorite(this, item.id, ContentType.VOD)
                val suffix = when {
                    isKids && added -> " adicionado aos favoritos infantis"
                    isKids -> " removido dos favoritos infantis"
                    added -> " adicionado aos favoritos dos filmes"
                    else -> " removido dos favoritos dos filmes"
                }
                Toast.makeText(this, "${item.name}$suffix", Toast.LENGTH_SHORT).show()
            }
            ContentType.SERIES -> {
                // Series are stored without a container, matching the series details intent, which
                // does not pass one.
                HistoryManager.toggleFavorite(
                    this,
                    HistoryItem(
                        id = item.id,
                        name = item.name,
                        icon = item.icon,
                        type = ContentType.SERIES,
                        categoryId = item.categoryId
                    )
                )
                val added = HistoryManager.isFavorite(this, item.id, ContentType.SERIES)
                Toast.makeText(this, "${item.name}${if (added) " adicionado aos favoritos das séries" else " removido dos favoritos das séries"}", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
