/*
 * Shows the branding background in an ImageView, using the bundled drawable when the URL is
 * missing or invalid.
 */
package com.dordeno.unitvpro

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/** Loads the panel background into a catalogue view, falling back to the bundled background. */
internal object CatalogBackground {
    fun apply(view: ImageView) {
        val url = BrandingRepository.sanitizeUrl(DataHolder.appBackgroundUrl)
        if (url == null) {
            // Clearing first stops an earlier Glide request for a reused view from later replacing
            // the bundled image.
            Glide.with(view).clear(view)
            view.setImageResource(R.drawable.bg_main)
            return
        }
        Glide.with(view)
            .load(url)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.bg_main)
            .error(R.drawable.bg_main)
            .into(view)
    }
}
