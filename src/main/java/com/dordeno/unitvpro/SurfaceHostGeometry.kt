/*
 * Computes rectangles for placing a surface relative to a root or parent view, and checks whether
 * a rectangle can serve as a mini view. Each builder returns null unless SurfaceHostRect.isValid
 * accepts the result.
 */
package com.dordeno.unitvpro

internal object SurfaceHostGeometry {
    /**
     * Example: root at (100,50) and target at (130,80) sized 640x360 give (30,30,640,360).
     */
    fun relativeRect(
        rootLeft: Int,
        rootTop: Int,
        targetLeft: Int,
        targetTop: Int,
        targetWidth: Int,
        targetHeight: Int
    ): SurfaceHostRect? = SurfaceHostRect(
        left = targetLeft - rootLeft,
        top = targetTop - rootTop,
        width = targetWidth,
        height = targetHeight
    ).takeIf { it.isValid() }

    fun fullscreenRect(rootWidth: Int, rootHeight: Int): SurfaceHostRect? =
        SurfaceHostRect(left = 0, top = 0, width = rootWidth, height = rootHeight)
            .takeIf { it.isValid() }

    fun fullscreenRectInParent(parentWidth: Int, parentHeight: Int): SurfaceHostRect? =
        fullscreenRect(parentWidth, parentHeight)

    /**
     * The rect must lie fully inside the root and must not cover it exactly. For a 1920x1080 root,
     * (1600,900,320,180) passes, but (0,0,1920,1080) fails.
     */
    fun isValidMiniRect(
        rect: SurfaceHostRect?,
        rootWidth: Int,
        rootHeight: Int
    ): Boolean = rect != null && rect.isValid() &&
        rootWidth > 0 && rootHeight > 0 &&
        rect.left >= 0 && rect.top >= 0 &&
        rect.left + rect.width <= rootWidth &&
        rect.top + rect.height <= rootHeight &&
        !(rect.left == 0 && rect.top == 0 && rect.width == rootWidth && rect.height == rootHeight)

    fun shouldApplyMiniGeometry(isInlineFullscreen: Boolean): Boolean = !isInlineFullscreen
}
