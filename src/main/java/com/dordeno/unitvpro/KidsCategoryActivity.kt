/*
 * Shows a five-column grid of kids movies, either all of them or only those marked as VOD
 * favorites, chosen by the KIDS_MODE intent extra. onCreate sets up the header and search button,
 * then builds the list with resolveKidsMovies and hands it to the inner adapter, but only if
 * DataHolder reports that data is loaded. Tapping a poster opens the details screen with the
 * movie's fields as extras. A long press toggles the favorite through HistoryManager, and in
 * favorites mode it drops an unfavorited item from the grid. Poster URLs pass through
 * normalizeMediaImageUrl, which rewrites them only on devices that isLegacyLowEndDevice flags.
 */
package com.dordeno.unitvpro

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.util.Locale

class KidsCategoryActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MODE = "KIDS_MODE"
        const val MODE_ALL = "all"
        const val MODE_FAVORITES = "favorites"
    }

    /**
     * Assigned only after the data-loaded check passes, so any access on the early-return path
     * would throw for an uninitialized property.
     */
    private lateinit var adapter: KidsMoviesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_kids_category)
        ImmersiveModeHelper.enableForTouchDevices(this)
        CatalogMemoryRestorer.restoreIfVodMissing(this)

        findViewById<View>(R.id.btn_back_kids).setOnClickListener { finish() }

        // A missing extra falls back to all mode, and any value other than "favorites" behaves as
        // all mode too.
        val mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_ALL
        val title = findViewById<TextView>(R.id.tv_category_path)
        title.text = if (mode == MODE_FAVORITES) "Infantil > Favoritos" else "Infantil > Tudo"

        val search = findViewById<View>(R.id.btn_search_kids)
        if (mode == MODE_FAVORITES) {
            search.visibility = View.GONE
        } else {
            search.visibility = View.VISIBLE
            search.setOnClickListener {
                startActivity(Intent(this, SearchActivity::class.java).putExtra("search_filter", "kids"))
            }
        }

        val rv = findViewById<RecyclerView>(R.id.rv_kids_movies)
        rv.layoutManager = GridLayoutManager(this, 5)

        // When data is not loaded the grid keeps its layout manager but gets no adapter, so it
        // stays empty.
        if (!DataHolder.isDataLoaded) return

        val kidsMovies = resolveKidsMovies(mode)
        adapter = KidsMoviesAdapter(kidsMovies.toMutableList(), mode)
        rv.adapter = adapter

        // Posting defers focus until after the first layout pass, because
        // findViewHolderForAdapterPosition returns null before item views exist.
        rv.post {
            if (adapter.itemCount > 0) {
                rv.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
        }
    }

    /**
     * Keeps the order of the kids selection, and in favorites mode keeps only movies whose
     * streamId appears among VOD-type favorites, using a set for the membership test.
     */
    private fun resolveKidsMovies(mode: String): List<VodStream> {
        val kids = CategoryNameUtils.selectKidsVodMovies(DataHolder.allMovies, DataHolder.vodCategories)
        if (mode != MODE_FAVORITES) return kids
        val favoriteIds = HistoryManager.getFavorites(this)
            .filter { it.type == ContentType.VOD }
            .map { it.id }
            .toSet()
        return kids.filter { it.streamId in favoriteIds }
    }

    /**
     * The adapter works on a mutable copy made with toMutableList, so removals in favorites mode
     * don't touch the list resolveKidsMovies returned.
     */
    inner class KidsMoviesAdapter(
        private val list: MutableList<VodStream>,
        private val mode: String
    ) : RecyclerView.Adapter<KidsMoviesAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.iv_poster)
            val tv: TextView = v.findViewById(R.id.tv_name)
            val star: ImageView = v.findViewById(R.id.iv_favorite_badge)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_kids_movie, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.name
            // The badge is recomputed on every bind, which is why notifyItemChanged after a toggle
            // is enough to refresh it.
            val isFav = HistoryManager.isFavorite(this@KidsCategoryActivity, item.streamId, ContentType.VOD)
            holder.star.visibility = if (isFav) View.VISIBLE else View.GONE

            // Decodes at 320x480 and shows the gallery icon both while loading and on failure,
            // including when the normalized URL is null.
            Glide.with(holder.itemView.context)
                .load(normalizeMediaImageUrl(item.streamIcon))
                .override(320, 480)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_gallery)
                .centerCrop()
                .into(holder.iv)

            holder.itemView.setOnClickListener {
                startActivity(Intent(this@KidsCategoryActivity, MovieDetailsActivity::class.java).apply {
                    putExtra("STREAM_ID", item.streamId)
                    putExtra("MOVIE_NAME", item.name)
                    putExtra("STREAM_ICON", item.streamIcon)
                    putExtra("CONTAINER", item.containerExtension)
                    putExtra("CATEGORY_ID", item.categoryId)
                })
            }

            holder.itemView.setOnLongClickListener {
                // The position is read when the press happens rather than captured at bind time,
                // because earlier removals shift positions. Returning true consumes the long press
                // so the click listener does not also fire.
                toggleFavorite(item, holder.bindingAdapterPosition)
                true
            }
        }

        override fun getItemCount() = list.size

        private fun toggleFavorite(item: VodStream, position: Int) {
            if (position == RecyclerView.NO_POSITION) return
            // The state is read before toggling, and it decides both the toast text and whether
            // the item leaves the grid. For example, in favorites mode a long press on a favorite
            // at position 2 removes that row and shifts later rows up.
            val wasFav = HistoryManager.isFavorite(this@KidsCategoryActivity, item.streamId, ContentType.VOD)
            HistoryManager.toggleFavorite(
                this@KidsCategoryActivity,
                HistoryItem(
                    item.streamId,
                    item.name ?: "",
                    item.streamIcon,
                    ContentType.VOD,
                    container = item.containerExtension,
                    categoryId = item.categoryId
                )
            )
            Toast.makeText(
                this@KidsCategoryActivity,
                if (wasFav) "Removido dos favoritos" else "Adicionado aos favoritos",
                Toast.LENGTH_SHORT
            ).show()
            if (mode == MODE_FAVORITES && wasFav) {
                list.removeAt(position)
                notifyItemRemoved(position)
            } else {
                notifyItemChanged(position)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        StandbyHomeHelper.sendTaskHomeIfScreenOff(this)
    }

    private fun normalizeMediaImageUrl(source: String?): String? {
        val value = source?.trim()?.takeIf { it.isNotBlank() } ?: return null
        if (!isLegacyLowEndDevice()) return value
        val optimized = if (value.contains("image.tmdb.org", ignoreCase = true)) {
            value
                .replace("/w1280/", "/w780/", ignoreCase = true)
                .replace("/original/", "/w780/", ignoreCase = true)
                .replace("/w342/", "/w500/", ignoreCase = true)
        } else {
            value
        }
        return if (optimized.startsWith("https://", ignoreCase = true)) {
            optimized.replace("https://", "http://", ignoreCase = true)
        } else {
            optimized
        }
    }

    /**
     * Both conditions must hold: the SDK is at or below N_MR1, and the lowercased manufacturer,
     * model, hardware and board string contains one of the listed substrings. Locale.US keeps
     * lowercasing independent of the device locale.
     */
    private fun isLegacyLowEndDevice(): Boolean {
        val chip = "${Build.MANUFACTURER} ${Build.MODEL} ${Build.HARDWARE} ${Build.BOARD}"
            .lowercase(Locale.US)
        val isOld = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
        val isWeakSoc = listOf("allwinner", "sun8i", "h3", "rockchip", "rk312", "rk322", "rk328", "rk336", "rk33")
            .any { chip.contains(it) }
        return isOld && isWeakSoc
    }
}
