/*
 * Custom view that draws a scrollbar for a given ScrollView: a rounded track plus a thumb whose
 * size and position come from the scroll view's content height and viewport height. It redraws
 * whenever the scroll view scrolls or lays out again.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.ScrollView

class UpdateScrollIndicator(
    context: Context,
    private val scroll: ScrollView,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        scroll.setOnScrollChangeListener { _, _, _, _, _ -> invalidate() }
        scroll.viewTreeObserver.addOnGlobalLayoutListener { invalidate() }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val content = scroll.getChildAt(0) ?: return
        val contentHeight = content.height
        val viewportHeight = scroll.height - scroll.paddingTop - scroll.paddingBottom
        val maxScroll = contentHeight - viewportHeight
        // When the content fits inside the viewport, nothing is drawn, not even the track.
        if (maxScroll <= 0 || viewportHeight <= 0) return

        val radius = width / 2f
        paint.color = Color.parseColor("#263B50")
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)

        val minimumThumb = 28f * resources.displayMetrics.density
        // Example: view height 200, viewport 400 and content 1600 give a thumb of 50 (or 28dp if
        // that is larger) and maxScroll 1200. A scrollY of 600 then puts the thumb top at 150 *
        // 600 / 1200 = 75.
        val thumbHeight = (height * viewportHeight / contentHeight.toFloat())
            .coerceAtLeast(minimumThumb)
            .coerceAtMost(height.toFloat())
        val currentScroll = scroll.scrollY.coerceIn(0, maxScroll)
        val travel = height - thumbHeight
        val thumbTop = travel * currentScroll / maxScroll.toFloat()

        paint.color = Color.parseColor("#3B82F6")
        canvas.drawRoundRect(0f, thumbTop, width.toFloat(), thumbTop + thumbHeight, radius, radius, paint)
    }
}
