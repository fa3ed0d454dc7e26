/*
 * Keeps focus on one row of a vertical category list, remembering the last focused category and
 * stepping D-pad up/down through its neighbours. Every entry point bumps a generation counter, and
 * each deferred attempt checks it, so only the newest request may take focus. move reads pendingId
 * before lastId, so quick repeated presses chain from the latest target rather than from the row
 * that actually has focus.
 */
package com.dordeno.unitvpro

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Stable owner for vertical category focus/scroll. Callers provide a predicate that gates every focus change;
 * moving up/down during programmatic travel only updates the latest target.
 */
class LiveCategoryFocus(private val minimalScrollOnMove: Boolean = false) {

    var lastId: String? = null
        private set
    val revision: Int get() = generation

    /**
     * Target of the latest request that has not been focused yet; cleared when focus lands or
     * travel is cancelled.
     */
    private var pendingId: String? = null
    private var generation = 0

    fun remember(category: Category) {
        // Bumping the generation stops any in-flight request from stealing focus from the category
        // just picked.
        generation++
        lastId = category.categoryId
        pendingId = null
    }

    fun restore(list: RecyclerView, categories: List<Category>, allowed: () -> Boolean) {
        request(list, categories, lastId, allowed)
    }

    fun focusFirstChannel(list: RecyclerView, allowed: () -> Boolean) {
        val wanted = ++generation
        pendingId = null
        val anchor = list.rootView.findFocus() ?: return
        val adapter = list.adapter ?: return
        if (adapter.itemCount == 0 || !allowed()) return
        // True only while no newer request has started, the gate allows it, the list is shown with
        // the same adapter, and focus still sits on the starting view.
        fun wanted(): Boolean = wanted == generation && allowed() && list.isShown &&
            list.adapter === adapter && list.rootView.findFocus() === anchor

        // Scroll to the top and focus the first row after the next layout pass.
        fun focusFirstOrScroll() {
            if (!wanted()) return
            list.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, orr: Int, ob: Int) {
                    v.removeOnLayoutChangeListener(this)
                    if (wanted()) list.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                }
            })
            list.scrollToPosition(0)
        }

        list.post { focusFirstOrScroll() }
    }

    fun move(
        list: RecyclerView,
        categories: List<Category>,
        key: Int,
        allowed: () -> Boolean,
        onTop: () -> Unit,
    ): Boolean {
        if (key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN) {
            generation++; pendingId = null; return false
        }
        if (!allowed() || categories.isEmpty()) return true
        // An unmatched or null id gives -1, which is coerced to 0, so travel starts from the first
        // category.
        val current = categories.indexOfFirst { it.categoryId == (pendingId ?: lastId) }.coerceAtLeast(0)
        if (key == KeyEvent.KEYCODE_DPAD_UP && current == 0) {
            generation++; pendingId = null; onTop(); return true
        }
        // Example: at index 4 of 5 categories, DOWN gives 5, which is clamped to 4 and so
        // re-requests the same row.
        val next = (current + if (key == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1)
            .coerceIn(0, categories.lastIndex)
        request(list, categories, categories[next].categoryId, allowed, minimalScroll = minimalScrollOnMove)
        return true
    }

    private fun request(
        list: RecyclerView,
        categories: List<Category>,
        categoryId: String?,
        allowed: () -> Boolean,
        minimalScroll: Boolean = false,
    ) {
        val wanted = ++generation
        if (!allowed() || categories.isEmpty()) return
        // Falls back to the first category when the id is absent, such as a stale lastId.
        val requested = categories.firstOrNull { it.categoryId == categoryId }?.categoryId ?: categories.first().categoryId
        pendingId = requested
        fun applyIfWanted(anchor: View?, attempt: Int) {
            if (wanted != generation || !allowed() || !list.isShown) return
            val currentFocus = list.rootView.findFocus()
            // Stops if focus has moved elsewhere; focus on the list itself, or on nothing, still
            // counts as unchanged.
            if (currentFocus != anchor && currentFocus != null && currentFocus !== list) return
            val targetIndex = categories.indexOfFirst { it.categoryId == requested }.takeIf { it >= 0 } ?: return
            // Focus the card when it is laid out; otherwise scroll towards it and retry on the next frames.
            val view = list.findViewHolderForAdapterPosition(targetIndex)?.itemView
            if (view != null && view.requestFocus()) { lastId = requested; pendingId = null; return }
            val manager = list.layoutManager as? LinearLayoutManager
            if (minimalScroll) manager?.scrollToPosition(targetIndex)
            else manager?.scrollToPositionWithOffset(targetIndex, 24)
            // Attempts 0 to 3 give four tries; if all of them fail, pendingId stays set and lastId
            // is unchanged.
            if (attempt < 3) list.postOnAnimation { applyIfWanted(anchor, attempt + 1) }
        }
        applyIfWanted(list.rootView.findFocus(), 0)
    }
}
