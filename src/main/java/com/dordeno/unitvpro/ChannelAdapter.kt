/*
 * Shows a list of live channels as RecyclerView rows. Three adapter-wide flags pick the layout,
 * the text case and the row sizing. The number and name turn blue when the row's streamId matches
 * the id from playingStreamIdProvider. refreshPlayingState finds the rows affected by a playback
 * change and sends them a payload that only recolors them. Favorites are toggled through
 * FavoriteManager by tapping the star or long-pressing the row, and the row is then rebound. Each
 * holder's LiveChannelOkPress is cancelled on focus loss and on recycle.
 */
package com.dordeno.unitvpro

import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.util.Locale

/**
 * With the default provider of -1, no row shows as playing unless a channel's streamId is itself
 * -1.
 */
class ChannelAdapter(
    private var channels: List<LiveStream>,
    private val onChannelClick: (LiveStream) -> Unit,
    private val onFavoriteToggle: ((LiveStream) -> Unit)? = null,
    private val playingStreamIdProvider: () -> Int = { -1 },
    private val refocusItemAfterClick: Boolean = true,
    private val fullscreenStyle: Boolean = false,
    private val iboStyle: Boolean = false,
    private val onChannelFocus: ((LiveStream) -> Unit)? = null
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    private companion object {
        /**
         * A notify carrying this payload rebinds only the playing colors and the activated state,
         * leaving the logo, name and listeners as they were.
         */
        const val PAYLOAD_PLAYING_STATE = "playing_state"
        val SELECTED_BLUE = Color.parseColor("#3B82F6")

        /**
         * Converts dp to pixels and truncates the result. For example, 58 at density 2.0 gives 116
         * px, and at density 1.5 it gives 87 px.
         */
        fun dp(value: Int, view: View): Int = (value * view.resources.displayMetrics.density).toInt()
    }

    class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val okPress = LiveChannelOkPress(view)
        val ivLogo: ImageView = view.findViewById(R.id.iv_channel_logo)
        val tvNumber: TextView = view.findViewById(R.id.tv_channel_number)
        val tvName: TextView = view.findViewById(R.id.tv_channel_name)
        val ivFavorite: ImageView = view.findViewById(R.id.iv_favorite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(if (iboStyle) R.layout.item_ibo_channel else R.layout.item_channel, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int, payloads: MutableList<Any>) {
        // A playing-state payload skips the full bind. Any other payload, or none, falls through
        // to super, which calls the two-argument overload for a full bind.
        if (payloads.any { it == PAYLOAD_PLAYING_STATE }) {
            bindPlayingState(holder, channels[position])
            return
        }

        super.onBindViewHolder(holder, position, payloads)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]
        // The resolver looks up the streamId of the channel at the holder's current adapter position.
        holder.okPress.bind(
            id = channel.streamId.takeIf { fullscreenStyle },
            resolveCurrentId = { channels.getOrNull(holder.bindingAdapterPosition)?.streamId }
        )

        // Configura números
        holder.tvNumber.text = (position + 1).toString()

        // Configura o nome do canal
        holder.tvName.text = if (iboStyle) channel.name.orEmpty().uppercase(Locale.ROOT) else channel.name

        // Sizing below runs only when the flag is true. Because the flag never changes for an
        // adapter, recycled holders never carry fullscreen sizes into a non-fullscreen row.
        bindPlayingState(holder, channel)

        if (fullscreenStyle) {
            holder.tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            holder.itemView.minimumHeight = dp(58, holder.itemView)
            (holder.itemView as? ViewGroup)?.getChildAt(0)?.layoutParams?.let { params ->
                params.height = dp(56, holder.itemView)
                (holder.itemView as ViewGroup).getChildAt(0).layoutParams = params
            }
            holder.ivLogo.layoutParams = holder.ivLogo.layoutParams.apply {
                width = dp(34, holder.itemView)
                height = dp(34, holder.itemView)
            }
            holder.ivFavorite.layoutParams = holder.ivFavorite.layoutParams.apply {
                width = dp(24, holder.itemView)
                height = dp(24, holder.itemView)
            }
        }

        // Carrega a logo com Glide
        Glide.with(holder.itemView.context)
            .load(channel.streamIcon)
            .placeholder(android.R.drawable.ic_menu_report_image)
            .into(holder.ivLogo)

        // Configura o estado favoritado
        val isFavorite = FavoriteManager.isFavorite(holder.itemView.context, channel.streamId)
        // In ibo style, the star is hidden for channels that are not favorites.
        holder.ivFavorite.visibility = if (iboStyle && !isFavorite) View.GONE else View.VISIBLE
        holder.ivFavorite.setImageResource(
            if (isFavorite) {
                R.drawable.ic_channel_favorite_star
            } else {
                android.R.drawable.btn_star_big_off
            }
        )
        holder.ivFavorite.contentDescription = if (isFavorite) "Canal favoritado" else "Favoritar canal"
        
        // Clique no ícone de favorito
        holder.ivFavorite.setOnClickListener {
            // A notify without a payload forces a full rebind, which reads FavoriteManager again
            // and updates the icon and description.
            FavoriteManager.toggleFavorite(holder.itemView.context, channel.streamId)
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { adapterPosition ->
                notifyItemChanged(adapterPosition)
            }
            onFavoriteToggle?.invoke(channel)
        }

        // Clique curto marca o item como selecionado e repassa o canal para onChannelClick.
        holder.itemView.setOnClickListener {
            // The blue is applied right away, before the provider may report the new stream. The
            // next bindPlayingState overwrites it using whatever the provider returns.
            holder.tvNumber.setTextColor(SELECTED_BLUE)
            holder.tvName.setTextColor(SELECTED_BLUE)
            onChannelClick(channel)
            // Focus is requested three times: on the next frame, then after 300 ms, then after 800
            // ms.
            if (refocusItemAfterClick) {
                // Reafirma o foco no próprio item algumas vezes após o clique.
                holder.itemView.post { holder.itemView.requestFocus() }
                holder.itemView.postDelayed({ holder.itemView.requestFocus() }, 300L)
                holder.itemView.postDelayed({ holder.itemView.requestFocus() }, 800L)
            }
        }

        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                onChannelFocus?.invoke(channel)
            } else {
                // Losing focus cancels any pending OK press on this row.
                holder.okPress.cancel()
            }
        }

        // Clique longo para favoritar rapidamente
        holder.itemView.setOnLongClickListener {
            val context = it.context
            FavoriteManager.toggleFavorite(context, channel.streamId)
            // The state is read back after the toggle, so the toast reflects the stored result
            // rather than an assumed flip.
            val isFav = FavoriteManager.isFavorite(context, channel.streamId)
            
            val msg = if (isFav) "${channel.name} adicionado aos favoritos" 
                      else "${channel.name} removido dos favoritos"
            android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show()
            
            // Atualiza apenas o item que mudou para dar efeito visual
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { adapterPosition ->
                notifyItemChanged(adapterPosition)
            }
            onFavoriteToggle?.invoke(channel)
            // Returning true consumes the long press, so the short-click listener does not also
            // fire.
            true
        }
    }

    override fun onViewRecycled(holder: ChannelViewHolder) {
        // The cancel comes before recycling, so a pending press is not delivered to a view that is
        // about to be reused.
        holder.okPress.cancel()
        super.onViewRecycled(holder)
    }

    fun updateList(newList: List<LiveStream>) {
        channels = newList
        // A full refresh renumbers the rows and rebinds every favorite and playing state.
        notifyDataSetChanged()
    }

    fun refreshPlayingState(previousStreamId: Int, currentStreamId: Int): ChannelPlayingStateRefreshDecision {
        // indexOfFirst gives -1 when an id is absent and the first match when ids repeat. These
        // indices, with the ids, go to ChannelPlayingStateRefreshRules.decide. For example, if
        // previous id 10 is at index 2 and current id 20 is at index 5,
        // REFRESH_PREVIOUS_AND_CURRENT recolors rows 2 and 5.
        val previousIndex = channels.indexOfFirst { it.streamId == previousStreamId }
        val currentIndex = channels.indexOfFirst { it.streamId == currentStreamId }
        val decision = ChannelPlayingStateRefreshRules.decide(previousStreamId, currentStreamId, previousIndex, currentIndex)

        when (decision) {
            ChannelPlayingStateRefreshDecision.NO_CHANGE -> Unit
            ChannelPlayingStateRefreshDecision.REFRESH_CURRENT -> notifyItemChanged(currentIndex, PAYLOAD_PLAYING_STATE)
            ChannelPlayingStateRefreshDecision.REFRESH_PREVIOUS -> notifyItemChanged(previousIndex, PAYLOAD_PLAYING_STATE)
            ChannelPlayingStateRefreshDecision.REFRESH_PREVIOUS_AND_CURRENT -> {
                notifyItemChanged(previousIndex, PAYLOAD_PLAYING_STATE)
                notifyItemChanged(currentIndex, PAYLOAD_PLAYING_STATE)
            }
        }
        // The decision is returned so the caller can see which rows were refreshed.
        return decision
    }

    override fun getItemCount(): Int = channels.size

    private fun bindPlayingState(holder: ChannelViewHolder, channel: LiveStream) {
        // The activated state is set only in ibo style, while the blue text applies in every
        // style. The provider is called twice per bind.
        holder.itemView.isActivated = iboStyle && channel.streamId == playingStreamIdProvider()
        val playingColor = if (channel.streamId == playingStreamIdProvider()) SELECTED_BLUE else Color.WHITE
        holder.tvNumber.setTextColor(playingColor)
        holder.tvName.setTextColor(playingColor)
    }
}
