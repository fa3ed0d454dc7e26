/*
 * Shows a branding logo in one ImageView through Glide, and reloads it whenever either of two
 * SharedPreferences files changes. start registers the listener and runs refresh, and stop cancels
 * pending loads. refresh picks a remote URL and may show a shared in-memory drawable at once. It
 * then builds an ordered list of sources that refreshNext loads one after another. The generation
 * counter serves as a ticket, so results from a superseded refresh or a stopped instance are
 * dropped.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.File

class FootballBranding(
    private val image: ImageView
) {
    /**
     * toString returns a fixed label, so printing this model shows that label rather than the logo
     * URL.
     */
    private class LogoUrl(value: String) : GlideUrl(value) {
        override fun toString(): String = "player-branding"
    }

    private val context: Context = image.context
    private val requests = Glide.with(image)
    private val preferences = listOf(
        context.getSharedPreferences("unitv_branding_cache", Context.MODE_PRIVATE),
        context.getSharedPreferences("LOGIN_VISUAL_SNAPSHOT", Context.MODE_PRIVATE)
    )
    /**
     * Targets whose loads have not finished yet; each refresh and each stop cancels them.
     */
    private val pending = linkedSetOf<CustomTarget<Drawable>>()
    /**
     * Target whose drawable is on screen; it is released only once a replacement is shown.
     */
    private var target: CustomTarget<Drawable>? = null
    private var displayedUrl: String? = null
    private var generation = 0
    private var started = false

    private val refreshAction = Runnable {
        if (started) refresh()
    }

    /**
     * Removing before posting merges a burst of preference changes into a single refresh.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        image.removeCallbacks(refreshAction)
        image.post(refreshAction)
    }

    fun start() {
        // A repeated start returns here, so the listener is never registered twice.
        if (started) return
        started = true
        preferences.forEach { it.registerOnSharedPreferenceChangeListener(listener) }
        refresh()
    }

    fun stop() {
        started = false
        generation++
        image.removeCallbacks(refreshAction)
        preferences.forEach { it.unregisterOnSharedPreferenceChangeListener(listener) }
        // Iterates a copy because clearing a target runs onLoadCleared, which removes it from
        // pending.
        pending.toList().forEach { requests.clear(it) }
        pending.clear()
    }

    /**
     * Unlike stop, which leaves the current logo visible, this also empties the view and releases
     * the displayed target.
     */
    fun destroy() {
        stop()
        image.setImageDrawable(null)
        target?.let(requests::clear)
        target = null
    }

    /**
     * Yields null unless the value sanitizes to a parseable http or https URL, and returns it in
     * normalized form so string comparisons match.
     */
    private fun url(value: String?) =
        BrandingRepository.sanitizeUrl(value)?.toHttpUrlOrNull()?.toString()

    private fun refresh() {
        val remote = url(BrandingRepository.load(context).logoUrl)
            ?: url(DataHolder.appLogoUrl)
        val ticket = ++generation
        pending.toList().forEach { requests.clear(it) }
        pending.clear()

        val live = LoginVisualRuntimeState.snapshot
        val liveLogo = LoginVisualRuntimeState.logoDrawable
        // Used only when the view is empty and a bitmap logo has not been recycled.
        if (image.drawable == null && liveLogo != null &&
            (live?.logoUrl != null) &&
            (liveLogo !is BitmapDrawable || !liveLogo.bitmap.isRecycled)
        ) {
            // Show a private copy of the shared logo drawable right away
            image.setImageDrawable(
                liveLogo.constantState?.newDrawable(context.resources)?.mutate() ?: liveLogo
            )
            displayedUrl = url(live?.logoUrl)
        }

        // The remote logo is already on screen, so nothing needs loading.
        if (remote != null && remote == displayedUrl && image.drawable != null) {
            return
        }

        val cached = LoginVisualSnapshotRepository.cachedBranding(context)
        val models = mutableListOf<Pair<Any, String?>>()
        // The cached file is used only when nothing is shown or it belongs to the current remote
        // URL, so a stale file never replaces a visible logo.
        cached
            ?.takeIf { image.drawable == null || url(it.logoUrl) == remote }
            ?.let { snapshot ->
                snapshot.logoFilePath?.let { models.add(File(it) to url(snapshot.logoUrl)) }
            }
        // For example, a cached file for A with remote B gives [file A, B]; a cached file for B
        // gives [file B], then the next check appends B.
        if (remote != null && models.lastOrNull()?.second != remote) {
            models.add(LogoUrl(remote) to remote)
        }
        // A cached file is followed by the remote logo so it gets refreshed
        if (remote != null && models.lastOrNull()?.first is File) {
            models.add(LogoUrl(remote) to remote)
        }

        refreshNext(ticket, models, remote, 0)
    }

    private fun refreshNext(
        ticket: Int,
        models: List<Pair<Any, String?>>,
        current: String?,
        index: Int
    ) {
        if (!started || ticket != generation || index >= models.size) return
        val (model, sourceUrl) = models[index]
        val density = context.resources.displayMetrics.density
        // At density 2 the target is 400 by 128 pixels.
        val width = (200f * density).toInt().coerceAtLeast(1)
        val height = (64f * density).toInt().coerceAtLeast(1)
        val next = object : CustomTarget<Drawable>(width, height) {
            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                pending.remove(this)
                if (!started || ticket != generation) {
                    image.post { requests.clear(this) }
                    return
                }
                val previous = target
                target = this
                image.setImageDrawable(resource)
                displayedUrl = sourceUrl
                previous?.takeIf { it != this }?.let(requests::clear)
                // A cached file moves the chain on to the remote logo, while a loaded remote logo
                // ends it.
                if (sourceUrl != current) {
                    refreshNext(ticket, models, current, index + 1)
                }
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                pending.remove(this)
                // A failed source falls through to the next one, so the view keeps whatever it
                // already shows.
                refreshNext(ticket, models, current, index + 1)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                pending.remove(this)
                // Only the displayed target empties the view; cleared stale loads leave it alone.
                if (target == this) {
                    image.setImageDrawable(null)
                    displayedUrl = null
                    target = null
                }
            }
        }
        pending.add(next)
        requests.load(model)
            .format(DecodeFormat.PREFER_ARGB_8888)
            .signature(FootballImages.key(FootballImages.Kind.PANEL, sourceUrl.orEmpty()))
            .fitCenter()
            .dontAnimate()
            .into(next)
    }
}
