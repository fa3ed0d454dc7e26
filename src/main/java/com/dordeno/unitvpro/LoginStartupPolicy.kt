package com.dordeno.unitvpro

/** Regla pura de arranque para decidir origen de catálogo sin tocar Activity. */
object LoginStartupPolicy {
    /**
     * Order matters. Without a saved session the form is always shown, even with a catalog in
     * memory, and a memory catalog wins over any cache.
     */
    fun decide(
        hasSavedSession: Boolean,
        hasMemoryCatalog: Boolean,
        canUseCache: Boolean,
        hasStructurallyValidCache: Boolean
    ): LoginStartupRoute = when {
        !hasSavedSession -> LoginStartupRoute.SHOW_FORM
        hasMemoryCatalog -> LoginStartupRoute.OPEN_FROM_MEMORY
        // Cache is restored only when allowed and structurally valid; otherwise the catalog is
        // downloaded.
        canUseCache && hasStructurallyValidCache -> LoginStartupRoute.RESTORE_CACHE
        else -> LoginStartupRoute.DOWNLOAD_CATALOG
    }

    fun initialVisualMode(
        hasSavedSession: Boolean,
        forcedOfflineMessage: Boolean
    ): LoginStartupLoadingMode {
        // A forced offline message hides the loader even with a saved session.
        return if (hasSavedSession && !forcedOfflineMessage) {
            LoginStartupLoadingMode.GENERIC
        } else {
            LoginStartupLoadingMode.HIDDEN
        }
    }

    fun loadingModeFor(state: LoginStartupState): LoginStartupLoadingMode = when (state) {
        LoginStartupState.VALIDATING_SESSION,
        LoginStartupState.RESTORING_CACHE -> LoginStartupLoadingMode.GENERIC
        LoginStartupState.DOWNLOADING_CATALOG -> LoginStartupLoadingMode.LIBRARY_PROGRESS
        LoginStartupState.SHOWING_FORM,
        LoginStartupState.READY,
        LoginStartupState.BLOCKED,
        LoginStartupState.ERROR -> LoginStartupLoadingMode.HIDDEN
    }

    fun libraryProgressText(
        state: LoginStartupState,
        completed: Int,
        total: Int
    ): String? = when {
        state != LoginStartupState.DOWNLOADING_CATALOG -> null
        // Progress text appears only once at least one item is done; for example, 3 of 40 gives
        // "(3/40)".
        completed <= 0 || total <= 0 -> null
        else -> "Sincronizando... ($completed/$total)"
    }

    /**
     * Nothing restarts when the mode is unchanged, and HIDDEN never starts anything.
     */
    fun shouldStartLoadingAnimation(
        currentMode: LoginStartupLoadingMode,
        nextMode: LoginStartupLoadingMode
    ): Boolean = nextMode != LoginStartupLoadingMode.HIDDEN && currentMode != nextMode

    /** Todas las rutas de inicio solicitan TMDB. */
    fun shouldRequestTmdb(route: LoginStartupRoute): Boolean = when (route) {
        // This when is exhaustive, so a new route will not compile until it is listed here.
        LoginStartupRoute.SHOW_FORM,
        LoginStartupRoute.OPEN_FROM_MEMORY,
        LoginStartupRoute.FAST_CACHE_PATH,
        LoginStartupRoute.RESTORE_CACHE,
        LoginStartupRoute.DOWNLOAD_CATALOG -> true
    }

    /** Decide la ruta inicial sin tocar Activity ni efectos UI. */
    fun decideStartupPath(
        hasSavedSession: Boolean,
        canUseCache: Boolean,
        hasCompatibleCacheManifest: Boolean,
        hasVisualSnapshot: Boolean,
        isManualLogin: Boolean
    ): LoginStartupPath {
        // Manual login overrides a saved session.
        if (isManualLogin || !hasSavedSession) {
            return LoginStartupPath.MANUAL_LOGIN_PATH
        }
        if (canUseCache && hasCompatibleCacheManifest && hasVisualSnapshot) {
            return LoginStartupPath.FAST_CACHE_PATH
        }
        return LoginStartupPath.FULL_LOAD_PATH
    }

    /** Main solo se abre con MAC autorizada, catálogo listo y snapshot listo. */
    fun canOpenMain(
        macAuthorized: Boolean,
        catalogReady: Boolean,
        snapshotReady: Boolean
    ): Boolean = macAuthorized && catalogReady && snapshotReady

    /** Solo se aplican los eventos visuales de la época actual. */
    fun shouldApplyVisualEpoch(eventEpoch: Int, currentEpoch: Int): Boolean =
        eventEpoch == currentEpoch

    fun shouldCreateEventsWebView(openRequested: Boolean): Boolean = openRequested

    /** Omite la verificación Mac bloqueante cuando hay un recibo reciente. */
    fun shouldSkipBlockingMacCheck(hasRecentReceipt: Boolean): Boolean = hasRecentReceipt

    /** Inicia el coordinador post-frame una sola vez y nunca tras destruir la Activity. */
    fun shouldStartPostFrameCoordinator(
        alreadyStarted: Boolean,
        activityDestroyed: Boolean
    ): Boolean = !alreadyStarted && !activityDestroyed
}
