/*
 * The login screen. It opens with the opening frame (the panel logo from the disk cache, else the
 * app's own), then runs the start-up decision for a saved session (InitialStartupDecision), the
 * manual login, the playlist chooser or the panel-delivered account, and hands off to MainActivity.
 * A saved session opens home only when the panel's check_mac authorises this device
 * (LoginStartupPolicy.canOpenMain); a manual login registers with the panel first and stops on an
 * explicit denial.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.IOException
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Coroutines are launched in lifecycleScope and report back through two checks. startupEpoch rises
 * with each saved-session start, manual login and playlist connect, and currentEntry names the
 * newest screen. A late result whose epoch or screen no longer matches returns without touching
 * the UI. isPreloadingCatalog and hasOpenedMainActivity stop a second catalog download or a second
 * hand-off once one is under way.
 */
class LoginActivity : AppCompatActivity() {

    /** The outcome of the start-up MAC authorisation (check_mac), with the account to open. */
    data class StartupAuthorization(
        val allowed: Boolean,
        val expired: Boolean,
        val supportContact: String?,
        val dns: String,
        val user: String,
        val pass: String,
        val retryAvailable: Boolean = false,
        val decision: MacAuthorizationDecision,
        val credentialsReady: Boolean = false,
        val expiryDate: String? = null
    )

    companion object {
        /**
         * This preferences file holds the saved account under DNS, USER and PASS, the staged
         * PENDING_* account, the LOGIN_DRAFT_* form text and V2_ACCOUNT_EPOCH. FeaturedPlayback
         * reads the same DNS, USER and PASS keys.
         */
        private const val PREFS = "XTREAM_PREFS"
        private const val TMDB_BASE = "https://api.themoviedb.org/3/"
        /**
         * getTmdbImageUrl joins this base, a size segment and the image path with no separator
         * added.
         */
        private const val TMDB_IMAGE_BASE = "https://image.tmdb.org/t/p/"
        /** No TMDB key is part of the source; the stand-in (stubs/) answers for TMDB without one. */
        private const val TMDB_API_KEY = ""

        /** The login screen now in charge; an older one drops its late results. */
        @Volatile
        private var currentEntry: LoginActivity? = null

        /**
         * Shows the chosen logo (panel logo from disk, or the app's own) and finishes the opening.
         * With a snapshot and a frame not yet attached, the logo waits for the attach.
         */
        fun applyResolvedLogo(
            openingFinished: Ref.BooleanRef,
            openingGeneration: Int,
            activity: LoginActivity,
            root: FrameLayout,
            openingLogo: ImageView,
            onFirstFrame: () -> Unit,
            source: String,
            reason: String,
            drawable: Drawable,
            snapshot: LoginVisualSnapshot? = null
        ) {
            // Both checks drop a late logo. openingFinished stops a second completion of the same
            // opening. The generation test drops a loader from an earlier startOpeningFrame call,
            // because each call advances openingGeneration.
            if (openingFinished.element || openingGeneration != activity.openingGeneration) return
            // A logo that arrives after the screen started finishing would change views of an
            // activity that is going away, so it is ignored.
            if (activity.isFinishing || activity.isDestroyed) return
            StartupPerf.mark("opening_logo_resolved source=$source reason=$reason")
            // With a snapshot, the logo, the runtime visual state and the backdrop are applied
            // together by applyResolvedLogoWithSnapshot. Without one, only the logo is set below.
            if (snapshot != null) {
                // completeOpening adds a pre-draw listener to the root's ViewTreeObserver, so the
                // snapshot path runs at once only on an attached root.
                if (root.isAttachedToWindow) {
                    applyResolvedLogoWithSnapshot(
                        openingFinished, openingGeneration, activity, root, openingLogo,
                        activity.openingLogoReady, onFirstFrame, source, reason, drawable, snapshot
                    )
                } else {
                    // The listener carries every argument the deferred call needs, because the
                    // attach may happen after this method has returned.
                    awaitAttach(activity, root, OpeningLogoAttachListener(
                        root, activity, source, reason, drawable, snapshot, openingFinished,
                        openingGeneration, openingLogo, activity.openingLogoReady, onFirstFrame
                    ))
                }
                // Returning here keeps the plain path below from setting the logo a second time.
                return
            }
            openingLogo.setImageDrawable(drawable)
            // The flag is raised before the possible wait for attach, so it is already true while
            // completion is deferred.
            activity.openingLogoReady.element = true
            if (root.isAttachedToWindow) {
                // An attached root completes now; a detached one registers a listener that
                // completes later through completeOpening.
                completeOpening(openingFinished, openingGeneration, activity, root, openingLogo, onFirstFrame, reason, source)
            } else {
                awaitAttach(activity, root, OpeningCompletionAttachListener(
                    root, activity, reason, source, openingFinished, openingGeneration, openingLogo, onFirstFrame
                ))
            }
        }

        /** The opening waits for one attach at a time: a newer listener replaces the one before. */
        private fun awaitAttach(activity: LoginActivity, root: FrameLayout, listener: View.OnAttachStateChangeListener) {
            // The previous listener is removed first, so at most one attach listener is registered
            // per activity at a time. onDestroy removes whichever one is stored in
            // openingAttachListener.
            activity.openingAttachListener?.let(root::removeOnAttachStateChangeListener)
            activity.openingAttachListener = listener
            root.addOnAttachStateChangeListener(listener)
        }

        /** Ends the opening once: drawing is released and onFirstFrame runs after the next frame. */
        fun completeOpening(
            openingFinished: Ref.BooleanRef,
            openingGeneration: Int,
            activity: LoginActivity,
            root: FrameLayout,
            openingLogo: ImageView,
            onFirstFrame: () -> Unit,
            reason: String,
            source: String
        ) {
            // The same guard as in applyResolvedLogo runs again here, because an attach listener
            // may call this after the opening already finished or a newer opening began.
            if (openingFinished.element || openingGeneration != activity.openingGeneration) return
            // The flag is set before any side effect, so a second caller in the same generation
            // stops at the check above.
            openingFinished.element = true
            activity.openingLogoReady.element = true
            openingLogo.visibility = View.VISIBLE
            StartupPerf.mark("opening_complete source=$source reason=$reason")
            // LoginFirstFrameListener receives onFirstFrame. The invalidate below requests a new
            // frame, so the listener gets a pre-draw pass even when nothing else on screen
            // changed.
            root.viewTreeObserver.addOnPreDrawListener(LoginFirstFrameListener(root, activity, onFirstFrame))
            root.invalidate()
        }
    }

    /**
     * The repository is read from the application object on each access; the activity keeps no
     * reference of its own.
     */
    val repository: DataRepository get() = UnitVApp.instance.repository
    /**
     * The MAC is read once, on first use, which is the tvMac text in onCreate. The same value then
     * goes into check_mac, receipts, manual registration, candidate reports and the blocked
     * screen.
     */
    val macAddress: String by lazy { readDeviceMac() }
    /**
     * onDestroy clears every callback and message posted to this main-thread handler.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * openMain sets this flag. Once it is true, preloadEverything and resetLoginState return
     * early, so a late failure cannot bring the form back after the hand-off.
     */
    @Volatile var hasOpenedMainActivity = false
    /**
     * This flag is true while this screen owns a catalog download. submitLogin and connectPlaylist
     * ignore taps meanwhile, and resetLoginState and the failure branches set it back to false.
     */
    @Volatile var isPreloadingCatalog = false
    var pendingMacRecoveryMainLog = false
    /**
     * Coroutines capture this value and compare it through isStartupCurrent. Example: a
     * saved-session check started at epoch 1 that finishes after the user submits the form, which
     * moves the epoch to 2, is discarded.
     */
    @Volatile var startupEpoch = 0
        private set
    var blockFastPathOnce = false
    /**
     * This holds the snapshot last applied by applyLoginBackdrop or loaded by
     * hasLoginVisualSnapshot.
     */
    @Volatile var currentLoginVisualSnapshot: LoginVisualSnapshot? = null
    /**
     * This is the single pending attach listener installed by awaitAttach.
     */
    var openingAttachListener: View.OnAttachStateChangeListener? = null

    lateinit var progress: View
    lateinit var tvLoadingInfo: TextView

    /**
     * This is a shared Ref, so the listeners built by the companion helpers and the pre-draw
     * listener see the same flag object.
     */
    internal val openingLogoReady = Ref.BooleanRef()
    /**
     * Only startOpeningFrame advances this value. A loader holding an older number drops its
     * result.
     */
    internal var openingGeneration = 0
        private set

    private lateinit var root: FrameLayout
    private lateinit var openingLogo: ImageView
    private lateinit var backdrop: ImageView
    private lateinit var tvMac: TextView
    private lateinit var form: View
    private lateinit var tvFormTitle: TextView
    private lateinit var etServer: EditText
    private lateinit var etUser: EditText
    private lateinit var etPass: EditText
    private lateinit var btnLogin: TextView
    private lateinit var btnPlaylists: View
    private lateinit var tvError: TextView
    private lateinit var blocked: View
    private lateinit var chooser: View
    private lateinit var playlistList: LinearLayout

    /**
     * This records which section is showing. preloadEverything reads it to keep an existing
     * download message, and libraryProgressText receives it to decide whether a progress line
     * applies.
     */
    private var loadingState = LoginStartupState.SHOWING_FORM
    /** Set by a saved-session start: the catalog opens only when this authorises the MAC. */
    private var startupAuthorization: Deferred<StartupAuthorization>? = null
    /**
     * In add-playlist mode, submitLogin saves a SavedPlaylist instead of validating an account,
     * onPause keeps the login draft untouched, and back returns to the chooser.
     */
    private var addingPlaylist = false
    private var returnTicket: String? = null
    /**
     * The extra may be present with a null value, so its presence is recorded apart from its
     * value. Only presence decides whether the chooser opens and the playlist button shows.
     */
    private var hasReturnTicket = false
    /**
     * This stores the time of the last back press that asked for confirmation; decideBack compares
     * it with the current time.
     */
    private var lastBackPressAt = LoginInteractionPolicy.NO_BACK_PRESS
    /**
     * The TMDB backdrop fetch runs at most once per activity, whichever start-up path triggers it
     * first.
     */
    private var tmdbStarted = false
    /**
     * Holds the manual login or playlist connect in progress. A new attempt cancels it, so two
     * attempts never run at once.
     */
    private var loginJob: Job? = null
    /**
     * This is the unsubscribe function returned by PanelLogoCache.observe, called in onDestroy.
     */
    private var stopLogoObserver: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen claims currentEntry before anything else, so an older LoginActivity still
        // running fails isLoginEntryCurrent and drops its results.
        currentEntry = this
        // Navigation state in MacSessionGuard is reset each time the login screen is created.
        MacSessionGuard.resetNavigation()
        setContentView(R.layout.activity_login)
        root = findViewById(R.id.login_root)
        openingLogo = findViewById(R.id.iv_opening_logo)
        backdrop = findViewById(R.id.iv_login_backdrop)
        tvMac = findViewById(R.id.tv_mac)
        form = findViewById(R.id.login_form)
        tvFormTitle = findViewById(R.id.tv_form_title)
        etServer = findViewById(R.id.et_server)
        etUser = findViewById(R.id.et_username)
        etPass = findViewById(R.id.et_password)
        btnLogin = findViewById(R.id.btn_login)
        btnPlaylists = findViewById(R.id.btn_playlists)
        tvError = findViewById(R.id.tv_login_error)
        progress = findViewById(R.id.login_loading)
        tvLoadingInfo = findViewById(R.id.tv_loading_info)
        blocked = findViewById(R.id.login_blocked)
        chooser = findViewById(R.id.playlist_chooser)
        playlistList = findViewById(R.id.playlist_list)

        returnTicket = intent.getStringExtra(PlaylistReturnSession.EXTRA)
        // hasReturnTicket is set from the presence of the extra even when its value is null.
        hasReturnTicket = intent.hasExtra(PlaylistReturnSession.EXTRA)
        // This first read of macAddress runs readDeviceMac on the main thread.
        tvMac.text = "MAC: $macAddress"
        bindForm()
        // Retry on the blocked or error screen starts a new saved-session start with a fresh
        // epoch.
        findViewById<View>(R.id.btn_retry).setOnClickListener { startStartup() }
        // This button leaves the blocked screen for the login form and focuses the first empty
        // field without opening the keyboard.
        findViewById<View>(R.id.btn_blocked_form).setOnClickListener {
            showLoginForm()
            focusUserFieldWithoutKeyboard()
        }
        findViewById<View>(R.id.btn_playlist_add).setOnClickListener { showAddPlaylistForm() }
        findViewById<View>(R.id.btn_playlist_return).setOnClickListener { leavePlaylistChooser() }
        // The callback is always enabled, so every back press goes through handleBack.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handleBack()
        })

        // A saved session shows the generic loader under the logo from the first frame.
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A saved session counts only when all three keys are non-blank, the same test
        // startStartup applies.
        val hasSavedSession = listOf("DNS", "USER", "PASS").all { !prefs.getString(it, null).isNullOrBlank() }
        // The loader is shown early only for a plain start. An add or connect intent, or a return
        // ticket, sends beginStartup to the playlist screens, where an early loader would flash
        // and vanish.
        if (LoginStartupPolicy.initialVisualMode(hasSavedSession, false) == LoginStartupLoadingMode.GENERIC &&
            !hasReturnTicket && !intent.getBooleanExtra(PlaylistStore.EXTRA_ADD, false) &&
            !intent.getBooleanExtra(PlaylistStore.EXTRA_CONNECT, false)
        ) {
            // Emptied so no message is shown under the logo before the start-up sets one.
            tvLoadingInfo.text = ""
            progress.visibility = View.VISIBLE
        }
        // The snapshot already held in memory by LoginVisualRuntimeState, if any, paints the
        // backdrop before the opening frame starts.
        currentLoginVisualSnapshot = LoginVisualRuntimeState.snapshot
        currentLoginVisualSnapshot?.let(::applyLoginBackdrop)
        startOpeningFrame()
        // On each PanelLogoCache notice, the logo is reloaded from DataHolder.appLogoUrl. A null
        // URL or a failed load, which gives null, leaves the current logo in place.
        stopLogoObserver = PanelLogoCache.observe {
            val url = DataHolder.appLogoUrl ?: return@observe
            lifecycleScope.launch {
                CachedOpeningDrawable(this@LoginActivity, url).load()?.let(openingLogo::setImageDrawable)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The draft is saved only while the sign-in form is showing and not in add-playlist mode,
        // so playlist credentials never overwrite it. showLoginForm prefers these drafts over the
        // saved account, and confirmPreparedAccount deletes them.
        if (form.visibility == View.VISIBLE && !addingPlaylist) {
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("LOGIN_DRAFT_DNS", etServer.text.toString())
                .putString("LOGIN_DRAFT_USER", etUser.text.toString())
                .putString("LOGIN_DRAFT_PASS", etPass.text.toString())
                .apply()
        }
    }

    override fun onDestroy() {
        // currentEntry is cleared only if it still points here, so a newer screen keeps its claim.
        if (currentEntry === this) currentEntry = null
        stopLogoObserver?.invoke()
        // The pending attach listener is removed, so it cannot complete an opening after
        // destruction.
        openingAttachListener?.let(root::removeOnAttachStateChangeListener)
        openingAttachListener = null
        // Passing null removes all callbacks and messages from the handler.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // ------------------------------------------------------------------------------------------
    // Opening frame

    private fun startOpeningFrame() {
        // The generation advances first, so loaders from an earlier call see a mismatch and stop
        // before they change views.
        openingGeneration++
        openingLogoReady.element = false
        // Each opening gets its own finished flag, shared by its loader and the listeners that
        // loader creates.
        val openingFinished = Ref.BooleanRef()
        val generation = openingGeneration
        // The pre-draw listener receives the ready flag that applyResolvedLogo and completeOpening
        // later set to true.
        root.viewTreeObserver.addOnPreDrawListener(OpeningFramePreDrawListener(openingLogoReady, this, root))
        // The panel logo URL is read from BrandingRepository before the loader coroutine starts.
        val panelLogoUrl = BrandingRepository.load(this).logoUrl
        lifecycleScope.launch {
            // The loader's completion lambda calls beginStartup.
            OpeningFrameLoader(panelLogoUrl, this@LoginActivity, openingFinished, generation, root, openingLogo) {
                beginStartup()
            }.load()
        }
    }

    /**
     * BitmapFactory.decodeFile returns null for a missing or unreadable file, which gives a null
     * drawable here.
     */
    fun decodeOpeningLogoDrawable(file: File): Drawable? =
        BitmapFactory.decodeFile(file.path)?.let { BitmapDrawable(resources, it) }

    /**
     * The app's own icon is the logo used when no panel logo applies; the !! throws if the
     * resource cannot be loaded.
     */
    fun nativeOpeningLogoDrawable(): Drawable = AppCompatResources.getDrawable(this, R.drawable.app_icon)!!

    internal fun applyLoginBackdrop(snapshot: LoginVisualSnapshot) {
        currentLoginVisualSnapshot = snapshot
        // The snapshot's own backdrop wins, then the first movie that has a backdrop path.
        // Example: no snapshot backdrop and movies whose paths are [null, "/b.jpg"] give "/b.jpg".
        // With neither, the backdrop stays as it is.
        val path = snapshot.backdropFilePath ?: snapshot.movies.firstNotNullOfOrNull { it.backdropFilePath } ?: return
        // A file that cannot be decoded leaves the current backdrop unchanged.
        BitmapFactory.decodeFile(path)?.let(backdrop::setImageBitmap)
    }

    /**
     * A snapshot found on disk is also cached in currentLoginVisualSnapshot; the result is true
     * only when one was found.
     */
    fun hasLoginVisualSnapshot(): Boolean =
        LoginVisualSnapshotRepository.load(applicationContext)?.also { currentLoginVisualSnapshot = it } != null

    // ------------------------------------------------------------------------------------------
    // Start-up

    fun isLoginEntryCurrent(): Boolean = currentEntry === this && !isDestroyed

    /**
     * The epoch and the screen must both match. A newer start on this screen or a newer screen
     * both make an older coroutine stale.
     */
    fun isStartupCurrent(epoch: Int): Boolean = epoch == startupEpoch && isLoginEntryCurrent()

    /** After the first frame: the playlist screens asked for by the intent, else the start-up. */
    private fun beginStartup() {
        // The first match wins. EXTRA_ADD outranks a return ticket and EXTRA_CONNECT, and only
        // without these does the saved-session start run.
        when {
            intent.getBooleanExtra(PlaylistStore.EXTRA_ADD, false) -> showAddPlaylistForm()
            hasReturnTicket || intent.getBooleanExtra(PlaylistStore.EXTRA_CONNECT, false) -> showPlaylistChooser()
            else -> startStartup()
        }
    }

    /** Reads the saved account: none shows the form, a saved one runs the start-up decision. */
    private fun startStartup() {
        // The pre-increment makes this run's epoch the new value, so every coroutine holding an
        // older one becomes stale.
        val epoch = ++startupEpoch
        // The previous authorization is dropped, so prepareStartupTabsIfCurrent never awaits a
        // check from an earlier run.
        startupAuthorization = null
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val dns = prefs.getString("DNS", "").orEmpty()
        val user = prefs.getString("USER", "").orEmpty()
        val pass = prefs.getString("PASS", "").orEmpty()
        // The session counts as saved only when all three stored values are non-blank.
        val hasSavedSession = dns.isNotBlank() && user.isNotBlank() && pass.isNotBlank()
        if (!hasSavedSession) {
            showLoginForm()
            // Without a session, the TMDB backdrop fetch still starts, so the form gets a
            // background once the network is ready.
            startTmdbAfterNetworkReady(epoch, dns)
            focusUserFieldWithoutKeyboard()
            return
        }
        // The loading screen appears before the decision coroutine starts.
        showStartupLoading(LoginStartupState.VALIDATING_SESSION, "Validando sessão...")
        lifecycleScope.launch {
            try {
                runInitialStartupDecision(dns, user, pass, epoch, true)
            } catch (e: Exception) {
                // A cancelled coroutine or a superseded run rethrows, so only the current run
                // shows a failure on the form.
                if (!isActive || !isStartupCurrent(epoch)) throw e
                resetLoginState(accountFailureMessage(e), e, "startup_decision")
            }
        }
    }

    /**
     * An exception from requiresFullRefresh counts as a cache that cannot be used.
     */
    fun canUseCache(dns: String, user: String): Boolean =
        runCatching { !BootSessionGuard.requiresFullRefresh(this, dns, user) }.getOrDefault(false)

    fun catalogNetworkReason(
        hasSavedSession: Boolean,
        diskCacheExists: Boolean,
        fastCacheValid: Boolean,
        hasVisualSnapshot: Boolean
    ): String = when {
        // The checks run in order and the first missing item names the reason. Example: a saved
        // session with a disk cache but an invalid fast cache gives "cache_invalid", whatever the
        // snapshot state.
        !hasSavedSession -> "no_session"
        !diskCacheExists -> "cache_expired"
        !fastCacheValid -> "cache_invalid"
        !hasVisualSnapshot -> "no_visual_snapshot"
        else -> "refresh"
    }

    /** Download path of a saved session: the MAC check runs next to the download and gates it. */
    fun startSessionDownload(dns: String, user: String, pass: String) {
        // The MAC check runs beside the download and is stored as a Deferred. Network readiness is
        // its own child job handed in as a Deferred, so the check waits for it.
        startupAuthorization = lifecycleScope.async {
            macAuthorization(async { startupNetworkReady(dns) }, dns, user, pass)
        }
        // The download starts at once; prepareStartupTabsIfCurrent later awaits
        // startupAuthorization before home opens.
        preloadEverything(dns, user, pass)
    }

    /** Memory or disk start of a saved session: MAC check and catalog restore run together. */
    fun startSessionStartup(dns: String, user: String, pass: String, restoreCache: Boolean) {
        // The epoch is captured, not advanced, because this continues the start that startStartup
        // began.
        val epoch = startupEpoch
        lifecycleScope.launch {
            try {
                val (authorization, catalogReady) = startupResult(dns, user, pass, restoreCache)
                // Both results are ignored if another start or screen took over while they were
                // computed.
                if (!isStartupCurrent(epoch)) return@launch
                // The known result is wrapped in a completed Deferred, so
                // prepareStartupTabsIfCurrent reads it without waiting.
                startupAuthorization = CompletableDeferred(authorization)
                // A panel-delivered account is prepared by its own flow.
                DeviceCandidateSession.current(this@LoginActivity)?.let {
                    // A pending panel-delivered account replaces the saved one for this download.
                    preloadEverything(it.dns, it.username, it.password)
                    return@launch
                }
                // An authorised device whose catalog is not ready downloads it for the account the
                // authorization names.
                if (authorization.allowed && !catalogReady) {
                    showStartupLoading(LoginStartupState.DOWNLOADING_CATALOG, "Sincronizando bibliotecas...")
                    preloadEverything(authorization.dns, authorization.user, authorization.pass)
                    return@launch
                }
                // The order is prepare, then persist, then open. A false result means this step
                // already showed a screen or the run is stale.
                if (!prepareStartupTabsIfCurrent(epoch, authorization.dns, authorization.user, authorization.pass)) return@launch
                confirmPreparedAccount()
                openMain()
            } catch (e: Exception) {
                // Only the current, active run turns an exception into the form with a message.
                if (!isActive || !isStartupCurrent(epoch)) throw e
                resetLoginState(accountFailureMessage(e), e, "session_startup")
            }
        }
    }

    /** Cache that is valid on disk, with a visual snapshot: the same start without a wait screen. */
    fun startAuthorizedFastCacheStartup(dns: String, user: String, pass: String, epoch: Int) {
        // A stale epoch stops here before any network work.
        if (!isStartupCurrent(epoch)) return
        startTmdbAfterNetworkReady(epoch, dns)
        startSessionStartup(dns, user, pass, true)
    }

    /**
     * Readiness is decided by NetworkReadinessCoordinator, using hasInternet as its connectivity
     * probe.
     */
    suspend fun ensureNetworkReady(dns: String): NetworkReadinessResult =
        NetworkReadinessCoordinator.ensureReady(dns) { hasInternet() }

    suspend fun macAuthorization(
        networkReady: Deferred<NetworkReadinessResult>,
        dns: String,
        user: String,
        pass: String
    ): StartupAuthorization = StartupMacAuthorization(networkReady, dns, user, pass, this).load()

    /** The catalog in memory when this account owns it, else the session cache on disk; only the account of the authorization is read. */
    suspend fun cacheReady(restoreCache: Boolean, dns: String, user: String, pass: String): Boolean =
        StartupCacheReadyCheck(
            StartupAuthorization(allowed = false, expired = false, supportContact = null, dns = dns, user = user, pass = pass, decision = MacAuthorizationDecision.STALE),
            this
        ).load()

    /** The panel's check_mac for this device; a receipt from the last 30 s stands for it. */
    suspend fun checkMacAuthorization(dns: String, user: String, pass: String): StartupAuthorization {
        // A request generation is taken even when a receipt skips the request.
        val generation = MacSessionGuard.nextRequestGeneration()
        // When the receipt allows it, an authorised result with credentialsReady true is built
        // locally and no request is sent.
        if (LoginStartupPolicy.shouldSkipBlockingMacCheck(MacAuthorizationReceipt.consumeIfValid(dns, user, pass, macAddress))) {
            return StartupAuthorization(
                allowed = true, expired = false, supportContact = supportContactOrDefault(null),
                dns = dns, user = user, pass = pass, decision = MacAuthorizationDecision.AUTHORIZED,
                credentialsReady = true
            )
        }
        // The first eight characters of a random UUID tag the log lines of this one check.
        val requestId = UUID.randomUUID().toString().take(8)
        StartupPerf.mark("mac_check_start")
        MacSessionGuard.log("AUTH_CHECK_STARTED requestId=$requestId")
        // A missing V2_ACCOUNT_EPOCH is sent as an empty string.
        val epoch = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("V2_ACCOUNT_EPOCH", null).orEmpty()
        val auth = repository.panelAuth("check_mac", macAddress, epoch)
        // The callback-based request becomes a suspend call. The coroutine waits until
        // MacCheckResultHandler resumes the continuation with a StartupAuthorization.
        val result = suspendCancellableCoroutine { continuation ->
            DataRepository.checkMacDetailedRequest(
                null, repository, macAddress, auth, DeviceCandidateSession.beginValidation(),
                MacCheckResultHandler(continuation, requestId, generation, dns, user, pass, this, macAddress), 0
            )
        }
        // Only an allowed result writes a receipt, keyed to the account the result names, which
        // may differ from the arguments.
        if (result.allowed) MacAuthorizationReceipt.create(result.dns, result.user, result.pass, macAddress)
        return result
    }

    fun evaluateStartupMac(transport: MacCheckTransportResult): MacAuthorizationEvaluation =
        MacSessionGuard.evaluateAuthorization(transport)

    /** A definitive denial drops the session in memory; the saved account stays for the form. */
    fun invalidateRejectedMacSession(reason: String) {
        MacSessionGuard.log("MAC_SESSION_INVALIDATED reason=$reason")
        // Only reasons ending in "unregistered" record this MAC as confirmed unregistered; every
        // denial clears the receipt and both in-memory sessions.
        if (reason.endsWith("unregistered")) MacSessionGuard.recordConfirmedUnregistered(this, macAddress)
        MacAuthorizationReceipt.clear()
        // Only in-memory sessions are invalidated here; the stored preferences stay as they are.
        AccountSession.invalidate()
        OpeningSession.invalidate()
    }

    /**
     * The last step before home: a pending panel-delivered account runs its flow, the showcases are
     * made ready, and a saved-session start needs the MAC authorised (LoginStartupPolicy.canOpenMain).
     */
    suspend fun prepareStartupTabsIfCurrent(epoch: Int, dns: String, user: String, pass: String): Boolean {
        // A stale run stops before any showcase work.
        if (!isStartupCurrent(epoch)) return false
        // runDeviceCandidate runs only while a candidate is pending. A true result means that flow
        // authorised the account, so the check_mac gate below is skipped.
        val candidateConfirmed = DeviceCandidateSession.pending(this) && runDeviceCandidate(epoch)
        TabShowcasePreparer.prepareForCurrentCatalog(this)
        // Checked again because preparing the showcases can suspend.
        if (!isStartupCurrent(epoch)) return false
        // The field is copied to a local, because resetLoginState may set it to null during the
        // await.
        val authorization = startupAuthorization
        // With no authorization pending, as after a manual login, there is nothing to gate and
        // only the epoch check remains.
        if (authorization != null && !candidateConfirmed) {
            // On the download path this is where home waits for check_mac.
            val result = authorization.await()
            if (!isStartupCurrent(epoch)) return false
            // The catalog counts as ready only when it is loaded and owned by the same dns and
            // user as the authorization. A catalog loaded for another user counts as not ready.
            val catalogReady = DataHolder.isDataLoaded && AccountSession.ownsCatalog(result.dns, result.user)
            if (!LoginStartupPolicy.canOpenMain(result.allowed, catalogReady, TabShowcasePreparer.isReady)) {
                // An allowed device that still cannot open gets the library error on the form; a
                // refused one gets showStartupRefusal.
                if (result.allowed) {
                    resetLoginState("Falha ao carregar bibliotecas. Verifique sua conexão!", reportReason = "startup_catalog")
                } else {
                    showStartupRefusal(result)
                }
                return false
            }
        }
        return isStartupCurrent(epoch)
    }

    /** Persists the prepared account (and the playlist it came from) and marks it ready for home. */
    fun confirmPreparedAccount(playlistId: String? = null) {
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Each PENDING_* key is preferred over its saved key on its own, so a partly staged
        // account mixes with saved values.
        val dns = prefs.getString("PENDING_DNS", null) ?: prefs.getString("DNS", "").orEmpty()
        val user = prefs.getString("PENDING_USER", null) ?: prefs.getString("USER", "").orEmpty()
        val pass = prefs.getString("PENDING_PASS", null) ?: prefs.getString("PASS", "").orEmpty()
        val ticket = AccountSession.ticket(dns, user, pass)
        AccountSession.confirm(this, ticket, dns, user, pass)
        // Without a playlist id, the playlist link is cleared, so a direct login is never shown as
        // a playlist.
        if (playlistId != null) PlaylistStore.activate(this, playlistId) else PlaylistStore.disconnect(this)
        MainActivity.saveAuthorizationMacAddress(this, macAddress)
        // The drafts are removed once an account is confirmed, so the form no longer prefills
        // them.
        prefs.edit().remove("LOGIN_DRAFT_DNS").remove("LOGIN_DRAFT_USER").remove("LOGIN_DRAFT_PASS").apply()
        // The opening session is marked prepared for this ticket's identity.
        OpeningSession.prepared(ticket.identity)
    }

    private fun openMain() {
        // The flag is set before startActivity, so a failure that arrives during the hand-off is
        // ignored.
        hasOpenedMainActivity = true
        startActivity(Intent(this, MainActivity::class.java))
        // Zero animation ids make the hand-off to home without a transition.
        overridePendingTransition(0, 0)
        finish()
    }

    // ------------------------------------------------------------------------------------------
    // Catalog preload (PreloadEverythingJob)

    fun preloadEverything(dns: String, user: String, pass: String) {
        // A download already running, an opened home screen or a dying activity makes this a
        // no-op.
        if (isPreloadingCatalog || hasOpenedMainActivity || isFinishing || isDestroyed) return
        // Staging may throw. The form is restored before isPreloadingCatalog is set, so the flag
        // is never left true on this failure.
        val ticket = try {
            AccountSession.stage(this, dns, user, pass)
        } catch (e: Exception) {
            resetLoginState(accountFailureMessage(e), e, "preload_stage")
            return
        }
        isPreloadingCatalog = true
        // A screen that already shows the download keeps its current progress text.
        if (loadingState != LoginStartupState.DOWNLOADING_CATALOG) {
            showStartupLoading(LoginStartupState.DOWNLOADING_CATALOG, "Sincronizando bibliotecas...")
        }
        // The job runs on the activity's lifecycle scope with the staged ticket.
        lifecycleScope.launch { PreloadEverythingJob(ticket, this@LoginActivity, dns, user, pass).run() }
    }

    fun showLibraryProgressIfDownloading(current: Int, total: Int) {
        // A null text from the policy leaves the label unchanged.
        LoginStartupPolicy.libraryProgressText(loadingState, current, total)?.let { tvLoadingInfo.text = it }
    }

    // ------------------------------------------------------------------------------------------
    // Screens

    fun showStartupLoading(state: LoginStartupState, message: String) {
        loadingState = state
        showOnly(progress)
        tvLoadingInfo.text = message
    }

    fun showLoginForm(message: String? = null) {
        loadingState = LoginStartupState.SHOWING_FORM
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only empty fields are filled, the draft first, then the saved value, so text the user
        // typed survives a return to the form.
        fun prefill(field: EditText, draft: String, saved: String) {
            if (field.text.isNullOrBlank()) field.setText(prefs.getString(draft, null) ?: prefs.getString(saved, "").orEmpty())
        }
        // In add-playlist mode the cleared fields and the title set by showAddPlaylistForm stay as
        // they are.
        if (!addingPlaylist) {
            tvFormTitle.text = "Entrar"
            prefill(etServer, "LOGIN_DRAFT_DNS", "DNS")
            prefill(etUser, "LOGIN_DRAFT_USER", "USER")
            prefill(etPass, "LOGIN_DRAFT_PASS", "PASS")
        }
        // The playlist button shows with a return ticket or at least one saved playlist.
        btnPlaylists.visibility = if (hasReturnTicket || PlaylistStore.all(this).isNotEmpty()) View.VISIBLE else View.GONE
        tvError.text = message.orEmpty()
        // A null or blank message hides the error line.
        tvError.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
        showOnly(form)
    }

    fun focusUserFieldWithoutKeyboard() {
        // The first empty field in form order gets focus, else the user field. Example: server
        // filled and user empty gives the user field.
        val field = listOf(etServer, etUser, etPass).firstOrNull { it.text.isNullOrBlank() } ?: etUser
        field.requestFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(field.windowToken, 0)
    }

    fun resetLoginState(message: String, error: Throwable? = null, reportReason: String? = null) {
        // Calls from other threads are re-posted to the main thread, because the method changes
        // views.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread { resetLoginState(message, error, reportReason) }
            return
        }
        // A stale screen or one that already opened home keeps its state.
        if (!isLoginEntryCurrent() || hasOpenedMainActivity) return
        error?.let { StartupPerf.failure(reportReason ?: "login", it) }
        MacSessionGuard.log("LOGIN_RESET reason=${reportReason ?: "login"}")
        // The manual attempt ends and the pending authorization is cleared, so a later start
        // begins without them.
        AccountSession.endManualAttempt(this)
        isPreloadingCatalog = false
        startupAuthorization = null
        showLoginForm(message)
        focusUserFieldWithoutKeyboard()
    }

    /** A refused check_mac: blocked/expired screen, retry screen, or the form with the reason. */
    private fun showStartupRefusal(authorization: StartupAuthorization) {
        MacSessionGuard.log("STARTUP_REFUSED result=${authorization.decision}")
        when {
            // STALE leaves the current screen as it is.
            authorization.decision == MacAuthorizationDecision.STALE -> Unit
            // The order matters: expiry is tested before a BLOCKED decision, and both before a
            // retry offer. An expired, blocked result shows the expiry text.
            authorization.expired -> showBlocked(
                LoginStartupState.BLOCKED, "Acesso expirado",
                "O acesso deste dispositivo expirou. Entre em contato com o suporte para renovar.",
                authorization.supportContact
            )
            authorization.decision == MacAuthorizationDecision.BLOCKED -> showBlocked(
                LoginStartupState.BLOCKED, "Dispositivo bloqueado",
                "Este dispositivo foi bloqueado pelo painel.", authorization.supportContact
            )
            authorization.retryAvailable -> showBlocked(
                LoginStartupState.ERROR, "Não foi possível verificar o acesso",
                "Verifique sua conexão com a internet e tente novamente.", authorization.supportContact
            )
            else -> {
                // Any other refusal falls back to the form with the reason as its error line.
                showLoginForm("Este dispositivo não foi autorizado pelo painel.")
                focusUserFieldWithoutKeyboard()
            }
        }
    }

    private fun showBlocked(state: LoginStartupState, title: String, message: String, support: String?) {
        loadingState = state
        findViewById<TextView>(R.id.tv_blocked_title).text = title
        findViewById<TextView>(R.id.tv_blocked_message).text = message
        findViewById<TextView>(R.id.tv_blocked_mac).text = "MAC: $macAddress"
        findViewById<TextView>(R.id.tv_blocked_support).text =
            support?.let { "Suporte (WhatsApp): $it" } ?: "Entre em contato com o suporte."
        showOnly(blocked)
        // Focus goes to Retry, so OK on a remote retries at once.
        findViewById<View>(R.id.btn_retry).requestFocus()
    }

    /**
     * Exactly one of the four sections is visible; the MAC label stays visible in every case.
     */
    private fun showOnly(section: View) {
        listOf(form, progress, blocked, chooser).forEach {
            it.visibility = if (it === section) View.VISIBLE else View.GONE
        }
        tvMac.visibility = View.VISIBLE
    }

    // ------------------------------------------------------------------------------------------
    // Manual login and playlists

    private fun bindForm() {
        val ime = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard opens on the release of OK, never on focus alone.
        val imeKeys = View.OnKeyListener { view, keyCode, event ->
            if (!LoginInteractionPolicy.shouldConsumeImeKey(event.action, keyCode)) return@OnKeyListener false
            // Keys the policy consumes never reach the field's default handling; the keyboard
            // opens only for the key and action shouldOpenIme accepts.
            if (LoginInteractionPolicy.shouldOpenIme(event.action, keyCode)) ime.showSoftInput(view, 0)
            true
        }
        listOf(etServer, etUser, etPass).forEach { field ->
            field.showSoftInputOnFocus = false
            // Each field uses the same key listener, so the rule for opening the keyboard applies
            // to all three.
            field.setOnKeyListener(imeKeys)
            // A click or tap opens the keyboard directly.
            field.setOnClickListener { ime.showSoftInput(it, 0) }
        }
        btnLogin.setOnClickListener { submitLogin() }
        btnPlaylists.setOnClickListener { showPlaylistChooser() }
    }

    private fun submitLogin() {
        // Taps are ignored while a catalog download is running.
        if (isPreloadingCatalog) return
        val dns = etServer.text.toString().trim()
        val user = etUser.text.toString().trim()
        // The server and user are trimmed, but the password is kept as typed, since spaces can be
        // part of it.
        val pass = etPass.text.toString()
        val epoch = ++startupEpoch
        startupAuthorization = null
        // An earlier login or connect still running is cancelled before the new one starts.
        loginJob?.cancel()
        loginJob = lifecycleScope.launch {
            try {
                val generation = LoginGeneration.begin(Any()) {}
                // A blank server is filtered out, giving an empty server list.
                AccountSession.beginManualAttempt(
                    this@LoginActivity, listOf(dns).filter { it.isNotBlank() }, user, pass, explicitManual = true
                )
                val ticket = AccountSession.stage(this@LoginActivity, dns, user, pass)
                // Adding a playlist skips authentication and registration and goes straight to
                // finishPlaylistLogin.
                if (addingPlaylist) {
                    isPreloadingCatalog = true
                    val base = AccountSession.base(dns)
                    val name = "$user@" + base.substringAfter("://")
                    finishPlaylistLogin(true, SavedPlaylist(UUID.randomUUID().toString(), name, base, user, pass), ticket)
                    return@launch
                }
                showStartupLoading(LoginStartupState.VALIDATING_SESSION, "Validando conta...")
                val login = repository.authenticate(dns, user, pass)
                // The panel registers this device for the account; an explicit denial ends the login.
                val registration = registerManualLogin(
                    generation, ticket, dns, user, pass, ExpirySyncPolicy.providerExpiry(login).orEmpty()
                )
                // After the network calls, a newer run or a changed account ticket ends this one
                // without any screen change.
                if (!isStartupCurrent(epoch) || !AccountSession.current(ticket)) return@launch
                // Only categories beginning "explicit_" end the login; the panel's message is
                // shown when it is non-blank.
                if (registration.category.startsWith("explicit_")) {
                    resetLoginState(
                        registration.response?.message?.takeIf { it.isNotBlank() } ?: "Acesso negado pelo painel.",
                        reportReason = "manual_registration_${registration.category}"
                    )
                    return@launch
                }
                // Accepted, or a temporary panel error: the login goes on and the sync stays pending.
                val accepted = registration.category.startsWith("accepted")
                // Categories beginning "accepted" confirm the registration; any other non-explicit
                // category only accepts the device authentication.
                if (accepted) {
                    AccountSession.acceptManualRegistration(this@LoginActivity, ticket)
                } else {
                    AccountSession.acceptDeviceAuthentication(this@LoginActivity, ticket)
                }
                // The last argument is true when the registration was not accepted, which leaves
                // the sync pending.
                ManualRegistration.prepare(this@LoginActivity, dns, user, pass, !accepted)
                showStartupLoading(LoginStartupState.DOWNLOADING_CATALOG, "Sincronizando bibliotecas...")
                preloadEverything(dns, user, pass)
            } catch (e: Exception) {
                // Cancellation is rethrown untouched; other errors clear the flag and bring back
                // the form.
                if (!isActive) throw e
                isPreloadingCatalog = false
                resetLoginState(accountFailureMessage(e), e, "manual_login")
            }
        }
    }

    private suspend fun registerManualLogin(
        generation: Long,
        ticket: AccountSession.Ticket,
        dns: String,
        user: String,
        pass: String,
        expiry: String
    ): ManualRegistration.Result = suspendCancellableCoroutine { continuation ->
        val call = repository.networkManager.getPanelApi(repository.PANEL_URL).registerManualLogin(
            mac = macAddress,
            username = user,
            password = pass,
            dns = AccountSession.base(dns),
            expiry = expiry
        )
        // Cancelling the coroutine cancels the HTTP call as well.
        continuation.invokeOnCancellation { call.cancel() }
        // The request is sent through LoginGeneration with the generation begun in submitLogin.
        LoginGeneration.enqueue(generation, call, RegisterManualLoginCallback(ticket) {
            // A continuation already cancelled is not resumed.
            if (continuation.isActive) continuation.resume(it)
        })
    }

    private fun showAddPlaylistForm() {
        // The flag is set before showLoginForm, so the form skips its draft prefill.
        addingPlaylist = true
        tvFormTitle.text = "Adicionar playlist"
        // The fields are emptied here, so nothing from the login form carries over into a new
        // playlist.
        listOf(etServer, etUser, etPass).forEach { it.setText("") }
        showLoginForm()
        focusUserFieldWithoutKeyboard()
    }

    private fun showPlaylistChooser() {
        // Opening the chooser leaves add-playlist mode.
        addingPlaylist = false
        loadingState = LoginStartupState.SHOWING_FORM
        // Rebuilt from the store on each visit, so changes appear without a restart.
        playlistList.removeAllViews()
        // Disabled playlists are left out of the list.
        val saved = PlaylistStore.all(this).filter { it.enabled }
        val activeId = PlaylistStore.activeId(this)
        // With nothing to list, a non-focusable note is shown and focus falls to the add button.
        if (saved.isEmpty()) {
            playlistList.addView(TextView(this).apply {
                text = "Nenhuma playlist salva neste dispositivo."
                setTextColor(0xFFE3EAF3.toInt())
                setPadding(0, 8, 0, 8)
            })
        }
        saved.forEach { item ->
            playlistList.addView(TextView(this).apply {
                // The active playlist gets an "(ativa)" suffix.
                text = if (item.id == activeId) "${item.name}  (ativa)" else item.name
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 17f
                setBackgroundResource(R.drawable.bg_action_button)
                // The 12 dp padding is converted to pixels. Example: density 2.0 gives 24 px of
                // padding and a 12 px top margin.
                val pad = (12 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
                isFocusable = true
                isClickable = true
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = pad / 2 }
                // Choosing an entry connects it at once.
                setOnClickListener { connectPlaylist(item) }
            })
        }
        showOnly(chooser)
        (playlistList.getChildAt(0)?.takeIf { it.isFocusable } ?: findViewById(R.id.btn_playlist_add)).requestFocus()
    }

    private fun connectPlaylist(item: SavedPlaylist) {
        if (isPreloadingCatalog) return
        // The epoch advances, so any saved-session start still running turns stale.
        startupEpoch++
        startupAuthorization = null
        loginJob?.cancel()
        loginJob = lifecycleScope.launch {
            try {
                LoginGeneration.begin(Any()) {}
                AccountSession.beginManualAttempt(this@LoginActivity, listOf(item.dns), item.username, item.password)
                val ticket = AccountSession.stage(this@LoginActivity, item.dns, item.username, item.password)
                // The flag is set after staging succeeds and before finishPlaylistLogin, which
                // blocks a second tap.
                isPreloadingCatalog = true
                finishPlaylistLogin(false, item, ticket)
            } catch (e: Exception) {
                // Cancellation is rethrown; other errors clear the flag and show the form.
                if (!isActive) throw e
                isPreloadingCatalog = false
                resetLoginState(accountFailureMessage(e), e, "playlist_connect")
            }
        }
    }

    /** Back from the chooser: home again with the catalog it left, within five minutes. */
    private fun leavePlaylistChooser() {
        // The return state is looked up only when the screen was opened with a return ticket.
        val state = if (hasReturnTicket) PlaylistReturnSession.take(this, returnTicket) else null
        // The ticket flag is cleared, so a second leave does not try the return again.
        hasReturnTicket = false
        if (state != null) {
            // An exception while publishing counts as not restored and falls through to a normal
            // start.
            val restored = runCatching {
                repository.publishCatalogRefreshSnapshot(state.snapshot.copy(prepared = state.showcases, fromCache = true))
            }.isSuccess
            if (restored) {
                // A restored catalog opens home with the ticket identity of the catalog it came
                // from.
                OpeningSession.prepared(state.snapshot.ticket.identity)
                openMain()
                return
            }
        }
        // Without a usable return state, the saved-session start runs as on a plain launch.
        startStartup()
    }

    private fun handleBack() {
        // The chooser or the add form counts as a modal, which back closes first.
        val priorityModal = chooser.visibility == View.VISIBLE || addingPlaylist
        if (!LoginInteractionPolicy.shouldApplyExitBack(priorityModal)) {
            // Back from the add form returns to the chooser; back from the chooser leaves it.
            if (addingPlaylist) {
                showPlaylistChooser()
            } else {
                leavePlaylistChooser()
            }
            return
        }
        // elapsedRealtime is monotonic, so clock changes cannot shorten or stretch the
        // confirmation window.
        val now = SystemClock.elapsedRealtime()
        when (LoginInteractionPolicy.decideBack(lastBackPressAt, now)) {
            LoginInteractionPolicy.BackDecision.REQUEST_CONFIRMATION -> {
                // Only the confirming press stores its time; the exit press closes the task.
                lastBackPressAt = now
                Toast.makeText(this, "Pressione VOLTAR novamente para sair", Toast.LENGTH_SHORT).show()
            }
            // finishAffinity closes every activity in this task.
            LoginInteractionPolicy.BackDecision.EXIT -> finishAffinity()
        }
    }

    // ------------------------------------------------------------------------------------------
    // Panel-delivered account (device candidate)

    private suspend fun runDeviceCandidate(epoch: Int): Boolean {
        // Without a candidate, the method returns false and the MAC gate in
        // prepareStartupTabsIfCurrent stays in force.
        val candidate = DeviceCandidateSession.current(this) ?: return false
        val dns = candidate.dns
        val user = candidate.username
        val pass = candidate.password
        // The ticket captured here lets the flow stop when the account changes.
        val ticket = AccountSession.capture(this, dns, user, pass)
        // The phase starts as "authentication". The catalog and showcase steps update it, and on
        // failure it names the report category.
        val phase = Ref.ObjectRef<String>().apply { element = "authentication" }
        // This adapter hands reportCandidate to the flow and to the timeout-bounded failure
        // report.
        val report: suspend (DeviceCandidate, String, String, String) -> CandidateResult = { item, outcome, expiry, error ->
            reportCandidate(item, outcome, expiry, error)
        }
        try {
            // The flow stops as soon as the current check fails, when the ticket or the start-up
            // epoch is no longer current.
            DeviceCandidateFlow.run(
                candidate,
                current = { AccountSession.current(ticket) && isStartupCurrent(epoch) },
                authenticate = { repository.authenticate(dns, user, pass) },
                catalog = { prepareCatalogPhase(phase, repository, dns, user, pass) },
                prepare = {
                    awaitShowcasesPhase(phase, { TabShowcasePreparer.prepareForCurrentCatalog(this) }, dns, user)
                },
                confirm = confirmCandidate(phase, this, candidate, report),
                finish = { expiry -> DeviceCandidateSession.finish(this, candidate, ticket, expiry) }
            )
        } catch (error: Exception) {
            // Order matters: TimeoutCancellationException is a CancellationException, so it is
            // tested first.
            val category = when {
                error is TimeoutCancellationException -> "timeout"
                error is CancellationException -> "cancelled"
                error is IOException -> "network"
                error is AccountLoadException && error.failure == AccountFailure.NETWORK -> "network"
                else -> phase.element ?: "failed"
            }
            // NonCancellable lets the failure report go out even when the failure is itself a
            // cancellation.
            withContext(NonCancellable) {
                coroutineScope { candidateReportWithTimeout(this@LoginActivity, candidate, report, category)(this) }
            }
            // The error is rethrown after reporting, so the caller's catch decides the screen.
            throw error
        }
        // True only when the whole flow ran without throwing.
        return true
    }

    /** report_device_candidate: the result counts only when the panel signed it for this request. */
    private suspend fun reportCandidate(
        candidate: DeviceCandidate,
        outcome: String,
        expiry: String,
        error: String
    ): CandidateResult {
        val auth = repository.panelAuth("report_device_candidate", macAddress)
        // "1" is sent for active and prepared only when the outcome is "confirmed"; otherwise "0".
        val done = if (outcome == "confirmed") "1" else "0"
        // The common request fields come first, and the candidate fields are added after them in a
        // fixed order.
        val fields = repository.requestFields(auth.timestamp, auth.nonce, macAddress)
        fields += linkedMapOf(
            "candidate_id" to candidate.id, "generation" to candidate.generation.toString(),
            "identity" to candidate.identity, "receipt" to candidate.receipt, "outcome" to outcome,
            "active" to done, "prepared" to done, "expiry_date" to expiry, "error" to error
        )
        // A signing failure leaves an empty signature.
        val sig = runCatching {
            ExpirySyncPolicy.sign(DeviceCandidatePolicy.requestPayload(fields), repository.PANEL_APP_SECRET)
        }.getOrDefault("")
        fields["sig"] = sig
        // The blocking Retrofit call runs on the IO dispatcher.
        val response = withContext(Dispatchers.IO) {
            repository.networkManager.getPanelApi(repository.PANEL_URL).reportDeviceCandidate(fields)
        }
        // The body counts only for an HTTP success whose signature validates against the sent sig;
        // anything else gives reason "unverified".
        return response.body()?.takeIf {
            response.isSuccessful &&
                runCatching { DeviceCandidatePolicy.validResponse(it, sig, repository.PANEL_APP_SECRET) }.getOrDefault(false)
        } ?: CandidateResult(reason = "unverified")
    }

    // ------------------------------------------------------------------------------------------
    // TMDB login background

    fun startTmdbAfterNetworkReady(epoch: Int, dns: String) {
        if (tmdbStarted) return
        tmdbStarted = true
        lifecycleScope.launch {
            // A readiness failure is ignored here; the hasInternet test that follows decides.
            runCatching { ensureNetworkReady(dns) }
            // No connection or a replaced screen ends the fetch before any request.
            if (!hasInternet() || !isLoginEntryCurrent()) return@launch
            StartupPerf.mark("tmdb_request_start epoch=$epoch")
            // The call runs synchronously on IO, and any failure or empty body gives an empty
            // list.
            val movies = withContext(Dispatchers.IO) {
                runCatching {
                    Retrofit.Builder().baseUrl(TMDB_BASE).addConverterFactory(GsonConverterFactory.create()).build()
                        .create(TmdbApiService::class.java).getNowPlaying(TMDB_API_KEY).execute().body()?.results
                }.getOrNull().orEmpty()
            }
            // An empty list, or a screen replaced during the request, keeps the backdrop as it is.
            if (movies.isEmpty() || !isLoginEntryCurrent()) return@launch
            // Saving runs on IO with the application context.
            withContext(Dispatchers.IO) { LoginVisualSnapshotSaver(applicationContext, movies, this@LoginActivity).run() }
            // The snapshot held in memory, if any, is applied as the backdrop.
            LoginVisualSnapshotRepository.currentMemorySnapshot()?.let(::applyLoginBackdrop)
        }
    }

    /**
     * The path is trimmed and appended after the size. Example: size "w780" and path " /a.jpg "
     * give the base plus "w780/a.jpg"; a null or blank path gives null.
     */
    fun getTmdbImageUrl(path: String?, size: String): String? =
        path?.trim()?.takeIf { it.isNotEmpty() }?.let { TMDB_IMAGE_BASE + size + it }

    // ------------------------------------------------------------------------------------------
    // Device

    @Suppress("DEPRECATION")
    private fun hasInternet(): Boolean =
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /** The wired, else the wireless MAC; where the system hides both, a stable one from ANDROID_ID. */
    private fun readDeviceMac(): String {
        // A failure to list interfaces gives an empty list, which leads straight to the ID-based
        // MAC.
        val interfaces = runCatching { NetworkInterface.getNetworkInterfaces()?.toList().orEmpty() }.getOrDefault(emptyList())
        // The wired interface is tried before the wireless one.
        for (name in listOf("eth0", "wlan0")) {
            val bytes = interfaces.firstOrNull { it.name == name }?.let { runCatching { it.hardwareAddress }.getOrNull() }
            // Only six-byte addresses with at least one non-zero byte are used, so an all-zero
            // address falls through.
            if (bytes != null && bytes.size == 6 && bytes.any { it.toInt() != 0 }) return formatMac(bytes)
        }
        // Without ANDROID_ID, the package name is hashed instead.
        val id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: packageName
        // The first six bytes of the SHA-256 digest are stable for the same id. The line below
        // then sets the second-lowest bit of the first byte and clears its lowest bit; for
        // example, 0x41 becomes 0x43 and then 0x42.
        val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).copyOf(6)
        // Locally administered, unicast.
        digest[0] = ((digest[0].toInt() or 0x02) and 0xFE).toByte()
        return formatMac(digest)
    }

    /**
     * Each byte is formatted as two upper-case hex digits, negative bytes included. Example: 0x0A
     * and 0xFF give "0A:FF".
     */
    private fun formatMac(bytes: ByteArray): String =
        bytes.joinToString(":") { "%02X".format(Locale.US, it) }
}

/** Applies the resolved logo with its visual snapshot, then finishes the opening. */
internal fun applyResolvedLogoWithSnapshot(
    openingFinished: Ref.BooleanRef,
    openingGeneration: Int,
    activity: LoginActivity,
    revealFrame: FrameLayout,
    openingLogo: ImageView,
    openingLogoReady: Ref.BooleanRef,
    onFirstFrame: () -> Unit,
    source: String,
    reason: String,
    drawable: Drawable,
    snapshot: LoginVisualSnapshot
) {
    // The same finished and generation guard as completeOpening, checked before any view changes.
    if (openingFinished.element || openingGeneration != activity.openingGeneration) return
    openingLogo.setImageDrawable(drawable)
    openingLogoReady.element = true
    // The runtime visual state is updated with this snapshot and logo before the backdrop is
    // painted.
    LoginVisualRuntimeState.update(snapshot, drawable)
    activity.applyLoginBackdrop(snapshot)
    // Completion then runs its own guard, pre-draw listener and invalidate.
    LoginActivity.completeOpening(
        openingFinished, openingGeneration, activity, revealFrame, openingLogo, onFirstFrame, reason, source
    )
}

/** The panel's support WhatsApp, else the one from the panel config. */
internal fun supportContactOrDefault(response: MacResponse?): String? =
    response?.supportWhatsapp?.trim()?.takeIf { it.isNotEmpty() }
        ?: DataHolder.supportWhatsapp?.trim()?.takeIf { it.isNotEmpty() }
