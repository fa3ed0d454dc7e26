/*
 * Header bar with back and heading on the left, retry on the right and a logo centred between
 * them. The logo is added with zero width; onMeasure lets the frame measure everything, then
 * remeasures the logo into the space left after reserving the wider side block on both sides,
 * capped at 200 dp. Narrow layouts stack back above heading and use a shorter logo.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

class FootballHeader(
    context: Context,
    views: FootballViews,
    back: View,
    heading: View,
    retry: View
) : FrameLayout(context) {
    private val gap = views.dp(8)
    private val maximumWidth = views.dp(200)
    private val logoHeight = views.dp(if (views.narrow) 48 else 64)
    private val left = views.row().apply {
        if (views.narrow) orientation = LinearLayout.VERTICAL
        addView(back)
        addView(heading)
    }
    /**
     * The logo is decorative only: it takes no focus or clicks and is hidden from accessibility,
     * so navigation moves only between back, heading and retry.
     */
    val logo = ImageView(context).apply {
        tag = "football_panel_logo"
        scaleType = ImageView.ScaleType.FIT_CENTER
        isFocusable = false
        isFocusableInTouchMode = false
        isClickable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val right = retry

    init {
        addView(left, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
        addView(right, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        addView(logo, LayoutParams(0, logoHeight, Gravity.CENTER))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Keep the centred logo clear of both side blocks
        val sideWidth = maxOf(left.measuredWidth, right.measuredWidth)
        // For example, with a width of 1000 px, a widest side of 300 and a gap of 16, this gives
        // 1000 − 2·316 = 368, then the cap applies; the value drops to zero when the sides
        // overflow.
        val available = (measuredWidth - 2 * (sideWidth + gap)).coerceAtLeast(0)
        // Height is capped by the header's own measured height so the logo never overflows it.
        logo.measure(
            MeasureSpec.makeMeasureSpec(minOf(maximumWidth, available), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(minOf(logoHeight, measuredHeight), MeasureSpec.EXACTLY)
        )
    }
}
