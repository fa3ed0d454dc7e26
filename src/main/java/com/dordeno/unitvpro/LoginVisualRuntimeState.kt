/*
 * Keeps the current login snapshot and a software-backed copy of its logo in process memory.
 * update draws the logo into a new ARGB_8888 bitmap before publishing it, so readers never hold
 * the caller's drawable; clear drops both volatile fields.
 */
package com.dordeno.unitvpro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build

/**
 * In-memory holder for the login visual snapshot and a stable software copy of the logo.
 */
object LoginVisualRuntimeState {
    @Volatile
    var snapshot: LoginVisualSnapshot? = null
        private set
    @Volatile
    var logoDrawable: Drawable? = null
        private set

    fun update(snapshot: LoginVisualSnapshot, logoDrawable: Drawable?) {
        // A null or recycled logo leaves both fields unchanged, so the snapshot is not published
        // either.
        if (logoDrawable == null) return
        if (logoDrawable is BitmapDrawable && logoDrawable.bitmap.isRecycled) return
        // Hardware bitmaps cannot be drawn on a software Canvas, so on API 26+ they are copied
        // first; a failed copy aborts the update.
        val sourceCopy = if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            logoDrawable is BitmapDrawable &&
            logoDrawable.bitmap.config == Bitmap.Config.HARDWARE
        ) {
            logoDrawable.bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: return
        } else {
            null
        }
        val source = sourceCopy?.let { BitmapDrawable(null, it) } ?: logoDrawable
        // Intrinsic sizes of -1 become 1; density 0 turns off density scaling of the new bitmap.
        val stable = Bitmap.createBitmap(
            logoDrawable.intrinsicWidth.coerceAtLeast(1),
            logoDrawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        ).apply { density = 0 }
        val oldBounds = Rect(source.bounds)
        try {
            source.setBounds(0, 0, stable.width, stable.height)
            source.draw(Canvas(stable))
        } finally {
            // Restores the caller's bounds and frees the temporary copy even if drawing throws.
            source.bounds = oldBounds
            sourceCopy?.recycle()
        }
        this.logoDrawable = BitmapDrawable(null, stable)
        this.snapshot = snapshot
    }

    fun clear() {
        snapshot = null
        logoDrawable = null
    }
}
