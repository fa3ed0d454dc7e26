/*
 * Drives a featured-movie banner that shows one VodStream's backdrop, title, metadata and plot
 * above a horizontal ranked row of posters. bind supplies the list, and show selects an entry,
 * renders it at once from cached details or item fields, then fetches full details from the Xtream
 * API when none are cached. A main-thread Runnable advances the selection every five seconds, and
 * focusing a poster calls show directly, so the banner follows navigation. The host must call
 * pause and resume with its lifecycle, and destroy at the end to stop rotation and cancel any
 * pending detail request.
 */
package com.dordeno.unitvpro

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HighlightsPresenter(
    private val activity: Activity,
    private val openDetails: (VodStream) -> Unit
) {
    private val root: View = activity.findViewById(R.id.highlights_layout)
    private val backdrop: ImageView = root.findViewById(R.id.highlights_backdrop)
    private val title: TextView = root.findViewById(R.id.highlights_title)
    private val metadata: TextView = root.findViewById(R.id.highlights_metadata)
    private val plot: TextView = root.findViewById(R.id.highlights_plot)
    private val play: TextView = root.findViewById(R.id.highlights_play)
    private val favorite: TextView = root.findViewById(R.id.highlights_favorite)
    private val row: RecyclerView = root.findViewById(R.id.highlights_row)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by streamId and never cleared, so revisiting a title renders without a network call;
     * only successful responses with a non-null info are stored.
     */
    private val infoCache = mutableMapOf<Int, VodInfo>()

    private var items: List<VodStream> = emptyList()
    private var index = 0
    /**
     * rotate checks this flag, so a callback that still fires after pause neither advances nor
     * reposts itself.
     */
    private var resumed = true
    /**
     * Holds the most recent detail call so show can cancel it before starting another and destroy
     * can cancel it at teardown.
     */
    private var request: Call<VodInfoResponse>? = null

    // Advances to the next highlight every 5 seconds while visible, unless the user is focused on the row or favorite button.
    private val rotate = object : Runnable {
        override fun run() {
            if (resumed && root.visibility == View.VISIBLE && items.isNotEmpty()) {
                // Wraps around: with 3 items and index 2, (2 + 1) % 3 selects 0. While focus is in
                // the row or on favorite it skips advancing but still reposts, so rotation
                // continues once focus leaves.
                if (!row.hasFocus() && !favorite.hasFocus()) show((index + 1) % items.size)
                handler.postDelayed(this, 5000L)
            }
        }
    }

    init {
        row.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        row.itemAnimator = null
        play.setOnClickListener { items.getOrNull(index)?.let(::watch) }
        favorite.setOnClickListener {
            items.getOrNull(index)?.let { stream ->
                HistoryManager.toggleFavorite(activity, HistoryItem(
                    id = stream.streamId,
                    name = stream.name.orEmpty(),
                    icon = stream.streamIcon,
                    type = ContentType.VOD,
                    container = stream.containerExtension,
                    categoryId = stream.categoryId
                ))
                // Refreshes the labels so the favorite text reflects the toggle that was just
                // made.
                updatePlayLabel()
            }
        }
        root.findViewById<View>(R.id.highlights_details).setOnClickListener {
            items.getOrNull(index)?.let(openDetails)
        }
    }

    fun bind(values: List<VodStream>) {
        val focusedId = items.getOrNull(index)?.streamId
        items = values
        // Keeps the same stream selected across rebinds; if it is not in the new list,
        // indexOfFirst returns -1 and coerceAtLeast turns that into 0.
        index = values.indexOfFirst { it.streamId == focusedId }.coerceAtLeast(0)
        root.visibility = View.VISIBLE
        // A fresh adapter is set on every bind because the adapter reads items directly and is
        // never notified of changes.
        row.adapter = RankedAdapter()
        play.isEnabled = items.isNotEmpty()
        favorite.isEnabled = items.isNotEmpty()
        if (items.isNotEmpty()) show(index) else {
            title.text = "Nenhuma novidade disponível"
            metadata.text = ""
            plot.text = ""
            backdrop.setImageDrawable(null)
        }
        // Restarts the five-second countdown from zero for the new list.
        resume()
    }

    fun hide() {
        root.visibility = View.GONE
        pause()
    }

    fun pause() {
        resumed = false
        handler.removeCallbacks(rotate)
    }

    fun resume() {
        resumed = true
        // Removing before posting keeps at most one pending rotate, so repeated resume calls do
        // not speed up rotation.
        handler.removeCallbacks(rotate)
        if (root.visibility == View.VISIBLE) {
            updatePlayLabel()
            handler.postDelayed(rotate, 5000L)
        }
    }

    fun destroy() {
        pause()
        request?.cancel()
    }

    private fun updatePlayLabel() {
        val item = items.getOrNull(index) ?: return
        favorite.text = if (HistoryManager.isFavorite(activity, item.streamId, ContentType.VOD)) "✓ Favoritado" else "＋ Favoritar"
        val saved = PlaybackProgressStore.getMs(activity, PlaybackProgressStore.vodKey(item.streamId))
        // Saved progress of 4999 ms still shows the start label; 5000 ms or more shows the resume
        // label.
        play.text = if (saved >= 5000L) "▶  Continuar" else "▶  Reproduzir"
    }

    private fun show(position: Int) {
        index = position
        val item = items[position]
        title.text = item.name.orEmpty()
        metadata.text = ""
        plot.text = ""
        updatePlayLabel()

        val cached = infoCache[item.streamId]
        // Renders before the request so the backdrop falls back to the item's own images while
        // details load.
        render(item, cached)
        request?.cancel()
        if (cached != null) return

        val prefs = activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        val call = UnitVApp.instance.repository.getXtreamApi(prefs.getString("DNS", "").orEmpty())
            .getVodInfo(prefs.getString("USER", "").orEmpty(), prefs.getString("PASS", "").orEmpty(), "get_vod_info", item.streamId)
        call.enqueue(object : Callback<VodInfoResponse> {
            override fun onResponse(call: Call<VodInfoResponse>, response: Response<VodInfoResponse>) {
                // Drops results that arrive after the activity is closing or after this call was
                // cancelled by a later show or destroy.
                if (activity.isFinishing || activity.isDestroyed || call.isCanceled) return
                val info = response.body()?.info ?: return
                infoCache[item.streamId] = info
                // The cache is filled either way, but the view is updated only if the selection is
                // still on this item.
                if (items.getOrNull(index)?.streamId == item.streamId) render(item, info)
            }
            // Failures leave the item-level rendering in place; nothing is cached, so the next
            // show of this item tries again.
            override fun onFailure(call: Call<VodInfoResponse>, t: Throwable) {}
        })
        request = call
    }

    private fun render(item: VodStream, info: VodInfo?) {
        metadata.text = listOfNotNull(
            info?.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
            info?.releaseDate?.take(4)?.takeIf { it.isNotBlank() },
            info?.duration?.takeIf { it.isNotBlank() },
            info?.genre?.takeIf { it.isNotBlank() }
        ).joinToString("    ")
        plot.text = info?.plot.orEmpty()
        // Prefers the first non-blank backdrop from details, then from the item, then the poster
        // icon.
        val image = (info?.backdropPath?.firstOrNull { it.isNotBlank() }
            ?: item.backdropPath?.firstOrNull { it.isNotBlank() }
            ?: item.streamIcon)
        Glide.with(activity)
            .load(image)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(1280, 720)
            .centerCrop()
            .dontAnimate()
            .error(Glide.with(activity).load(item.streamIcon).centerCrop())
            .into(backdrop)
    }

    private fun watch(item: VodStream) {
        FeaturedPlayback.watchMovie(activity, item)
    }

    private inner class RankedAdapter : RecyclerView.Adapter<RankedAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_highlight_ranked, parent, false)
            return Holder(view)
        }
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            val rank = position + 1
            holder.itemView.contentDescription = "$rank. ${item.name.orEmpty()}"
            holder.itemView.findViewById<TextView>(R.id.highlight_rank).text = rank.toString()
            Glide.with(activity).load(item.streamIcon).override(200, 300).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.itemView.findViewById(R.id.highlight_poster))
            // Focus selects the poster's bound position in the banner, which also moves index, so
            // rotation continues from that entry.
            holder.itemView.setOnFocusChangeListener { _, focused -> if (focused) show(position) }
            holder.itemView.setOnClickListener { openDetails(item) }
        }
    }
}
