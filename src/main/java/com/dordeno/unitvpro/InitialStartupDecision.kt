/*
 * Picks the first screen after saved credentials are read: the login form, an auth-only fast cache
 * start, or a full load from memory, from disk or from the network. The cache state is gathered
 * first, from memory, from the disk on the IO dispatcher, and through a structural cache
 * validation and a visual snapshot check. LoginStartupPolicy is then asked twice.
 * decideStartupPath settles the manual-login and fast-cache cases, and decide picks the route when
 * neither applies. After each suspension, isStartupCurrent(decisionEpoch) is checked, so a
 * decision that has been superseded returns without touching the UI.
 */
package com.dordeno.unitvpro

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LoginActivity.runInitialStartupDecision(
    savedDns: String,
    savedUser: String,
    savedPass: String,
    decisionEpoch: Int,
    hasSavedSession: Boolean
) {
    StartupPerf.mark("startup_decision_io_start")
    // A memory hit needs all three: the session owns the catalog for this dns and user, the data
    // is loaded, and a live startup snapshot exists.
    val memoryCacheHit =
        AccountSession.ownsCatalog(savedDns, savedUser) &&
            DataHolder.isDataLoaded &&
            DataHolder.liveStartupSnapshot != null

    val diskCacheExists = withContext(Dispatchers.IO) {
        canUseCache(savedDns, savedUser)
    }
    // With no disk cache, and blockFastPathOnce unset, the policy is skipped and a full download
    // starts at once, without starting TMDB.
    if (!diskCacheExists && !blockFastPathOnce) {
        if (!isStartupCurrent(decisionEpoch)) return
        StartupPerf.mark("startup_catalog_mode full")
        showStartupLoading(
            LoginStartupState.DOWNLOADING_CATALOG,
            "Sincronizando bibliotecas..."
        )
        startSessionDownload(savedDns, savedUser, savedPass)
        return
    }

    // Without a saved session this is false and the repository is never called.
    val fastCacheValid = hasSavedSession &&
        repository.hasStructurallyValidSessionCacheOnIo(
            this@runInitialStartupDecision,
            savedDns,
            savedUser,
            savedPass
        )
    // The in-memory snapshot is checked first to avoid switching dispatchers, and checked again
    // inside the IO block before the stored snapshot is looked up.
    val hasVisualSnapshot = currentLoginVisualSnapshot != null ||
        withContext(Dispatchers.IO) {
            currentLoginVisualSnapshot != null || hasLoginVisualSnapshot()
        }
    StartupPerf.mark(
        "startup_cache_validation_result " +
            "valid=${fastCacheValid}"
    )
    // This second check covers the suspensions for cache validation and the snapshot lookup.
    if (!isStartupCurrent(decisionEpoch)) return

    val startupPath = LoginStartupPolicy.decideStartupPath(
        hasSavedSession = hasSavedSession,
        canUseCache = diskCacheExists,
        hasCompatibleCacheManifest = fastCacheValid,
        hasVisualSnapshot = hasVisualSnapshot,
        isManualLogin = blockFastPathOnce
    )
    // MANUAL_LOGIN_PATH ends here only when blockFastPathOnce is set, and then TMDB is not
    // started; otherwise it falls through to the route decision below.
    if (
        startupPath == LoginStartupPath.MANUAL_LOGIN_PATH &&
        blockFastPathOnce
    ) {
        StartupPerf.mark1C7("startup_path manual_login")
        showLoginForm()
        focusUserFieldWithoutKeyboard()
        return
    }
    // The fast cache path shows no loading state and does not start TMDB; both are left to
    // startAuthorizedFastCacheStartup.
    if (startupPath == LoginStartupPath.FAST_CACHE_PATH) {
        StartupPerf.mark("startup_catalog_mode auth_only")
        StartupPerf.mark1C7("startup_path fast_cache")
        StartupPerf.mark1C9("catalog_path source=disk reason=fast_cache")
        startAuthorizedFastCacheStartup(
            savedDns,
            savedUser,
            savedPass,
            decisionEpoch
        )
        return
    }

    // Only this second policy call takes memoryCacheHit into account.
    val route = LoginStartupPolicy.decide(
        hasSavedSession = hasSavedSession,
        hasMemoryCatalog = memoryCacheHit,
        canUseCache = diskCacheExists,
        hasStructurallyValidCache = fastCacheValid
    )
    StartupPerf.mark("startup_decision route=$route")

    when (route) {
        LoginStartupRoute.SHOW_FORM -> {
            StartupPerf.mark1C7("startup_path manual_login")
            showLoginForm()
            // Every route except FAST_CACHE_PATH starts TMDB with the same epoch and dns.
            startTmdbAfterNetworkReady(decisionEpoch, savedDns)
            focusUserFieldWithoutKeyboard()
        }

        LoginStartupRoute.FAST_CACHE_PATH -> {
            StartupPerf.mark1C7("startup_path fast_cache")
            StartupPerf.mark1C9(
                "catalog_path source=disk reason=fast_cache"
            )
            startAuthorizedFastCacheStartup(
                savedDns, savedUser, savedPass, decisionEpoch
            )
        }

        LoginStartupRoute.OPEN_FROM_MEMORY -> {
            StartupPerf.mark1C7("startup_path full_load")
            StartupPerf.mark("memory_catalog_hit")
            StartupPerf.mark1C9(
                "catalog_path source=memory reason=memory_catalog"
            )
            showStartupLoading(
                LoginStartupState.VALIDATING_SESSION,
                "Validando sessão..."
            )
            startTmdbAfterNetworkReady(decisionEpoch, savedDns)
            // This differs from RESTORE_CACHE only in its loading state and in the last argument,
            // which is false here and true there.
            startSessionStartup(savedDns, savedUser, savedPass, false)
        }

        LoginStartupRoute.RESTORE_CACHE -> {
            StartupPerf.mark1C7("startup_path full_load")
            StartupPerf.mark1C9(
                "catalog_path source=disk reason=valid_cache"
            )
            showStartupLoading(
                LoginStartupState.RESTORING_CACHE,
                "Carregando bibliotecas..."
            )
            startTmdbAfterNetworkReady(decisionEpoch, savedDns)
            startSessionStartup(savedDns, savedUser, savedPass, true)
        }

        LoginStartupRoute.DOWNLOAD_CATALOG -> {
            StartupPerf.mark1C7("startup_path full_load")
            StartupPerf.mark1C9(
                "catalog_path source=network reason=${catalogNetworkReason(hasSavedSession, diskCacheExists, fastCacheValid, hasVisualSnapshot)}"
            )
            showStartupLoading(
                LoginStartupState.DOWNLOADING_CATALOG,
                "Sincronizando bibliotecas..."
            )
            startTmdbAfterNetworkReady(decisionEpoch, savedDns)
            startSessionDownload(savedDns, savedUser, savedPass)
        }
    }
}
