/*
 * Loads team and competition crests into image views with Glide, showing a placeholder while
 * loading, on failure or when no URL is given.
 */
package com.dordeno.unitvpro

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey

object FootballImages {
    enum class Kind { PANEL, TEAM, COMPETITION }

    /**
     * The signature combines kind and URL, so the same URL loaded as different kinds is cached as
     * separate entries.
     */
    fun key(kind: Kind, url: String) = ObjectKey("football-images-v2:${kind.name}:$url")

    fun bindCrest(image: ImageView, url: String?, size: Int, kind: Kind) {
        // require throws IllegalArgumentException for PANEL.
        require(kind != Kind.PANEL)
        val manager = Glide.with(image)
        // Clearing cancels any earlier load on a reused view, so an old crest cannot arrive after
        // the new one.
        manager.clear(image)
        image.setImageResource(R.drawable.football_crest_placeholder)
        if (url == null) return
        manager
            .load(url)
            .signature(key(kind, url))
            .override(size, size)
            .fitCenter()
            .dontAnimate()
            .placeholder(R.drawable.football_crest_placeholder)
            .error(R.drawable.football_crest_placeholder)
            .into(image)
    }
}
