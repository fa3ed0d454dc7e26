/*
 * Shows a catalog of series as a four-column poster grid driven by a category sidebar, with two
 * local pseudo-categories, favorites ("-1") and recently watched ("-2"), listed ahead of the
 * server categories. Every selection goes through loadSeriesForCategory. It builds the list from
 * local history or from the repository, falls back to cached series when the server returns
 * nothing, and installs a fresh SeriesListAdapter over the shared displaySeries list.
 * currentRequestCategoryId is stamped before each load so that callbacks for an older selection
 * are dropped. On old low-end devices, detected from build fields, posters load through a chain of
 * fallback URLs, and items without a usable cover are kept and sorted last instead of being
 * hidden.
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
import android.view.WindowManager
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
import com.dordeno.unitvpro.CategoryNameUtils.categoryContainsAnyKeyword
import com.dordeno.unitvpro.CategoryNameUtils.categoryContainsKeyword
import com.dordeno.unitvpro.CategoryNameUtils.displayCategoryLabel
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Catalogo de series por categoria, com favoritos e vistos recentes. */
class SeriesCategoryActivity : TvDisplayActivity() {
    private lateinit var rvCategories: RecyclerView
    private lateinit var rvSeries: RecyclerView
    private lateinit var tvPath: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Guards against overlapping refreshes; set on entry to refreshSection and always cleared in
     * its finally block.
     */
    private var refreshingSection = false
    /**
     * "0" means no specific category, "-1" and "-2" are the local lists, and any other value is a
     * server category id; most comparisons trim it first.
     */
    private var selectedCategoryId: String = "0"
    /**
     * Series to refocus after returning or reloading; -1 means none, and focusSeriesById ignores
     * any value <= 0.
     */
    private var lastFocusedSeriesId: Int = -1
    /**
     * Trimmed id of the most recent load; asynchronous callbacks compare against it and bail out
     * when the user has moved on.
     */
    private var currentRequestCategoryId: String = ""
    
    private val repository = UnitVApp.instance.repository
    /**
     * Server credentials read from the "XTREAM_PREFS" preferences in onCreate, each defaulting to
     * an empty string.
     */
    private var dns = ""; private var user = ""; private var pass = ""

    /**
     * Mirrors the sidebar adapter's list so that a row's adapter position can be mapped back to
     * its category id.
     */
    private var categoryItems: List<Category> = emptyList()
    /**
     * Shared by every SeriesListAdapter created here; each load clears and refills it before
     * attaching a new adapter.
     */
    private val displaySeries = mutableListOf<SeriesStream>()
    inner class SeriesCategorySidebarAdapter(private val list: List<Category>, private val onClick: (Category) -> Unit) : RecyclerView.Adapter<SeriesCategorySidebarAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val tv: TextView = v as TextView }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_category, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) { 
            val item = list[position]
            val label = if (item.categoryId.trim() == "0") "TODOS" else displayCategoryLabel(item.categoryName ?: "").uppercase()
            holder.tv.text = label
            // Highlight is computed at bind time; loadSeriesForCategory also updates rows that are
            // already attached, because this adapter is never notified when the selection changes.
            holder.itemView.isSelected = (item.categoryId.trim() == selectedCategoryId.trim())
            // Pressing right on a category moves focus into the series grid.
            holder.itemView.nextFocusRightId = R.id.rv_series_list
            holder.itemView.setOnClickListener { onClick(item) } 
        }
        override fun getItemCount() = list.size
    }
    inner class SeriesListAdapter(private val list: List<SeriesStream>) : RecyclerView.Adapter<SeriesListAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val iv: ImageView = v.findViewById(R.id.iv_poster); val tv: TextView = v.findViewById(R.id.tv_name); val star: ImageView = v.findViewById(R.id.iv_favorite_badge) }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_poster, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.name ?: ""
            holder.star.visibility = if (HistoryManager.isFavorite(this@SeriesCategoryActivity, item.seriesId, ContentType.SERIES)) View.VISIBLE else View.GONE
            // Legacy devices try several candidate URLs in turn. Other devices load one normalized
            // URL with the gallery icon as placeholder and error image.
            if (isLegacyLowEndDevice()) {
                buildImageFallbackRequest(
                    mediaImageFallbackUrls(item.cover, item.seriesId)
                ) { url ->
                    Glide.with(holder.itemView.context)
                        .load(url)
                        .override(320, 480)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                }.into(holder.iv)
            } else {
                Glide.with(holder.itemView.context)
                    .load(normalizeMediaImageUrl(item.cover))
                    .override(320, 480) 
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .into(holder.iv)
            }
            // Remembers the opened series so that onResume can scroll back and refocus it.
            holder.itemView.setOnClickListener {
                lastFocusedSeriesId = item.seriesId
                val i = Intent(this@SeriesCategoryActivity, SeriesDetailsActivity::class.java)
                i.putExtra("SERIES_ID", item.seriesId); 
                i.putExtra("SERIES_NAME", item.name ?: "");
                i.putExtra("SERIES_COVER", item.cover)
                i.putExtra("CATEGORY_ID", item.categoryId)
                startActivity(i)
            }
            holder.itemView.setOnLongClickListener {
                // The position can be NO_POSITION if the holder is being rebound;
                // toggleSeriesFavorite checks for that before notifying.
                toggleSeriesFavorite(item, holder.adapterPosition)
                true
            }
        }
        override fun getItemCount() = list.size
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the session is not prepared, setup stops here and none of the views or fields below
        // are initialized.
        if (!OpeningSession.requirePrepared(this)) return

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_series_category)
        ImmersiveModeHelper.enableForTouchDevices(this)

        val p = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        dns = p.getString("DNS", "") ?: ""; user = p.getString("USER", "") ?: ""; pass = p.getString("PASS", "") ?: ""

        CatalogMemoryRestorer.restoreIfVodMissing(this)

        rvCategories = findViewById(R.id.rv_series_categories_list)
        rvSeries = findViewById(R.id.rv_series_list)
        tvPath = findViewById(R.id.tv_series_category_path)
        progressBar = findViewById(R.id.catalog_loading)
        // The spinner stays hidden until a load or refresh starts.
        progressBar.visibility = View.GONE

        findViewById<View>(R.id.btn_back_series).setOnClickListener { finish() }

        findViewById<View>(R.id.catalog_refresh).setOnClickListener { refreshSection() }
        
        val btnSearch = findViewById<View>(R.id.btn_series_search)
        btnSearch.setOnClickListener { startActivity(Intent(this, SearchActivity::class.java).putExtra("search_filter", "series")) }

        // With no extra the activity opens in "0"; the name only feeds the path label and the
        // restricted-content check.
        val passedCat = intent.getStringExtra("CATEGORY_ID") ?: "0"
        val passedName = intent.getStringExtra("CATEGORY_NAME") ?: "Categorias"
        selectedCategoryId = passedCat
        var initialName = passedName
        
        // When no category was passed, the first server category whose name contains the fixed
        // keyword is preselected; if there is none, the selection stays "0".
        if (passedCat == "0") {
            val netflixCategory = DataHolder.seriesCategories.firstOrNull {
                categoryContainsKeyword(it.categoryName ?: "", "Netflix")
            }
            if (netflixCategory != null) {
                selectedCategoryId = netflixCategory.categoryId
                initialName = netflixCategory.categoryName ?: "Netflix"
            }
        }
        tvPath.text = displayCategoryLabel(initialName)
        setupCategories(DataHolder.seriesCategories)
        // Restricted categories, whose name contains "XXX" or "Adultos", ask for the PIN first;
        // cancelling closes the whole activity.
        if (categoryContainsAnyKeyword(initialName, listOf("XXX", "Adultos"))) showPasswordDialog({ loadSeriesForCategory(selectedCategoryId) }, { finish() })
        else loadSeriesForCategory(selectedCategoryId)

        rvSeries.layoutManager = GridLayoutManager(this, 4)
        rvSeries.setItemViewCacheSize(20)
    }

    /**
     * Reloads the series section from the server and rebuilds the sidebar and grid. The refresh
     * button is disabled and dimmed while this runs.
     */
    private fun refreshSection() {
        if (refreshingSection) return
        refreshingSection = true
        val button = findViewById<View>(R.id.catalog_refresh)
        button.isEnabled = false
        button.alpha = 0.45f
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                repository.refreshMediaSection(dns, user, pass, true)
                val categories = DataHolder.seriesCategories
                // If the selected server category disappeared after the refresh, the code falls
                // back to the first category, or "0" if there are none, and drops the focus
                // target. Example: the selected "42" is gone and the list starts with "7", so "7"
                // is selected.
                if (selectedCategoryId !in listOf("0", FAVORITES_CATEGORY_ID, RECENT_CATEGORY_ID) &&
                    categories.none { it.categoryId == selectedCategoryId }
                ) {
                    selectedCategoryId = categories.firstOrNull()?.categoryId ?: "0"
                    lastFocusedSeriesId = -1
                }
                tvPath.text = when (selectedCategoryId) {
                    FAVORITES_CATEGORY_ID -> "Favoritos"
                    RECENT_CATEGORY_ID -> "Visto recente"
                    else -> displayCategoryLabel(
                        categories.firstOrNull { it.categoryId == selectedCategoryId }?.categoryName ?: "Todos"
                    )
                }
                setupCategories(categories)
                loadSeriesForCategory(selectedCategoryId)
                Toast.makeText(this@SeriesCategoryActivity, "Séries atualizados", Toast.LENGTH_SHORT).show()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                Toast.makeText(
                    this@SeriesCategoryActivity,
                    "Não foi possível atualizar. Tente novamente.",
                    Toast.LENGTH_LONG
                ).show()
            } finally {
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

        // Favorites and recents may have changed while a details screen was open, so they are
        // rebuilt. Other categories are only rebound to refresh the star badges and restore focus.
        if (::rvSeries.isInitialized && (selectedCategoryId == FAVORITES_CATEGORY_ID || selectedCategoryId == RECENT_CATEGORY_ID)) {
            loadSeriesForCategory(selectedCategoryId)
        } else {
            rvSeries.adapter?.notifyDataSetChanged()
            focusSeriesById(lastFocusedSeriesId)
        }
    }

    override fun onPause() {
        super.onPause()
        StandbyHomeHelper.sendTaskHomeIfScreenOff(this)
    }

    private fun setupCategories(categories: List<Category>) {
        rvCategories.layoutManager = LinearLayoutManager(this)
        // The two local entries are prepended, so indices 0 and 1 are favorites and recents and
        // server categories start at index 2.
        categoryItems = listOf(Category(FAVORITES_CATEGORY_ID, "★ Favoritos"), Category(RECENT_CATEGORY_ID, "Visto recente")) + categories
        rvCategories.adapter = SeriesCategorySidebarAdapter(categoryItems) { cat ->
            if (categoryContainsAnyKeyword(cat.categoryName ?: "", listOf("XXX", "Adultos"))) showPasswordDialog({ 
                selectedCategoryId = cat.categoryId
                lastFocusedSeriesId = -1
                tvPath.text = displayCategoryLabel(cat.categoryName ?: "")
                loadSeriesForCategory(selectedCategoryId) 
            })
            else { 
                selectedCategoryId = cat.categoryId
                lastFocusedSeriesId = -1
                tvPath.text = displayCategoryLabel(cat.categoryName ?: "")
                loadSeriesForCategory(selectedCategoryId) 
            }
        }
        // Every rebuild scrolls to and focuses the current selection.
        focusSelectedCategory()
    }

    private fun loadSeriesForCategory(categoryId: String) {
        // Updates the highlight on rows that are already attached; rows bound later read
        // selectedCategoryId themselves.
        for (i in 0 until rvCategories.childCount) {
            val v = rvCategories.getChildAt(i)
            val p = rvCategories.getChildAdapterPosition(v)
            val itemId = categoryItems.getOrNull(p)?.categoryId?.trim()
            v.isSelected = (itemId == selectedCategoryId.trim())
        }

        val normalizedCategoryId = categoryId.trim()
        // Stamped before any asynchronous work, so only the latest request's callbacks update the
        // grid.
        currentRequestCategoryId = normalizedCategoryId
        progressBar.visibility = View.VISIBLE
        // An empty adapter clears the previous category's posters while the new list loads.
        rvSeries.adapter = SeriesListAdapter(emptyList())

        // Lidar com Favoritos ou Recentes localmente
        if (normalizedCategoryId == FAVORITES_CATEGORY_ID) {
            // Favorite ids are matched against the cached allSeries, so a favorite whose series is
            // not in the cache is not shown.
            val favIds = HistoryManager.getFavorites(this).filter { it.type == ContentType.SERIES }.map { it.id }.toSet()
            runOnUiThread { 
                progressBar.visibility = View.GONE
                displaySeries.clear()
                var favorites = DataHolder.allSeries.filter { it.seriesId in favIds }
                // Em aparelhos antigos os itens sem capa valida ficam, apenas ordenados por ultimo
                if (!isLegacyLowEndDevice()) {
                    favorites = favorites.filter { hasUsableMediaImageUrl(it.cover) }
                }
                displaySeries.addAll(
                    recentSeriesFirst(favorites).sortedByDescending {
                        hasUsableMediaImageUrl(it.cover)
                    }
                )
                rvSeries.adapter = SeriesListAdapter(displaySeries)
                focusSeriesById(lastFocusedSeriesId)
            }
            return
        } else if (normalizedCategoryId == RECENT_CATEGORY_ID) {
            // Keeps the history order of ids, and mapNotNull drops any id missing from the cached
            // series map; unlike the other branches, recentSeriesFirst is not applied here.
            val recent = HistoryManager.getRecent(this, ContentType.SERIES).map { it.id }
            val seriesMap = DataHolder.allSeries.associateBy { it.seriesId }
            runOnUiThread {
                progressBar.visibility = View.GONE
                displaySeries.clear()
                var recentSeries = recent.mapNotNull { seriesMap[it] }
                if (!isLegacyLowEndDevice()) {
                    recentSeries = recentSeries.filter { hasUsableMediaImageUrl(it.cover) }
                }
                displaySeries.addAll(
                    recentSeries.sortedByDescending {
                        hasUsableMediaImageUrl(it.cover)
                    }
                )
                rvSeries.adapter = SeriesListAdapter(displaySeries)
                focusSeriesById(lastFocusedSeriesId)
            }
            return
        }

        // The category name feeds the text fallbacks below; an id that is not in the cached
        // categories yields an empty name.
        val category = DataHolder.seriesCategories.firstOrNull { it.categoryId.trim() == normalizedCategoryId }
        val catName = displayCategoryLabel(category?.categoryName ?: "")
        val catNameLower = catName.lowercase(Locale.getDefault())

        repository.loadSeries(dns, user, pass, normalizedCategoryId) { list ->
            var finalResult = list

            // Sem resultado do servidor: busca no cache itens cuja categoria OU titulo contenham o nome da categoria
            if (finalResult.isEmpty() && catNameLower.isNotEmpty()) {
                finalResult = DataHolder.allSeries.filter { 
                    val itemCatLower = it.categoryName?.lowercase(Locale.getDefault()) ?: ""
                    val nameLower = it.name?.lowercase(Locale.getDefault()) ?: ""
                    itemCatLower.contains(catNameLower) || nameLower.contains(catNameLower)
                }
            }

            runOnUiThread {
                // Drops stale results. Example: the user picked "12" and then "15" before "12"
                // answered, so the "12" reply is ignored here.
                if (isFinishing || isDestroyed || currentRequestCategoryId != normalizedCategoryId) return@runOnUiThread
                progressBar.visibility = View.GONE 
                if (finalResult.isNotEmpty()) {
                    displaySeries.clear()
                    var shownSeries = finalResult
                    if (!isLegacyLowEndDevice()) {
                        shownSeries = shownSeries.filter { hasUsableMediaImageUrl(it.cover) }
                    }
                    displaySeries.addAll(
                        recentSeriesFirst(shownSeries).sortedByDescending {
                            hasUsableMediaImageUrl(it.cover)
                        }
                    )
                    rvSeries.adapter = SeriesListAdapter(displaySeries)
                    focusSeriesById(lastFocusedSeriesId)
                } else {
                    // Last fallback: once the showcase is loaded, the cache is filtered by exact
                    // category id or by name containment. With an empty name, contains("") is true
                    // for every item, so all cached series match.
                    repository.ensureSeriesShowcaseLoaded(dns, user, pass) {
                        // Same stale-request check as above, since this callback also arrives
                        // later.
                        if (isFinishing || isDestroyed || currentRequestCategoryId != normalizedCategoryId) return@ensureSeriesShowcaseLoaded
                        var cachedList = DataHolder.allSeries.filter {
                            val itemCatId = it.categoryId?.trim() ?: ""
                            val itemCatName = it.categoryName?.lowercase(Locale.getDefault()) ?: ""
                            itemCatId == normalizedCategoryId || itemCatName.contains(catNameLower)
                        }
                        progressBar.visibility = View.GONE
                        displaySeries.clear()
                        if (!isLegacyLowEndDevice()) {
                            cachedList = cachedList.filter { hasUsableMediaImageUrl(it.cover) }
                        }
                        displaySeries.addAll(
                            recentSeriesFirst(cachedList).sortedByDescending {
                                hasUsableMediaImageUrl(it.cover)
                            }
                        )
                        rvSeries.adapter = SeriesListAdapter(displaySeries)
                        focusSeriesById(lastFocusedSeriesId)
                    }
                }
            }
        }
    }

    /**
     * indexOfFirst returns -1 for an id that is not listed, such as "0", and coerceAtLeast turns
     * that into 0, so the favorites entry gets focus.
     */
    private fun focusSelectedCategory() {
        val targetIndex = categoryItems
            .indexOfFirst { it.categoryId.trim() == selectedCategoryId.trim() }
            .coerceAtLeast(0)
        // Scrolling first and focusing 150 ms later gives the view holder time to be laid out; if
        // it still does not exist, no focus is requested.
        rvCategories.post {
            rvCategories.scrollToPosition(targetIndex)
            rvCategories.postDelayed({
                rvCategories.findViewHolderForAdapterPosition(targetIndex)?.itemView?.requestFocus()
            }, 150)
        }
    }

    private fun focusSeriesById(seriesId: Int) {
        // Returns when the target id is not in the current list, so a stale id from another
        // category does nothing.
        if (seriesId <= 0 || displaySeries.isEmpty()) return
        val targetIndex = displaySeries.indexOfFirst { it.seriesId == seriesId }.takeIf { it != -1 } ?: return
        rvSeries.post {
            rvSeries.scrollToPosition(targetIndex)
            rvSeries.postDelayed({
                rvSeries.findViewHolderForAdapterPosition(targetIndex)?.itemView?.requestFocus()
            }, 180)
        }
    }

    /**
     * Compares the typed digits with ParentalPin.current. A wrong PIN shows a toast and runs
     * onCancel, or finishes the activity when none is given. The Cancel button and a back press
     * run onCancel only if it is present.
     */
    private fun showPasswordDialog(onSuccess: () -> Unit, onCancel: (() -> Unit)? = null) {
        val b = AlertDialog.Builder(this); b.setTitle("Área Restrita"); b.setMessage("Digite a senha (padrão 0000):"); val inp = EditText(this); inp.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; b.setView(inp)
        b.setPositiveButton("OK") { _, _ -> if (inp.text.toString() == ParentalPin.current(this)) onSuccess() else { Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show(); if(onCancel != null) onCancel() else finish() } }
            .setNegativeButton("Cancelar") { _, _ -> onCancel?.invoke() }
            .setOnCancelListener { onCancel?.invoke() }
            .show()
    }

    private fun toggleSeriesFavorite(item: SeriesStream, adapterPosition: Int) {
        // The state is read before toggling so that the toast describes the change that was just
        // made.
        val isFav = HistoryManager.isFavorite(this, item.seriesId, ContentType.SERIES)

        HistoryManager.toggleFavorite(this, HistoryItem(
            item.seriesId,
            item.name ?: "",
            item.cover,
            ContentType.SERIES,
            categoryId = item.categoryId
        ))

        Toast.makeText(
            this,
            if (isFav) "Removido dos favoritos" else "Adicionado aos favoritos",
            Toast.LENGTH_SHORT
        ).show()

        // In the favorites list the whole list is reloaded so that an unfavorited series
        // disappears; elsewhere only that cell is rebound to update its star.
        if (selectedCategoryId == FAVORITES_CATEGORY_ID) {
            loadSeriesForCategory(selectedCategoryId)
        } else if (adapterPosition != RecyclerView.NO_POSITION) {
            rvSeries.adapter?.notifyItemChanged(adapterPosition)
        }
    }

    private companion object {
        const val FAVORITES_CATEGORY_ID = "-1"
        const val RECENT_CATEGORY_ID = "-2"
    }

    /**
     * Blank input returns null. On legacy devices, URLs on the external image host get an http
     * scheme and their size path segment rewritten.
     */
    private fun normalizeMediaImageUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        var normalized = url.trim()

        if (isLegacyLowEndDevice() && normalized.contains("image.tmdb.org", ignoreCase = true)) {
            normalized = normalized
                .replace("https://", "http://", ignoreCase = true)
                .replace("/w500/", "/w342/", ignoreCase = true)
                .replace("/w342/", "/w500/", ignoreCase = true)
                .replace("/w780/", "/w500/", ignoreCase = true)
                .replace("/w1280/", "/w500/", ignoreCase = true)
                .replace("/original/", "/w500/", ignoreCase = true)
        }

        // On legacy devices any remaining https URL is also switched to http.
        if (isLegacyLowEndDevice() && normalized.startsWith("https://", ignoreCase = true)) {
            normalized = normalized.replace("https://", "http://", ignoreCase = true)
        }

        return normalized
    }

    /**
     * Chains Glide requests so that each candidate's error request is the next candidate, and the
     * last one falls back to bg_main. Example: [a, b, c] becomes
     * a.error(b.error(c.error(bg_main))). An empty list becomes a single null candidate.
     */
    private fun buildImageFallbackRequest(
        candidates: List<String?>,
        builder: (String?) -> RequestBuilder<Drawable>
    ): RequestBuilder<Drawable> {
        val safeCandidates = candidates.ifEmpty { listOf(null) }
        var request = builder(safeCandidates.last()).error(R.drawable.bg_main)
        for (index in safeCandidates.lastIndex - 1 downTo 0) {
            request = builder(safeCandidates[index]).error(request)
        }
        return request
    }

    /**
     * Builds up to 12 distinct candidate poster URLs. It starts from the normalized and original
     * URL, then adds the opposite-scheme variants, then every listed size of the external image
     * host.
     */
    private fun mediaImageFallbackUrls(url: String?, seriesId: Int = -1): List<String> {
        if (url.isNullOrBlank()) return emptyList()
        val original = url.trim()
        val legacyUrls = LinkedHashSet<String>()
        val tmdbUrls = LinkedHashSet<String>()
        val otherUrls = LinkedHashSet<String>()

        // Sorts each candidate into one of three ordered sets. Because they are sets, duplicates
        // are ignored and insertion order is kept.
        fun add(value: String?) {
            val item = value?.trim()
            if (item.isNullOrBlank()) return
            when {
                item.contains("image.tmdb.org", ignoreCase = true) -> tmdbUrls.add(item)
                isLegacyLowEndDevice() && isLikelyServerImageUrl(item) -> legacyUrls.add(item)
                else -> otherUrls.add(item)
            }
        }

        add(normalizeMediaImageUrl(original))
        add(original)

        // A snapshot list is taken because add mutates the sets while they are being iterated.
        val extraVariants = (legacyUrls + otherUrls + tmdbUrls).toList()
        extraVariants.forEach { item ->
            when {
                item.startsWith("https://", ignoreCase = true) -> {
                    add(item.replace("https://", "http://", ignoreCase = true))
                }
                item.startsWith("http://", ignoreCase = true) -> {
                    add(item.replace("http://", "https://", ignoreCase = true))
                }
            }
        }

        val tmdbSizes = listOf("w342", "w500", "w780", "w1280", "original")
        // Also iterated over a snapshot. Example: ".../w780/x.jpg" adds the w342, w500, w1280 and
        // original variants, and the w780 duplicate is ignored.
        tmdbUrls.toList().forEach { item ->
            if (item.contains("image.tmdb.org", ignoreCase = true)) {
                tmdbSizes.forEach { currentSize ->
                    if (item.contains("/$currentSize/", ignoreCase = true)) {
                        tmdbSizes.forEach { targetSize ->
                            add(item.replace("/$currentSize/", "/$targetSize/", ignoreCase = true))
                        }
                    }
                }
            }
        }

        // Final order is server-host URLs first, then other hosts, then the external image host,
        // filtered by hasUsableMediaImageUrl and capped at 12.
        return (legacyUrls + otherUrls + tmdbUrls)
            .filter { hasUsableMediaImageUrl(it) }
            .distinct()
            .take(12)
    }

    private fun isLikelyServerImageUrl(url: String): Boolean {
        // Reduces the saved server address to its bare host name by stripping the scheme, path and
        // port.
        val host = dns
            .removePrefix("https://")
            .removePrefix("http://")
            .trimEnd('/')
            .substringBefore('/')
            .substringBefore(':')
        // A blank host never matches, so with no saved server every URL goes to the other groups.
        return host.isNotBlank() && url.contains(host, ignoreCase = true)
    }

    private fun hasUsableMediaImageUrl(url: String?): Boolean {
        val value = url?.trim().orEmpty()
        // Non-legacy devices accept any non-blank URL. Legacy devices also require an http or
        // https scheme, at least 8 characters, and none of the placeholder markers below.
        if (!isLegacyLowEndDevice()) return value.isNotBlank()
        if (value.length < 8) return false
        val lowered = value.lowercase(Locale.US)
        if (!lowered.startsWith("http://") && !lowered.startsWith("https://")) return false
        val blockedMarkers = listOf(
            "no_image",
            "noimage",
            "no-img",
            "nopic",
            "no-pic",
            "placeholder",
            "default_poster",
            "defaultposter",
            "sem-capa",
            "sem_capa",
            "null.",
            "/null",
            "undefined"
        )
        return blockedMarkers.none { lowered.contains(it) }
    }

    private fun isLegacyLowEndDevice(): Boolean {
        // Legacy means API level at or below N_MR1 and a build fingerprint that contains one of
        // the chip markers; both conditions must hold.
        val fingerprint = "${Build.MANUFACTURER} ${Build.MODEL} ${Build.HARDWARE} ${Build.BOARD}"
            .lowercase(Locale.US)
        val isOldAndroid = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
        val hasCheapChipMarker = listOf(
            "allwinner",
            "sun8i",
            "h3",
            "rockchip",
            "rk312",
            "rk322",
            "rk328",
            "rk336",
            "rk33"
        ).any { fingerprint.contains(it) }
        return isOldAndroid && hasCheapChipMarker
    }
}
