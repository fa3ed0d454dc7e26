/*
 * The app's single entry point to the Xtream server, the panel and the on-disk catalog cache. The
 * catalog loads themselves live in the stage files (ForceRefreshAtomicLoad, the stage loaders and
 * fetches, RefreshMovies/RefreshSeries/RefreshLive, loadCatalogForOpening,
 * PreparePlaylistForOpeningBlock); this class wires them together and publishes their snapshots
 * into DataHolder and TabShowcasePreparer under the AccountSession lock.
 *
 * Panel requests and replies are signed with PANEL_APP_SECRET through ExpirySyncPolicy.sign. The
 * secret and the app id are not part of the source and stay empty, so every signature check
 * refuses.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DataRepository(val networkManager: NetworkManager, val dnsManager: DnsManager) {
    val TAG = "DataRepository"

    internal val PANEL_URL = "https://panel.example/"
    /** Not part of the source; left empty, so the panel can identify no app. */
    internal val PANEL_APP_ID = ""
    /** Not part of the source; left empty, so nothing can be signed or verified. */
    val PANEL_APP_SECRET = ""

    internal val cancellationAckRunning = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())

    /**
     * One complete catalog, bound to the ticket it was loaded under. prepared holds the showcase
     * rows built from this snapshot (their source is the snapshot without prepared). Never log a
     * snapshot: equals, hashCode and toString walk the whole catalog.
     */
    data class CatalogRefreshSnapshot(
        val liveCategories: List<Category>,
        val vodCategories: List<Category>,
        val seriesCategories: List<Category>,
        val liveStreams: List<LiveStream>,
        val vodStreams: List<VodStream>,
        val seriesStreams: List<SeriesStream>,
        val liveStartupSnapshot: LiveStartupSnapshot,
        val ticket: AccountSession.Ticket,
        val prepared: TabShowcasePreparer.Prepared? = null,
        val fromCache: Boolean = false,
        val unavailableSections: Set<String> = emptySet()
    ) {
        val accountTicket: AccountSession.Ticket? get() = ticket
    }

    /**
     * A signed panel request: signature is the request sig (it is also the "request" every signed
     * reply is bound to) and epoch the known authorization epoch, empty when none is known.
     */
    data class PanelAuth(
        val signature: String,
        val epoch: String,
        val timestamp: Long = 0L,
        val nonce: String = ""
    )

    companion object {
        /** Enqueues one signed check_mac request; CheckMacDetailedCallback retries a 429 once. */
        fun checkMacDetailedRequest(
            loginGeneration: Long?,
            repository: DataRepository,
            mac: String,
            auth: PanelAuth,
            candidateValidation: Long,
            callback: (MacCheckTransportResult) -> Unit,
            attempt: Int
        ) {
            val call = repository.networkManager.getPanelApi(repository.PANEL_URL).checkMac(
                mac = mac,
                appId = repository.PANEL_APP_ID,
                apkSignature = repository.apkSignature(),
                timestamp = auth.timestamp,
                nonce = auth.nonce,
                signature = auth.signature,
                authorizationEpoch = auth.epoch
            )
            LoginGeneration.enqueue(
                loginGeneration,
                call,
                CheckMacDetailedCallback(attempt, candidateValidation, repository, mac, auth, callback, loginGeneration)
            )
        }

        /**
         * One step of the sequential per-category series walk: fetches categories[index], and once
         * the index passes the end posts onDone on main.
         */
        fun aggregateSeriesPerCategorySafeStep(
            categories: List<Category>,
            merged: MutableList<SeriesStream>,
            repository: DataRepository,
            dns: String,
            user: String,
            pass: String,
            main: Handler,
            onDone: () -> Unit,
            api: XtreamApiService,
            seen: MutableSet<Int>,
            index: Int
        ) {
            if (index >= categories.size) {
                main.post(onDone)
                return
            }
            val catId = categories[index].categoryId
            api.getSeries(user, pass, "get_series", catId).enqueue(
                SeriesCategoryCallback(seen, merged, repository, catId, index, categories, dns, user, pass, main, onDone, api)
            )
        }
    }

    // ---------------------------------------------------------------------------------------
    // Xtream access and authentication

    fun getXtreamApi(dns: String): XtreamApiService = networkManager.getXtreamApi(dns)

    /** Xtream login under a captured ticket; the checks and the publish are in authenticateWithPanel. */
    suspend fun authenticate(dns: String, user: String, pass: String): LoginResponse =
        authenticateWithPanel(dns, user, pass)

    /** A single login on one route for GlobalDnsFailover; nothing is published. */
    internal suspend fun probeGlobalDns(dns: String, user: String, pass: String): LoginResponse =
        requestXtreamAuthentication(dns, user, pass) { true }

    internal suspend fun requestXtreamAuthentication(
        dns: String,
        user: String,
        pass: String,
        current: () -> Boolean
    ): LoginResponse = suspendCancellableCoroutine { continuation ->
        val call = getXtreamApi(dns).login(user, pass)
        continuation.invokeOnCancellation(RequestXtreamAuthenticationCancel(dns, current, call))
        call.enqueue(XtreamAuthenticationCallback(dns, continuation, current))
    }

    /** Login used only to read the provider's exp_date for the expiry sync. */
    suspend fun authenticateExpiry(identity: ExpirySyncIdentity): LoginResponse =
        authenticateWithPanel(identity.dns, identity.user, identity.pass)

    // ---------------------------------------------------------------------------------------
    // Catalog loading

    /**
     * Strict six-stage refresh of the whole catalog with progress (k, 6), then publish, the full
     * sync mark and the session cache write (inside publish).
     */
    suspend fun preloadAllDataSequentially(
        dns: String,
        user: String,
        pass: String,
        onProgress: (Int, Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        val snapshot = ForceRefreshAtomicLoad(dns, user, pass, this@DataRepository, onProgress)()
        synchronized(AccountSession) {
            publishCatalogRefreshSnapshot(snapshot)
            BootSessionGuard.markFullCatalogSynced(UnitVApp.instance, snapshot.ticket.identity)
        }
    }

    /**
     * Section-tolerant catalog preparation. All three sections load unless this account's catalog
     * is already in memory with some sections unavailable; then only those load again. A section
     * that fails (other than by authentication, expiry, an account change or cancellation) is
     * published as unavailable. The showcases are then made ready for the published catalog.
     */
    suspend fun preparePlaylistCatalog(
        dns: String,
        user: String,
        pass: String,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ) = withContext(Dispatchers.IO) {
        val app = UnitVApp.instance
        val ticket = AccountSession.capture(app, dns, user, pass)
        AccountSession.trackPreparation(ticket)
        val api = getXtreamApi(dns)
        val reload = synchronized(AccountSession) {
            AccountSession.ownsCatalog(dns, user) && DataHolder.isDataLoaded &&
                DataHolder.unavailableSections.isNotEmpty()
        }
        val missing = if (reload) DataHolder.unavailableSections else setOf("live", "movies", "series")
        val failed = mutableSetOf<String>()
        val progressLock = Any()
        val completed = Ref.IntRef()
        val lc = Ref.ObjectRef<List<Category>?>()
        val ls = Ref.ObjectRef<List<LiveStream>?>()
        val vc = Ref.ObjectRef<List<Category>>()
        val vs = Ref.ObjectRef<List<VodStream>>()
        val sc = Ref.ObjectRef<List<Category>>()
        val ss = Ref.ObjectRef<List<SeriesStream>>()
        val permits = Semaphore(2)
        coroutineScope {
            launch {
                permits.withPermit {
                    refreshLive(failed, lc, ls, api, user, pass, ticket, missing, progressLock, completed, onProgress)
                }
            }
            launch {
                permits.withPermit {
                    refreshMovies(missing, failed, ticket, progressLock, completed, onProgress, vc, vs, api, user, pass)
                }
            }
            launch {
                permits.withPermit {
                    refreshSeries(missing, failed, ticket, progressLock, completed, onProgress, sc, ss, api, user, pass, this@DataRepository)
                }
            }
        }
        if (failed.containsAll(missing)) throw AccountLoadException(AccountFailure.INCOMPLETE_LIBRARY)
        synchronized(AccountSession) {
            if (!AccountSession.current(ticket)) throw AccountChangedException()
            // Sections that were not reloaded keep what DataHolder already holds for this account.
            val liveCategories = lc.element ?: if (reload) DataHolder.liveCategories else emptyList()
            val liveStreams = ls.element ?: if (reload) DataHolder.liveStreams else emptyList()
            val unavailable = if (reload) DataHolder.unavailableSections - missing + failed else failed.toSet()
            publishCatalogRefreshSnapshot(
                CatalogRefreshSnapshot(
                    liveCategories,
                    vc.element ?: if (reload) DataHolder.vodCategories else emptyList(),
                    sc.element ?: if (reload) DataHolder.seriesCategories else emptyList(),
                    liveStreams,
                    vs.element ?: if (reload) DataHolder.allMovies else emptyList(),
                    ss.element ?: if (reload) DataHolder.allSeries else emptyList(),
                    if (lc.element != null || !reload) LiveStartupSnapshotBuilder.build(liveCategories, liveStreams)
                    else checkNotNull(DataHolder.liveStartupSnapshot),
                    ticket,
                    unavailableSections = unavailable
                )
            )
            if (unavailable.isEmpty()) BootSessionGuard.markFullCatalogSynced(app, ticket.identity)
        }
        val phase = Ref.ObjectRef<String>()
        awaitShowcasesPhase(phase, { TabShowcasePreparer.prepareForCurrentCatalog(app) }, dns, user)
    }

    suspend fun preparePlaylistForOpening(dns: String, user: String, pass: String) =
        PreparePlaylistForOpeningBlock(dns, user, pass, this).run()

    suspend fun ensureCatalogForOpening(dns: String, user: String, pass: String) =
        loadCatalogForOpening(dns, user, pass)

    /** Replaces only the live part of current. */
    internal suspend fun fetchCatalogSnapshot(
        api: XtreamApiService,
        user: String,
        pass: String,
        ticket: AccountSession.Ticket,
        current: CatalogRefreshSnapshot
    ): CatalogRefreshSnapshot = coroutineScope(liveSnapshotLoader(api, user, pass, ticket, current))

    internal fun commitPreparedCatalog(snapshot: CatalogRefreshSnapshot) = synchronized(AccountSession) {
        if (!AccountSession.current(snapshot.ticket)) throw AccountChangedException()
        publishCatalogRefreshSnapshot(snapshot)
        BootSessionGuard.markChannelsSynced(UnitVApp.instance, snapshot.ticket.identity)
    }

    /**
     * Installs the snapshot's lists (the same objects, which TabShowcasePreparer.isReady compares
     * by identity) and its showcases, then writes a complete network snapshot to the session
     * cache. DataHolder is written before the showcases are published, because publish reads its
     * signatures from DataHolder.
     */
    fun publishCatalogRefreshSnapshot(snapshot: CatalogRefreshSnapshot) = synchronized(AccountSession) {
        if (!AccountSession.current(snapshot.ticket)) throw AccountChangedException()
        val prepared = snapshot.prepared ?: TabShowcasePreparer.prepare(snapshot)
        val unavailable = snapshot.unavailableSections
        DataHolder.liveCategories = snapshot.liveCategories
        DataHolder.liveStreams = snapshot.liveStreams
        DataHolder.vodCategories = snapshot.vodCategories
        DataHolder.allMovies = snapshot.vodStreams
        DataHolder.seriesCategories = snapshot.seriesCategories
        DataHolder.allSeries = snapshot.seriesStreams
        DataHolder.liveStartupSnapshot = snapshot.liveStartupSnapshot
        DataHolder.unavailableSections = unavailable
        DataHolder.catalogAccount = snapshot.ticket.identity
        DataHolder.isLiveLoaded = "live" !in unavailable
        DataHolder.isVodCategoriesLoaded = "movies" !in unavailable
        DataHolder.isVodLoaded = "movies" !in unavailable
        DataHolder.isSeriesCategoriesLoaded = "series" !in unavailable
        DataHolder.isSeriesLoaded = "series" !in unavailable
        DataHolder.isDataLoaded = true
        TabShowcasePreparer.publish(prepared)
        if (unavailable.isEmpty() && !snapshot.fromCache) persistPreparedSession(UnitVApp.instance, prepared)
    }

    /** Sequential per-category fallback for an empty bulk series list; the first category listing a series wins. */
    suspend fun aggregateSeriesForRefresh(
        api: XtreamApiService,
        user: String,
        pass: String,
        categories: List<Category>
    ): List<SeriesStream> = suspendCancellableCoroutine { continuation ->
        val merged = mutableListOf<SeriesStream>()
        aggregateSeriesPerCategorySafeStep(
            categories, merged, this, "", user, pass, main,
            { if (continuation.isActive) continuation.resume(merged.toList()) },
            api, mutableSetOf(), 0
        )
    }

    // ---------------------------------------------------------------------------------------
    // Session cache (disk)

    /** Blocking. Publishes the cached catalog for this account and returns true when there is one. */
    fun restoreFromSessionCache(context: Context, dns: String, user: String, pass: String): Boolean {
        val ticket = AccountSession.capture(context, dns, user, pass)
        val prepared = PreparedCatalogCache.read(context, AccountSession.key(dns, user), ticket) ?: return false
        publishCatalogRefreshSnapshot(prepared.source.copy(prepared = prepared, fromCache = true))
        return true
    }

    suspend fun restoreFromSessionCacheOnIo(context: Context, dns: String, user: String, pass: String): Boolean =
        withContext(Dispatchers.IO) { restoreFromSessionCache(context, dns, user, pass) }

    /** Checks that a current-format cache file exists for this account, without reading it. */
    suspend fun hasStructurallyValidSessionCacheOnIo(context: Context, dns: String, user: String, pass: String): Boolean =
        withContext(Dispatchers.IO) { PreparedCatalogCache.has(context, AccountSession.key(dns, user)) }

    /** Only complete catalogs are cached; a failed write leaves the catalog in memory only. */
    fun persistPreparedSession(context: Context, prepared: TabShowcasePreparer.Prepared) {
        if (prepared.source.unavailableSections.isNotEmpty()) return
        try {
            PreparedCatalogCache.write(context, prepared.source.ticket.identity, prepared)
        } catch (e: Exception) {
            StartupPerf.failure("session_cache_write", e)
        }
    }

    fun clearLocalSessionCache(context: Context) {
        PreparedCatalogCache.clear(context)
        CatalogCacheIndex.clear(context)
        context.getSharedPreferences("app_cache_unitv", Context.MODE_PRIVATE).edit().clear().commit()
        BootSessionGuard.clearSyncTimes(context)
        TabShowcasePreparer.clear(context)
    }

    // ---------------------------------------------------------------------------------------
    // Per-screen loads

    /** The callback may run on any thread. Category "0" lists every movie. */
    fun loadVodStreams(dns: String, user: String, pass: String, categoryId: String, callback: (List<VodStream>) -> Unit) {
        getXtreamApi(dns).getVodStreams(user, pass, "get_vod_streams", categoryId.takeIf { it != "0" })
            .enqueue(VodStreamsCallback(callback))
    }

    /** The fallbacks (cached global list, then a global fetch) are in SeriesLoadCallback. */
    fun loadSeries(dns: String, user: String, pass: String, categoryId: String, callback: (List<SeriesStream>) -> Unit) {
        getXtreamApi(dns).getSeries(user, pass, "get_series", categoryId.takeIf { it != "0" })
            .enqueue(SeriesLoadCallback(categoryId, callback, this, dns, user, pass))
    }

    /**
     * Makes sure DataHolder holds the series list (bulk, or per category when the bulk list is
     * empty). onDone runs on the main thread.
     */
    fun ensureSeriesShowcaseLoaded(dns: String, user: String, pass: String, onDone: () -> Unit) {
        if (DataHolder.isSeriesLoaded) {
            onDone()
            return
        }
        val generation = AccountSession.currentGeneration()
        scope.launch {
            val series = try {
                val api = getXtreamApi(dns)
                val bulk = api.getSeriesSuspend(user, pass).body().orEmpty()
                    .filter { it.seriesId > 0 && !it.name.isNullOrBlank() }
                bulk.ifEmpty { aggregateSeriesForRefresh(api, user, pass, DataHolder.seriesCategories) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                emptyList()
            }
            main.post {
                if (generation == AccountSession.currentGeneration() && series.isNotEmpty()) {
                    DataHolder.allSeries = series
                    DataHolder.isSeriesLoaded = true
                }
                onDone()
            }
        }
    }

    fun withFallbackCategoryId(series: SeriesStream, categoryId: String): SeriesStream =
        if (series.categoryId.isNullOrBlank()) series.copy(categoryId = categoryId) else series

    fun normalizedCategoryId(series: SeriesStream): String = series.categoryId?.trim().orEmpty()

    /** "0" keeps everything; other ids are compared trimmed. */
    fun filterSeriesByCategory(source: List<SeriesStream>, categoryId: String): List<SeriesStream> =
        if (categoryId == "0") source else source.filter { normalizedCategoryId(it) == categoryId.trim() }

    // ---------------------------------------------------------------------------------------
    // Panel

    internal fun apkSignature(): String = ApkSignatureGuard.getInstalledApkSignatureSha256(UnitVApp.instance)

    /** Without a secret nothing can be signed, and the request goes out with an empty sig. */
    private fun requestSignature(action: String, fields: Map<String, String>): String = runCatching {
        ExpirySyncPolicy.sign(
            "panel_request:v1\n" + ExpirySyncPolicy.pack(listOf(action) + fields.map { "${it.key}=${it.value}" }),
            PANEL_APP_SECRET
        )
    }.getOrDefault("")

    /** False for a missing signature, and whenever the payload cannot be signed (no secret). */
    private fun panelSignatureValid(payload: String, serverSig: String?): Boolean = serverSig != null && runCatching {
        DeviceCandidatePolicy.equal(serverSig, ExpirySyncPolicy.sign(payload, PANEL_APP_SECRET))
    }.getOrDefault(false)

    internal fun requestFields(timestamp: Long, nonce: String, mac: String): LinkedHashMap<String, String> = linkedMapOf(
        "app_id" to PANEL_APP_ID,
        "apk_sig" to apkSignature(),
        "ts" to timestamp.toString(),
        "nonce" to nonce,
        "mac" to mac
    )

    /** Signs a GET request (check_mac, get_config, register_device_login) made now. */
    fun panelAuth(action: String, mac: String, epoch: String = ""): PanelAuth {
        val timestamp = System.currentTimeMillis() / 1000L
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val fields = requestFields(timestamp, nonce, mac)
        fields["authorization_epoch"] = epoch
        return PanelAuth(requestSignature(action, fields), epoch, timestamp, nonce)
    }

    fun isValidPanelResponse(action: String, mac: String, auth: PanelAuth, serverSig: String?): Boolean =
        panelSignatureValid(
            "panel_response:v1\n" + ExpirySyncPolicy.pack(listOf(action, DeviceCandidatePolicy.mac(mac), auth.signature, auth.epoch)),
            serverSig
        )

    fun acceptPanelAccount(mac: String, response: MacResponse, requestSignature: String): MacResponse? =
        DeviceCandidateSession.accept(UnitVApp.instance, mac, response, requestSignature, PANEL_APP_SECRET)

    /** The route the panel signed for this device becomes the DNS list. */
    fun rememberSignedRoute(response: MacResponse) {
        val dns = response.dns?.takeIf { it.isNotBlank() } ?: return
        dnsManager.setDnsList(listOf(dns))
    }

    /** Sends a stored cancellation ack in the background; only one runs at a time. */
    fun scheduleCancellationAck() {
        if (!cancellationAckRunning.compareAndSet(false, true)) return
        scope.launch {
            scheduleCancellationAck(UnitVApp.instance.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE))
        }
    }

    /** A 429 becomes PanelConfigRateLimitException; a refused or unsigned reply gives null. */
    fun getPanelConfig(onResult: (ConfigResponse?) -> Unit, onError: (Throwable) -> Unit) {
        val auth = panelAuth("get_config", "")
        val call = networkManager.getPanelApi(PANEL_URL).getConfig(
            appId = PANEL_APP_ID,
            apkSignature = apkSignature(),
            timestamp = auth.timestamp,
            nonce = auth.nonce,
            signature = auth.signature
        )
        call.enqueue(object : Callback<ConfigResponse> {
            override fun onResponse(call: Call<ConfigResponse>, response: Response<ConfigResponse>) {
                if (response.code() == 429) {
                    onError(PanelConfigRateLimitException())
                    return
                }
                val body = response.body()
                onResult(body?.takeIf { response.isSuccessful && isValidPanelResponse("get_config", "", auth, it.serverSig) })
            }

            override fun onFailure(call: Call<ConfigResponse>, t: Throwable) = onError(t)
        })
    }

    /**
     * Runs one playlists operation (action "save", ...) for this device. The reply's data must be
     * signed for this request and report ok; otherwise PlaylistAccessException.
     */
    suspend fun playlists(mac: String, action: String, item: SavedPlaylist?): PlaylistReply {
        val auth = panelAuth("playlists", mac)
        val fields = requestFields(auth.timestamp, auth.nonce, mac)
        fields["operation"] = action
        fields["playlist"] = item?.let { Gson().toJson(it) }.orEmpty()
        val sig = requestSignature("playlists", fields)
        fields["sig"] = sig
        val response = networkManager.getPanelApi(PANEL_URL).playlists(fields)
        val envelope = response.body()
        val data = envelope?.data
        if (!response.isSuccessful || data == null) throw PlaylistAccessException("http_${response.code()}")
        if (!panelSignatureValid("playlists:v1\n" + ExpirySyncPolicy.pack(listOf(sig, data)), envelope.signature)) {
            throw PlaylistAccessException("invalid_signature")
        }
        val reply = runCatching { Gson().fromJson(data, PlaylistReply::class.java) }.getOrNull()
            ?: throw PlaylistAccessException("invalid_response")
        if (!reply.ok) throw PlaylistAccessException(reply.code)
        return reply
    }

    /** Reports the provider's expiry; null when the call fails or the reply is not signed for it. */
    suspend fun syncXtreamExpiry(
        identity: ExpirySyncIdentity,
        panelExpiry: String,
        fillProfileGap: Boolean
    ): ExpirySyncResponse? = try {
        val auth = panelAuth("sync_xtream_expiry", identity.mac)
        val fields = requestFields(auth.timestamp, auth.nonce, identity.mac)
        fields["identity"] = ManualRegistration.identity(identity.dns, identity.user, identity.pass)
        fields["expiry_date"] = panelExpiry
        fields["fill_profile_gap"] = if (fillProfileGap) "1" else "0"
        val sig = requestSignature("sync_xtream_expiry", fields)
        fields["sig"] = sig
        val response = networkManager.getPanelApi(PANEL_URL).syncXtreamExpiry(fields, ExpiryOnlyRequest())
        response.body()?.takeIf {
            response.isSuccessful && panelSignatureValid(
                "sync_xtream_expiry:v1\n" + ExpirySyncPolicy.pack(
                    listOf(sig, if (it.accepted) "1" else "0", if (it.identityMatch) "1" else "0", it.expiryDate.orEmpty())
                ),
                it.serverSig
            )
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        null
    }
}

/**
 * True only for a parsable expiry before now. null, blank, "0" and unparsable values are not in
 * the past. Values above 9_999_999_999 are milliseconds.
 */
internal fun isPanelExpiryInPast(expDate: String?): Boolean {
    val value = expDate?.trim()?.toLongOrNull() ?: return false
    if (value == 0L) return false
    val millis = if (value > 9_999_999_999L) value else value * 1000L
    return millis < System.currentTimeMillis()
}

/** Expired by flag, by status or by a past expiry date. */
internal fun MacResponse.isExpiredAccess(): Boolean =
    expired == true || status.equals("expired", ignoreCase = true) || isPanelExpiryInPast(expiryDate)

/**
 * Runs one catalog section of a section-tolerant load and counts it towards progress. A failure
 * marks the section in failed, except authentication, expiry, account changes and cancellation,
 * which end the whole load.
 */
internal suspend fun loadSection(
    failed: MutableSet<String>,
    ticket: AccountSession.Ticket,
    progressLock: Any,
    completed: Ref.IntRef,
    onProgress: (Int, Int) -> Unit,
    missing: Set<String>,
    key: String,
    block: suspend () -> Unit
) {
    try {
        block()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        if (e is AccountLoadException && e.failure in setOf(AccountFailure.AUTHENTICATION, AccountFailure.EXPIRED)) throw e
        if (!AccountSession.current(ticket)) throw AccountChangedException()
        StartupPerf.failure("catalog_section.$key", e)
        synchronized(progressLock) { failed.add(key) }
    }
    val done = synchronized(progressLock) { ++completed.element }
    onProgress(done, missing.size)
}
