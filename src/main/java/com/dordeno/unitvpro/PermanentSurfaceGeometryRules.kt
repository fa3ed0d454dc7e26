package com.dordeno.unitvpro

internal object PermanentSurfaceGeometryRules {
    fun canApplyGeometry(
        mode: PermanentSurfaceGeometryMode,
        rect: SurfaceHostRect?,
        rootWidth: Int,
        rootHeight: Int,
        isInlineFullscreen: Boolean,
        token: Int,
        activeToken: Int
    ): Boolean {
        // Geometry from any token other than the active one is rejected, whatever the mode.
        if (token != activeToken) return false
        return when (mode) {
            PermanentSurfaceGeometryMode.MINI ->
                !isInlineFullscreen &&
                    SurfaceHostGeometry.isValidMiniRect(rect, rootWidth, rootHeight)
            PermanentSurfaceGeometryMode.FULLSCREEN ->
                isInlineFullscreen && rect?.isValid() == true
        }
    }

    /**
     * True means keep waiting: not fullscreen, retries left, and the mini rect is still invalid.
     * Waiting stops once retry reaches maxRetries.
     */
    fun shouldWaitForMiniRect(
        rect: SurfaceHostRect?,
        rootWidth: Int,
        rootHeight: Int,
        isInlineFullscreen: Boolean,
        retry: Int,
        maxRetries: Int
    ): Boolean = !isInlineFullscreen &&
        retry < maxRetries &&
        !SurfaceHostGeometry.isValidMiniRect(rect, rootWidth, rootHeight)

    /**
     * Maps the target rect onto a full-root layout using translation and scale.
     * Returns null while the root size or rect is not yet valid.
     */
    fun visualTransform(
        mode: PermanentSurfaceGeometryMode,
        rect: SurfaceHostRect,
        rootWidth: Int,
        rootHeight: Int
    ): PermanentSurfaceVisualTransform? {
        // A non-positive root size would make the MINI scale divide by zero.
        if (rootWidth <= 0 || rootHeight <= 0 || !rect.isValid()) return null
        return when (mode) {
            PermanentSurfaceGeometryMode.FULLSCREEN ->
                PermanentSurfaceVisualTransform(
                    layoutWidth = rootWidth,
                    layoutHeight = rootHeight,
                    translationX = 0f,
                    translationY = 0f,
                    scaleX = 1f,
                    scaleY = 1f
                )
            // The layout stays root-sized and the scale shrinks it to the rect. For example, root
            // 1920x1080 and rect 480x270 at (100, 50) give scale 0.25 with translation (100, 50).
            PermanentSurfaceGeometryMode.MINI ->
                PermanentSurfaceVisualTransform(
                    layoutWidth = rootWidth,
                    layoutHeight = rootHeight,
                    translationX = rect.left.toFloat(),
                    translationY = rect.top.toFloat(),
                    scaleX = rect.width.toFloat() / rootWidth.toFloat(),
                    scaleY = rect.height.toFloat() / rootHeight.toFloat()
                )
        }
    }

    /**
     * With the permanent surface host strategy, a transition keeps the surface
     * parent and the playback session.
     */
    fun transitionKeepsPermanentSurfaceParent(strategy: SystemPlayerSurfaceStrategy): Boolean =
        strategy == SystemPlayerSurfaceStrategy.USE_PERMANENT_SURFACE_HOST
    /**
     * Uses the same condition as transitionKeepsPermanentSurfaceParent, so the two always agree.
     */
    fun transitionKeepsPlaybackSession(strategy: SystemPlayerSurfaceStrategy): Boolean =
        strategy == SystemPlayerSurfaceStrategy.USE_PERMANENT_SURFACE_HOST

    // Any strategy other than the permanent surface host rebuilds the media item.
    fun transitionNeedsPrepare(strategy: SystemPlayerSurfaceStrategy): Boolean =
        strategy != SystemPlayerSurfaceStrategy.USE_PERMANENT_SURFACE_HOST

    // The permanent surface host stays visible while the transition runs.
    fun keepsHostVisibleDuringTransition(strategy: SystemPlayerSurfaceStrategy): Boolean =
        strategy == SystemPlayerSurfaceStrategy.USE_PERMANENT_SURFACE_HOST

    /**
     * Only these real exit reasons may tear down the permanent surface.
     */
    fun canReleaseOnRealExit(reason: String): Boolean =
        reason == "background" || reason == "other_tab" || reason == "adult_frame"
}
