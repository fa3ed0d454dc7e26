/*
 * Shows the saved watch history or the favourites from HistoryManager as a five-column poster
 * grid, and two side buttons switch between them. Each show function sets isShowingHistory, marks
 * its button selected, sets the title and count, and installs a new HistoryAdapter over a freshly
 * read list. The clear button and onRestart read that flag, so it must always match the tab on
 * screen. Tapping a poster opens the movie or series details screen for VOD and SERIES items. For
 * LIVE items it goes back to MainActivity with the channel id to play.
 */
package com.dordeno.unitvpro

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class HistoryActivity : AppCompatActivity() {

    private lateinit var rvContent: RecyclerView
    private lateinit var tvTitle: TextView
    private lateinit var tvTotal: TextView
    private lateinit var btnHistory: TextView
    private lateinit var btnFavorites: TextView
    
    /**
     * True while the history tab is shown and false for favourites; the show functions are the
     * only places that write it.
     */
    private var isShowingHistory = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        rvContent = findViewById(R.id.rv_history_content)
        tvTitle = findViewById(R.id.tv_page_title)
        tvTotal = findViewById(R.id.tv_total_count)
        btnHistory = findViewById(R.id.btn_side_history)
        btnFavorites = findViewById(R.id.btn_side_favorites)

        rvContent.layoutManager = GridLayoutManager(this, 5)

        btnHistory.setOnClickListener { showHistory() }
        btnFavorites.setOnClickListener { showFavorites() }
        
        // Clearing only acts on the history tab; on the favourites tab a tap does nothing, so
        // favourites are never erased from here.
        findViewById<View>(R.id.btn_clear).setOnClickListener {
            if (isShowingHistory) {
                HistoryManager.clearHistory(this)
                // Reloads the tab at once so the grid and the "Total" count show the emptied list.
                showHistory()
            }
        }

        showHistory()
        // Puts the starting focus on the history button so that directional navigation begins at
        // the side bar.
        btnHistory.requestFocus()
    }

    // Coming back from an opened item reloads the shown tab, which may have been watched or
    // unfavourited meanwhile. onCreate has already loaded it for the first start.
    override fun onRestart() {
        super.onRestart()
        if (isShowingHistory) showHistory() else showFavorites()
    }

    override fun onPause() {
        super.onPause()
        StandbyHomeHelper.sendTaskHomeIfScreenOff(this)
    }

    private fun showHistory() {
        isShowingHistory = true
        updateSideBar(btnHistory, btnFavorites)
        tvTitle.text = "Histórico"
        val list = HistoryManager.getHistory(this)
        tvTotal.text = "Total ${list.size}"
        // The list is read again and a new adapter is built on each switch and each return, so
        // the grid never shows stale data.
        rvContent.adapter = HistoryAdapter(list)
    }

    private fun showFavorites() {
        isShowingHistory = false
        updateSideBar(btnFavorites, btnHistory)
        tvTitle.text = "Meus Favoritos"
        val list = HistoryManager.getFavorites(this)
        tvTotal.text = "Total ${list.size}"
        rvContent.adapter = HistoryAdapter(list)
    }

    /**
     * The active button's selected state is set and the other's cleared, so exactly one side
     * button looks chosen.
     */
    private fun updateSideBar(active: TextView, inactive: TextView) {
        active.isSelected = true
        inactive.isSelected = false
    }

    inner class HistoryAdapter(private val list: List<HistoryItem>) : RecyclerView.Adapter<HistoryAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_poster_grid, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            // The name view is nullable because findViewById returns null when the poster layout
            // has no tv_name, and the safe call then skips the text.
            holder.tv?.text = item.name
            Glide.with(holder.itemView.context)
                .load(item.icon)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(holder.iv)

            holder.itemView.setOnClickListener {
                when (item.type) {
                    ContentType.VOD -> {
                        val intent = Intent(this@HistoryActivity, MovieDetailsActivity::class.java).apply {
                            putExtra("STREAM_ID", item.id)
                            putExtra("MOVIE_NAME", item.name)
                            putExtra("STREAM_ICON", item.icon)
                            // Items saved without a container are opened as "mp4".
                            putExtra("CONTAINER", item.container ?: "mp4")
                            putExtra("CATEGORY_ID", item.categoryId)
                        }
                        startActivity(intent)
                    }
                    ContentType.SERIES -> {
                        val intent = Intent(this@HistoryActivity, SeriesDetailsActivity::class.java).apply {
                            putExtra("SERIES_ID", item.id)
                            putExtra("SERIES_NAME", item.name)
                            putExtra("SERIES_COVER", item.icon)
                            putExtra("CATEGORY_ID", item.categoryId)
                        }
                        startActivity(intent)
                    }
                    ContentType.LIVE -> {
                        val intent = Intent(this@HistoryActivity, MainActivity::class.java).apply {
                            // With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity in the task
                            // has the activities above it finished and gets this intent through
                            // onNewIntent, instead of a second copy being stacked.
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("PLAY_CHANNEL_ID", item.id)
                        }
                        startActivity(intent)
                    }
                }
            }
        }

        override fun getItemCount() = list.size
        /**
         * Looks up the poster image and the optional name view once per holder, so binding can
         * reuse them without searching again.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.poster_image)
            val tv: TextView? = v.findViewById(R.id.tv_name)
        }
    }
}
