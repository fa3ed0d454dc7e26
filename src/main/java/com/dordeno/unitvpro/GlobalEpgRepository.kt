/*
 * Keeps a per-account EPG cache in SQLite and refreshes it in the background, serving per-channel
 * results through QuickChannelEpg. A refresh first tries one full XMLTV download, streamed into a
 * new generation of rows. If that fails, it fetches each channel's table EPG in turn, on top of a
 * copy of the active generation. A generation becomes visible only when epg_sync_meta points to
 * it. Older generations are then deleted, memory entries for the namespace are dropped, and weakly
 * held observers are told on the main thread. syncInFlight allows one sync per namespace, and
 * failures are counted in memory and SharedPreferences for backoff.
 */
package com.dordeno.unitvpro

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.JsonParseException
import java.io.EOFException
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object GlobalEpgRepository {

    private const val TAG = "GlobalEpgRepository"
    private const val MEMORY_MAX = 220
    private const val DB_NAME = "unitv_epg_cache.db"
    private const val DB_VERSION = 2
    private const val OLD_PREFS_NAME = "epg_cache_unitv"
    private const val CACHE_FORMAT_VERSION = 3
    /**
     * Reads and XMLTV parsing keep only programmes that overlap [now - 2 h, now + 48 h]. For
     * example, with now = N seconds, a programme ending at N - 7201 or starting at N + 172801 is
     * left out.
     */
    private const val PAST_WINDOW_SECONDS = 2L * 60L * 60L
    private const val FUTURE_WINDOW_SECONDS = 48L * 60L * 60L
    /**
     * Sets how far past now a snapshot must reach. stateForListings marks a channel stale when its
     * latest stop is below this margin, and hasRevalidatableCoverage allows a conditional request
     * only at or above it.
     */
    private const val FUTURE_RENEW_WINDOW_SECONDS = 2L * 60L * 60L
    /**
     * Returned by activeCheckIntervalMs and passed to EpgProgramSelection.nextLocalRefreshDelayMs.
     */
    private const val ACTIVE_EPG_CHECK_MS = 15L * 60L * 1000L
    /**
     * Pause between per-channel fallback requests. Channels that leave the loop body through an
     * early continue skip it, so only channels that reach the bottom of the loop add 350 ms each.
     */
    private const val FALLBACK_SPACING_MS = 350L
    /**
     * Bounds how many rows each delete statement in cleanupOldGenerations removes in one round.
     */
    private const val CLEANUP_BATCH_SIZE = 1200
    /**
     * Rows, counting programmes plus state upserts, that a GenerationWriter collects before
     * committing. In XMLTV parsing each stored programme adds two rows, so a commit follows
     * roughly every 200 programmes.
     */
    private const val XMLTV_BATCH_SIZE = 400

    /**
     * Used to run observer callbacks and result deliveries on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val dbExecutor = Executors.newSingleThreadExecutor()
    /**
     * Runs every sync job one at a time, so syncs for different namespaces queue behind each other
     * rather than overlapping.
     */
    private val syncExecutor = Executors.newSingleThreadExecutor()
    /**
     * LRU map in access order, set by the third constructor argument being true. Each read moves
     * an entry to the tail, and removeEldestEntry drops the head once size exceeds 220. Callers
     * synchronize on the map itself, and a publish removes every key with the namespace_ prefix.
     */
    private val memoryCache = object : LinkedHashMap<String, CachedPrograms>(MEMORY_MAX, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedPrograms>?): Boolean {
            return size > MEMORY_MAX
        }
    }
    /**
     * Callbacks grouped by key, guarded by the map's own lock. clearPersistentCache empties it.
     */
    private val pending = mutableMapOf<String, MutableList<PendingCallback>>()
    /**
     * Namespaces with a sync scheduled or running. Entries are added and removed only while
     * holding this set's lock.
     */
    private val syncInFlight = mutableSetOf<String>()
    /**
     * In-memory copy of each namespace's backoff state, loaded lazily from the epg_sync_backoff
     * preferences and written back on every change.
     */
    private val syncFailures = mutableMapOf<String, SyncFailureState>()
    /**
     * Observers are held weakly, so registering does not keep one alive. Cleared references are
     * pruned on register, remove and notify.
     */
    private val observers = mutableListOf<WeakReference<EpgSyncObserver>>()
    /**
     * Cancellation counter for the per-channel fallback, read and bumped under the object's lock.
     * A running fallback stops as soon as the counter no longer matches the value it captured at
     * start.
     */
    private var fallbackGeneration = 0

    /**
     * Removes cleared references and any earlier registration of the same instance before adding,
     * so an observer is stored once however often it registers. The caller must keep its own
     * strong reference, because the list holds only a weak one.
     */
    fun observeSync(observer: EpgSyncObserver): EpgObserverHandle {
        synchronized(observers) {
            observers.removeAll { it.get() == null || it.get() === observer }
            observers += WeakReference(observer)
        }
        return EpgObserverHandle(observer)
    }

    /**
     * Exposes the same hashed key used for cache rows and generation events, so callers can tell
     * which account a published event belongs to.
     */
    fun namespaceKey(dns: String, user: String, pass: String): String = namespace(dns, user, pass)

    internal fun removeObserver(observer: EpgSyncObserver) {
        synchronized(observers) { observers.removeAll { it.get() == null || it.get() === observer } }
    }

    /**
     * Builds the namespace and trimmed EPG id once, then hands QuickChannelEpg three things: a
     * reader for this channel in the SQLite cache, which returns null when the id is blank; a
     * trigger for a background sync carrying only this channel; and a wrapper that turns listings
     * into an EpgResult through buildResult. The dedicated-URL flag is true only when customEpgUrl
     * returns a valid URL for the account.
     */
    fun request(
        dns: String,
        user: String,
        pass: String,
        channel: LiveStream,
        consumer: String,
        callback: (EpgResult) -> Unit
    ): EpgRequestHandle {
        val ns = namespace(dns, user, pass)
        val epgId = channel.epgChannelId?.trim().orEmpty()
        return QuickChannelEpg.request(
            namespace = ns,
            dns = dns,
            user = user,
            pass = pass,
            channel = channel,
            readCachedXml = {
                if (epgId.isBlank()) null
                else readXmlCachedChannel(dns, user, pass, channel)
            },
            onBackgroundNeeded = { maybeStartSync(dns, user, pass, listOf(channel), "quick_background") },
            deliver = { listings, source, status, generation ->
                callback(buildResult(channel.streamId, epgId, listings, source, status, generation))
            },
            dedicatedUrlConfigured = customEpgUrl(dns, user, pass) != null
        )
    }

    /**
     * Reads the active generation's rows for one EPG id and wraps them as a DISK result with a
     * status from statusForDbResult. The generation reported is the one stored on the rows. It is
     * the active generation when no rows match, and 0 when no snapshot is active.
     */
    internal fun readXmlCachedChannel(
        dns: String,
        user: String,
        pass: String,
        channel: LiveStream
    ): EpgResult {
        val ns = namespace(dns, user, pass)
        val epgId = channel.epgChannelId?.trim().orEmpty()
        val cached = db().queryPrograms(ns, epgId)
        return buildResult(
            channel.streamId,
            epgId,
            cached.listings,
            EpgSource.DISK,
            statusForDbResult(ns, epgId, cached.listings),
            cached.generation
        )
    }

    /**
     * Looks up the stream in DataHolder.liveStreams. When the stream is absent, a placeholder with
     * no EPG id stands in, so readCachedXml yields null for it and the per-channel fallback has no
     * id to fetch.
     */
    fun request(
        dns: String,
        user: String,
        pass: String,
        streamId: Int,
        consumer: String,
        callback: (EpgResult) -> Unit
    ): EpgRequestHandle {
        val channel = DataHolder.liveStreams.firstOrNull { it.streamId == streamId }
            ?: LiveStream(
                name = "",
                streamId = streamId,
                streamIcon = null,
                categoryId = null,
                epgChannelId = null
            )
        return request(dns, user, pass, channel, consumer, callback)
    }

    /**
     * Merges the lists in priority order (current, visible, favorites, category, all) into one map
     * keyed by trimmed EPG id. The first channel seen for an id wins, and channels without an id
     * are dropped. Only the per-channel fallback uses this list, fetching in this order; the XMLTV
     * path reads its wanted ids from DataHolder instead.
     */
    fun prefetch(
        dns: String,
        user: String,
        pass: String,
        currentChannel: LiveStream?,
        visibleChannels: List<LiveStream>,
        favoriteChannels: List<LiveStream>,
        categoryChannels: List<LiveStream>,
        allChannels: List<LiveStream>
    ) {
        val ordered = linkedMapOf<String, LiveStream>()
        fun add(channel: LiveStream?) {
            val epgId = channel?.epgChannelId?.trim().orEmpty()
            // The non-null assertion holds because a non-blank id can only come from a non-null
            // channel.
            if (epgId.isNotBlank()) ordered.putIfAbsent(epgId, channel!!)
        }
        listOfNotNull(currentChannel).forEach(::add)
        visibleChannels.forEach(::add)
        favoriteChannels.forEach(::add)
        categoryChannels.forEach(::add)
        allChannels.forEach(::add)
        // Counted only for the log line below.
        val withoutEpgId = allChannels.count { it.epgChannelId.isNullOrBlank() }
        Log.d(TAG, "EPG prefetch geral agendado live=${allChannels.size}${ordered.size}$withoutEpgId")
        maybeStartSync(dns, user, pass, ordered.values.toList(), "prefetch")
    }

    fun prefetch(
        dns: String,
        user: String,
        pass: String,
        currentStreamId: Int?,
        visibleStreamIds: List<Int>,
        favoriteStreamIds: List<Int>,
        categoryStreamIds: List<Int>,
        allStreamIds: List<Int>
    ) {
        // Resolves ids against DataHolder.liveStreams. Ids with no matching stream are dropped, as
        // is a null or unknown current id.
        fun bySid(id: Int?) = id?.let { sid -> DataHolder.liveStreams.firstOrNull { it.streamId == sid } }
        fun channels(ids: List<Int>) = ids.mapNotNull { sid -> DataHolder.liveStreams.firstOrNull { it.streamId == sid } }
        prefetch(
            dns, user, pass,
            bySid(currentStreamId),
            channels(visibleStreamIds),
            channels(favoriteStreamIds),
            channels(categoryStreamIds),
            channels(allStreamIds)
        )
    }

    /**
     * Bumping the counter makes a running fallback commit its open batch, delete its unpublished
     * generation and return at its next per-channel check. maybeStartSync then records no failure,
     * because the counter differs from the value it captured.
     */
    fun cancelPrefetch() {
        synchronized(this) { fallbackGeneration += 1 }
    }

    /**
     * Applies the same policy check as a prefetch. The channel list matters only if the
     * per-channel fallback runs.
     */
    fun recheck(dns: String, user: String, pass: String, channels: List<LiveStream>, reason: String) {
        maybeStartSync(dns, user, pass, channels, reason)
    }

    /**
     * Cancels and empties in-memory state first, then closes the helper and deletes the database
     * file and the legacy preferences. A failure in the file step is logged rather than thrown.
     */
    fun clearPersistentCache(context: Context) {
        QuickChannelEpg.clear()
        cancelPrefetch()
        synchronized(memoryCache) { memoryCache.clear() }
        synchronized(pending) { pending.clear() }
        runCatching {
            // The database is closed before deleteDatabase. The singleton helper object itself is
            // kept and reused by later db() calls.
            db().close()
            context.deleteDatabase(DB_NAME)
            context.getSharedPreferences(OLD_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
            Log.d(TAG, "EPG cache SQLite/legado limpo")
        }.onFailure { Log.w(TAG, "EPG cache limpeza falhou erro=${it.javaClass.simpleName}") }
    }

    /**
     * Checks and claims the namespace under syncInFlight's lock, so two callers cannot both start
     * a sync for it. The policy decision, read from SQLite together with the stored backoff state,
     * is made under that same lock. The job then tries the full XMLTV download, and only if that
     * fails runs the per-channel fallback for the given channels.
     */
    private fun maybeStartSync(dns: String, user: String, pass: String, channels: List<LiveStream>, reason: String) {
        val ns = namespace(dns, user, pass)
        synchronized(syncInFlight) {
            // An in-flight sync is left alone; this caller's channel list is not merged into it.
            if (ns in syncInFlight) {
                Log.d(TAG, "EPG sync preservada em andamento reason=$reason")
                return
            }
            val decision = db().syncDecision(ns, syncFailureState(ns), System.currentTimeMillis())
            Log.d(
                TAG,
                "EPG sync politica reason=$reason should=${decision.shouldSync} motivo=${decision.reason} " +
                    "faixa=${decision.policyBand} idadeMs=${decision.ageMs} " +
                    "coberturaGlobal=${decision.globalCoverageEnd ?: ""} " +
                    "coberturaEfetiva=${decision.effectiveCoverageEnd ?: ""} " +
                    "canais=${decision.channelsConsidered} falhas=${decision.failureCount} " +
                    "backoffMs=${decision.backoffRemainingMs}"
            )
            if (!decision.shouldSync) {
                Log.d(TAG, "EPG sync dispensada reason=$reason motivo=${decision.reason} faixa=${decision.policyBand}")
                return
            }
            // Claimed before scheduling, and every exit path below removes the claim again.
            syncInFlight += ns
        }
        try {
            // Network, parsing and database writes run on the single sync thread, never on the
            // caller's thread.
            syncExecutor.execute {
                try {
                    val startedAt = System.currentTimeMillis()
                    val outcome = tryFullXmltvSync(dns, user, pass, ns)
                    // Backoff bookkeeping: a complete fallback clears the failures. An incomplete
                    // one counts as a failure only if cancelPrefetch was not called meanwhile, so
                    // a user cancel does not lengthen the backoff.
                    if (!outcome.success) {
                        Log.d(TAG, "EPG XMLTV indisponivel reason=$reason status=${outcome.httpCode} xml=${looksXml(outcome.contentType)} bytes=${outcome.bytes}")
                        // Captured before the fallback starts, so a cancel during the fallback
                        // shows up as a changed value afterwards.
                        val generation = synchronized(this) { fallbackGeneration }
                        val complete = fallbackPerEpgId(dns, user, pass, ns, channels)
                        if (complete) clearSyncFailure(ns)
                        else if (generation == synchronized(this) { fallbackGeneration }) recordSyncFailure(ns)
                        else Log.d(TAG, "EPG fallback cancelado sem penalidade de rede reason=$reason")
                    } else {
                        // An accepted 304 revalidation also lands here as success.
                        clearSyncFailure(ns)
                    }
                    Log.d(TAG, "EPG sync resultado reason=$reason success=${outcome.success} totalMs=${System.currentTimeMillis() - startedAt}")
                } catch (error: Exception) {
                    // Any exception from either path counts as a failure. The active snapshot
                    // stays in place, because both sync functions delete their unpublished
                    // generation before rethrowing.
                    recordSyncFailure(ns)
                    Log.w(TAG, "EPG sync falhou erro=${error.javaClass.simpleName} cache_preservado=true")
                } finally {
                    synchronized(syncInFlight) { syncInFlight -= ns }
                }
            }
        } catch (error: Exception) {
            // Reached if execute itself throws, for example when the executor rejects the task.
            // The claim is released and the attempt is counted as a failure.
            synchronized(syncInFlight) { syncInFlight -= ns }
            recordSyncFailure(ns)
            Log.w(TAG, "EPG sync nao_agendada erro=${error.javaClass.simpleName}")
        }
    }

    /**
     * Downloads the whole XMLTV guide and streams it into a new generation. The source is the
     * dedicated EPG URL when one is configured, otherwise xmltv.php on the account host. The
     * generation is published only if at least one programme was stored and the text-quality check
     * passes; otherwise its rows are deleted and the active snapshot stays as it was. Returns
     * success for a publish or an accepted 304.
     */
    private fun tryFullXmltvSync(
        dns: String,
        user: String,
        pass: String,
        namespace: String
    ): SyncOutcome {
        // An unparseable host sends no request at all and returns a failed outcome, so the caller
        // moves on to per-channel fetching.
        val base = dns.trimEnd('/').toHttpUrlOrNull() ?: return SyncOutcome(false)
        val customUrl = customEpgUrl(dns, user, pass)?.toHttpUrlOrNull()
        val url = customUrl ?: base.newBuilder()
            .addPathSegment("xmltv.php")
            .addQueryParameter("username", user)
            .addQueryParameter("password", pass)
            .build()
        val previousMeta = db().syncMeta(namespace)
        // Conditional headers are sent only when the stored snapshot needs no format refresh and
        // its effective coverage still reaches 2 h ahead. In every other case the full body is
        // requested, so a 304 can only ever confirm a snapshot that is still usable.
        val canRevalidate = !previousMeta.needsRefresh && db().hasRevalidatableCoverage(namespace, previousMeta.activeGeneration, System.currentTimeMillis())
        val request = Request.Builder().url(url).header("Accept", "application/xml,text/xml,*/*")
            .apply {
                if (canRevalidate) {
                    previousMeta.etag?.takeIf { it.isNotBlank() }?.let { header("If-None-Match", it) }
                    previousMeta.lastModified?.takeIf { it.isNotBlank() }?.let { header("If-Modified-Since", it) }
                }
            }
            .build()
        val startedAt = System.currentTimeMillis()
        UnitVApp.instance.networkManager.epgOkHttpClient.newCall(request).execute().use { response ->
            val contentType = response.header("Content-Type").orEmpty().take(80)
            val contentLength = response.body?.contentLength() ?: -1L
            // A 304 is accepted only if conditional headers were sent. It rewrites the meta row
            // with the same coverage, validators and generation, which refreshes synced_at_ms for
            // the sync policy.
            if (response.code == 304 && canRevalidate) {
                db().markSync(namespace, EpgSyncSource.GENERAL_XMLTV, System.currentTimeMillis(), previousMeta.coverageStart, previousMeta.coverageEnd, previousMeta.etag, previousMeta.lastModified, previousMeta.activeGeneration)
                Log.d(TAG, "EPG XMLTV 304 sem alteracao cacheFormat=$CACHE_FORMAT_VERSION fonte=${EpgSyncSource.GENERAL_XMLTV} bytes=$contentLength downloadMs=${System.currentTimeMillis() - startedAt}")
                return SyncOutcome(true, response.code, contentType, contentLength)
            }
            // Blank, text/plain and any type containing xml pass looksXml. An application/json
            // error page, for example, is rejected before parsing.
            if (!response.isSuccessful || response.body == null || !looksXml(contentType)) {
                return SyncOutcome(false, response.code, contentType, contentLength)
            }
            // Only EPG ids of loaded streams are stored. If no streams are loaded, the set is
            // empty and parseXmltv keeps every channel.
            val wantedChannels = DataHolder.liveStreams.mapNotNull { it.epgChannelId?.trim()?.takeIf { id -> id.isNotBlank() } }.toHashSet()
            val stats = XmltvStats()
            // Generation ids are millisecond timestamps but must always increase. If the active
            // one is ahead of the clock, for example active = now + 5000, the new one is active +
            // 1.
            val generation = maxOf(System.currentTimeMillis(), previousMeta.activeGeneration + 1)
            val downloadMs = System.currentTimeMillis() - startedAt
            val parseStartedAt = System.currentTimeMillis()
            // Parse or persist exceptions become a failed outcome with the partial generation
            // removed. Throwables that are not exceptions also remove it, but they propagate.
            val persisted = try {
                response.body!!.byteStream().use { parseXmltv(it, contentType, namespace, generation, wantedChannels, stats) }
                // Storing zero programmes, for example when every programme falls outside the
                // window or belongs to unknown channels, counts as failure, so the empty
                // generation is not published.
                if (stats.programsPersisted <= 0) false
                else if (!stats.textQuality.isPublishable()) {
                    db().discardGeneration(namespace, generation)
                    Log.w(TAG, "EPG XMLTV rejeitado validacao_texto fonte=GENERAL_XMLTV cacheFormat=$CACHE_FORMAT_VERSION geracao=$generation ${stats.textQuality.summaryForLog()} charset=${stats.encoding.effectiveEncoding}")
                    false
                } else true
            } catch (error: Exception) {
                db().discardGeneration(namespace, generation)
                Log.w(TAG, "EPG XMLTV falhou durante parse/persist fonte=GENERAL_XMLTV cacheFormat=$CACHE_FORMAT_VERSION erro=${error.javaClass.simpleName} programas=${stats.programsSeen} persistidos=${stats.programsPersisted} ${stats.textQuality.summaryForLog()}")
                false
            } catch (error: Throwable) {
                db().discardGeneration(namespace, generation)
                throw error
            }
            val parseMs = System.currentTimeMillis() - parseStartedAt
            if (!persisted) {
                db().discardGeneration(namespace, generation)
                return SyncOutcome(false, response.code, contentType, contentLength)
            }
            val publishStartedAt = System.currentTimeMillis()
            try {
                // Publishing is a single meta-row switch. Until it commits, every read still
                // selects the previous generation.
                db().publishGeneration(namespace, EpgSyncSource.GENERAL_XMLTV, generation, stats.coverageStart, stats.coverageEnd, response.header("ETag"), response.header("Last-Modified"))
            } catch (error: Throwable) {
                db().discardGeneration(namespace, generation)
                throw error
            }
            val publishMs = System.currentTimeMillis() - publishStartedAt
            // Drops this namespace's memory entries. Keys are the namespace, an underscore and a
            // hash, so other accounts' entries stay.
            synchronized(memoryCache) { memoryCache.keys.filter { it.startsWith("${namespace}_") }.forEach(memoryCache::remove) }
            notifyGenerationPublished(namespace, generation, stats.availableEpgIds)
            val cleanupStartedAt = System.currentTimeMillis()
            // Old generations are removed only after the switch, so rows of the newly active
            // generation are never touched by the cleanup.
            val removed = db().cleanupOldGenerations(namespace, generation)
            val cleanupMs = System.currentTimeMillis() - cleanupStartedAt
            // The legacy preference store is emptied after every successful publish.
            clearLegacySharedPreferences()
            val totalMs = System.currentTimeMillis() - startedAt
            Log.d(
                TAG,
                "EPG XMLTV confirmado fonte=GENERAL_XMLTV cacheFormat=$CACHE_FORMAT_VERSION validacao=aprovada geracaoAnterior=${previousMeta.activeGeneration} geracaoNova=$generation " +
                    "canaisXml=${stats.channelsSeen} programas=${stats.programsSeen} persistidos=${stats.programsPersisted} " +
                    "lotes=${stats.batches}${stats.maxTransactionMs} bytes=$contentLength encodingHttp=${stats.encoding.httpEncoding.orEmpty()} encodingXml=${stats.encoding.xmlEncoding.orEmpty()} encodingEscolhido=${stats.encoding.effectiveEncoding} utf8Valido=${stats.encoding.utf8PrefixValid}${stats.encoding.bomPresent} ${stats.textQuality.summaryForLog()} " +
                    "downloadMs=$downloadMs persistMs=$parseMs " +
                    "publishMs=$publishMs cleanupMs=$cleanupMs removidos=$removed totalMs=$totalMs coverage=${stats.coverageStart}-${stats.coverageEnd}"
            )
            return SyncOutcome(true, response.code, contentType, contentLength)
        }
    }

    /**
     * Fetches each unique EPG id's table EPG over the Xtream API into a new generation seeded with
     * a copy of the active one, so channels that fail keep their previous rows. It publishes only
     * when the loop covered every id without cancel or interrupt and rewrote at least one id. It
     * returns true only for a publish with no partial channel. Any throwable before publishing
     * deletes the new generation and propagates.
     */
    private fun fallbackPerEpgId(
        dns: String,
        user: String,
        pass: String,
        namespace: String,
        channels: List<LiveStream>
    ): Boolean {
        val generationSnapshot = synchronized(this) { fallbackGeneration }
        val uniqueEpgChannels = linkedMapOf<String, LiveStream>()
        channels.forEach { channel ->
            val epgId = channel.epgChannelId?.trim().orEmpty()
            if (epgId.isNotBlank()) uniqueEpgChannels.putIfAbsent(epgId, channel)
        }
        // With no usable ids there is nothing to fetch. This is reported as incomplete, so the
        // caller records a failure unless a cancel happened.
        if (uniqueEpgChannels.isEmpty()) return false
        var attempted = 0
        var partial = false
        var interrupted = false
        var published = false
        val synchronizedIds = linkedSetOf<String>()
        val previousMeta = db().syncMeta(namespace)
        // Same increasing-generation rule as the XMLTV path.
        val generation = maxOf(System.currentTimeMillis(), previousMeta.activeGeneration + 1)
        try {
            // Captured before copying, because the refresh flag and the active ids describe the
            // snapshot being replaced.
            val wasRefreshBoundary = previousMeta.needsRefresh
            val previousActiveIds = db().activeChannelIds(namespace)
            // Without an active generation nothing is copied, and the new snapshot holds only what
            // this loop fetches.
            db().copyActiveGeneration(namespace, generation)
            // preserveExisting keeps the copied rows. Each channel is cleared individually by
            // replaceChannel just before its new rows go in.
            val writer = db().generationWriter(namespace, generation, preserveExisting = true)
            val accumulator = XmltvStats()
            try {
                for ((epgId, channel) in uniqueEpgChannels) {
                    // Checked before each request. On a cancel the open batch is committed, then
                    // the whole generation is deleted.
                    if (synchronized(this) { fallbackGeneration } != generationSnapshot) {
                        writer.close(accumulator)
                        db().discardGeneration(namespace, generation)
                        Log.d(TAG, "EPG fallback cancelado concluidos=$attempted")
                        return false
                    }
                    val startedAt = System.currentTimeMillis()
                    // Depois que o canal começa a ser regravado, qualquer erro aborta o fallback inteiro.
                    var writerTouched = false
                    try {
                        val response = UnitVApp.instance.networkManager.getXtreamApi(dns)
                            .getTableEpg(user, pass, channel.streamId)
                            .execute()
                        try {
                            // Each early continue increments attempted itself, because continue
                            // skips both the increment and the spacing sleep at the bottom of the
                            // loop. errorBody is still closed by the finally.
                            if (!response.isSuccessful || response.body() == null) {
                                partial = true
                                EpgTimingDiagnostics.event(channel.streamId, "network", "http_or_missing_body", response.code())
                                attempted++
                                continue
                            }
                            val rawListings = response.body()?.epgListings
                            if (rawListings == null) {
                                partial = true
                                EpgTimingDiagnostics.event(channel.streamId, "network", "parser_missing_list")
                                attempted++
                                continue
                            }
                            // An empty list is still accepted. When normalisation also yields
                            // nothing, the channel is stored as EPG_EMPTY_CONFIRMED below.
                            if (rawListings.isEmpty()) {
                                EpgTimingDiagnostics.event(channel.streamId, "network", "server_empty_list", count = 0)
                            }
                            val normalized = normalize(rawListings)
                            EpgTimingDiagnostics.programs(dns, channel.streamId, rawListings, normalized, "network")
                            // Listings that exist but have no entry with both an effective start
                            // and stop count as a failed channel rather than an empty one, so the
                            // copied old rows stay.
                            if (rawListings.isNotEmpty() && normalized.none { epgEffectiveStartSeconds(it) != null && epgEffectiveStopSeconds(it) != null }) {
                                partial = true
                                EpgTimingDiagnostics.event(channel.streamId, "network", "time_filter_or_conversion_empty")
                                attempted++
                                continue
                            }
                            // From here the channel's copied rows are being deleted. Any later
                            // exception must therefore abort the whole generation rather than
                            // leave the channel half-written.
                            writerTouched = true
                            writer.replaceChannel(epgId)
                            if (normalized.isEmpty()) {
                                writer.upsertState(epgId, EpgStatus.EPG_EMPTY_CONFIRMED)
                            } else {
                                val normalizedCanonical = mutableListOf<EpgListing>()
                                for (p in normalized) {
                                    // Entries without a usable time are skipped individually; the
                                    // rest of the channel is still stored.
                                    val start = epgEffectiveStartSeconds(p) ?: continue
                                    val stop = epgEffectiveStopSeconds(p) ?: continue
                                    val item = normalizeXtreamShortEpgListing(p)
                                    val title = item.title ?: ""
                                    val description = item.description ?: ""
                                    accumulator.textQuality.recordStored(title, description)
                                    normalizedCanonical += item.copy(startTimestamp = start, stopTimestamp = stop)
                                    // A failed insert throws through check, which aborts the
                                    // fallback because writerTouched is already set.
                                    check(writer.insertProgram(epgId, start, stop, title, description))
                                    // May commit the current batch and open a new one once 400
                                    // rows are pending.
                                    writer.yieldIfNeeded(accumulator)
                                }
                                writer.upsertState(epgId, EpgStatus.EPG_VALID)
                                accumulator.availableEpgIds += epgId
                                EpgTimingDiagnostics.counts(channel.streamId, rawListings.size, normalized.size, normalizedCanonical.size)
                            }
                            // Only ids that reach this point count toward publishing and appear in
                            // the observer event.
                            synchronizedIds += epgId
                            Log.d(TAG, "EPG fallback PER_EPG_ID fonte=PER_EPG_ID cacheFormat=$CACHE_FORMAT_VERSION epgIdHash=${safeHash(epgId)} streamId=${channel.streamId} programas=${normalized.size} http=${response.code()} ${accumulator.textQuality.summaryForLog()}${System.currentTimeMillis() - startedAt}")
                        } finally {
                            response.errorBody()?.close()
                        }
                    } catch (error: Exception) {
                        // An exception before any write only marks the channel as partial, and the
                        // loop moves on to the next id.
                        if (writerTouched) throw error
                        partial = true
                        EpgTimingDiagnostics.event(channel.streamId, "network", if (error is JsonParseException || error is EOFException) "parser_rejected" else "transport_or_conversion_error")
                        Log.w(TAG, "${safeHash(epgId)} erro=${error.javaClass.simpleName}${System.currentTimeMillis() - startedAt}")
                    }
                    attempted++
                    Thread.sleep(FALLBACK_SPACING_MS)
                }
            } catch (error: InterruptedException) {
                // Restores the interrupt flag and skips publishing. The finally below still
                // commits the open batch, and the generation is deleted afterwards.
                Thread.currentThread().interrupt()
                interrupted = true
            } finally {
                // close commits only while a transaction is open, so the second call after the
                // cancel path does nothing.
                writer.close(accumulator)
            }
            // Publica e limpa somente depois que a escrita termina por completo.
            if (!interrupted && synchronized(this) { fallbackGeneration } == generationSnapshot &&
                attempted == uniqueEpgChannels.size && synchronizedIds.isNotEmpty()
            ) {
                // On a refresh boundary, a channel that was active before but is missing from this
                // run changes which format version is stored. Otherwise the version comes from
                // epgTextCacheFormatVersion.
                val lacksPreviouslyActiveChannel = wasRefreshBoundary && previousActiveIds.any { it !in synchronizedIds }
                val formatVersion = if (lacksPreviouslyActiveChannel) 4 else epgTextCacheFormatVersion(EpgSyncSource.PER_EPG_ID.name, CACHE_FORMAT_VERSION)
                // Coverage and HTTP validators are stored as null for per-channel snapshots.
                db().publishGeneration(namespace, EpgSyncSource.PER_EPG_ID, generation, null, null, null, null, formatVersion)
                published = true
                synchronized(memoryCache) { memoryCache.keys.filter { it.startsWith("${namespace}_") }.forEach(memoryCache::remove) }
                EpgTimingDiagnostics.event(null, "cache", "snapshot_published", count = synchronizedIds.size)
                notifyGenerationPublished(namespace, generation, synchronizedIds)
                db().cleanupOldGenerations(namespace, generation)
                clearLegacySharedPreferences()
                Log.d(TAG, "EPG fallback PER_EPG_ID concluido fonte=PER_EPG_ID cacheFormat=$CACHE_FORMAT_VERSION validacao=aprovada epgIds=${synchronizedIds.size} tentados=$attempted parcial=$partial geracaoNova=$generation lotes=${accumulator.batches}${accumulator.maxTransactionMs} ${accumulator.textQuality.summaryForLog()}")
                // A published but partial run still returns false, so the caller records a failure
                // for backoff while the new data stays active.
                return !partial
            }
            // An incomplete run keeps the old snapshot active and drops everything written here.
            db().discardGeneration(namespace, generation)
            EpgTimingDiagnostics.event(null, "cache", "snapshot_kept")
            return false
        } catch (error: Throwable) {
            // The published flag keeps an already active generation from being deleted when a
            // later step, such as notify or cleanup, throws.
            if (!published) db().discardGeneration(namespace, generation)
            throw error
        }
    }

    /**
     * Streams the document with a pull parser and writes into the given generation through one
     * GenerationWriter, updating stats as it goes. A channel element records its id as
     * EPG_EMPTY_CONFIRMED. A kept programme inserts its row and sets the id to EPG_VALID,
     * replacing the earlier state row. Programmes are kept only for a wanted, non-blank channel,
     * with both times parseable and overlapping the past/future window.
     */
    private fun parseXmltv(
        input: java.io.InputStream,
        contentType: String,
        namespace: String,
        generation: Long,
        wantedChannels: Set<String>,
        stats: XmltvStats
    ) {
        val nowSeconds = System.currentTimeMillis() / 1000L
        val minUseful = nowSeconds - PAST_WINDOW_SECONDS
        val maxUseful = nowSeconds + FUTURE_WINDOW_SECONDS
        // Buffered so that encoding detection and the parser read the same stream. The charset
        // chosen by detectXmlEncoding is passed to the parser explicitly.
        val bufferedInput = java.io.BufferedInputStream(input, 64 * 1024)
        val encoding = detectXmlEncoding(bufferedInput, contentType)
        stats.encoding = encoding
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(bufferedInput, encoding.effectiveEncoding)
        // Duplicate guard within this document: the same channel, start, stop and title are stored
        // once. A programme listed twice in the feed, for example, becomes one row.
        val seen = HashSet<ProgrammeKey>()
        val writer = db().generationWriter(namespace, generation)
        try {
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "channel" -> parser.getAttributeValue(null, "id")?.trim()?.takeIf { it.isNotBlank() }?.also {
                            stats.channelsSeen++
                            writer.upsertState(
                                it,
                                EpgStatus.EPG_EMPTY_CONFIRMED
                            )
                        }
                        "programme" -> {
                            stats.programsSeen++
                            val channelId = parser.getAttributeValue(null, "channel")
                                ?.trim()
                                .orEmpty()
                            // An empty wanted set disables the filter, and every non-blank channel
                            // id is accepted.
                            if (channelId.isBlank() || (wantedChannels.isNotEmpty() && channelId !in wantedChannels)) {
                                parser.skip()
                            } else {
                                val start = parseXmltvTime(parser.getAttributeValue(null, "start"))
                                val stop = parseXmltvTime(parser.getAttributeValue(null, "stop"))
                                // Overlap test: a programme is dropped only if it ends before now
                                // - 2 h or starts after now + 48 h, so one running across either
                                // edge is kept.
                                if (start == null || stop == null || stop < minUseful || start > maxUseful) {
                                    parser.skip()
                                } else {
                                    // Consumes the programme element up to its end tag, so this
                                    // branch needs no skip.
                                    val texts = readProgrammeTexts(parser, stats.textQuality)
                                    val key = ProgrammeKey(channelId, start, stop, texts.first)
                                    if (seen.add(key)) {
                                        writer.insertProgram(channelId, start, stop, texts.first, texts.second)
                                        writer.upsertState(
                                            channelId,
                                            EpgStatus.EPG_VALID
                                        )
                                        stats.availableEpgIds += channelId
                                        stats.programsPersisted++
                                        stats.coverageStart = minOf(stats.coverageStart ?: start, start)
                                        stats.coverageEnd = maxOf(stats.coverageEnd ?: stop, stop)
                                        writer.yieldIfNeeded(stats)
                                    }
                                }
                            }
                        }
                    }
                }
                // After skip or readProgrammeTexts the parser sits on the programme's END_TAG, and
                // next() moves past it.
                event = parser.next()
            }
        } finally {
            // Commits the last open batch even when parsing throws, so a later discardGeneration
            // by the caller sees every written row.
            writer.close(stats)
        }
    }

    /**
     * Expects the parser on a programme START_TAG and reads children until the matching programme
     * END_TAG. It keeps the sanitised text of title and desc and skips every other child whole. If
     * either appears more than once, the last one wins; a missing one stays empty. Raw and
     * sanitised text are both recorded in textQuality when one is given.
     */
    private fun readProgrammeTexts(
        parser: XmlPullParser,
        textQuality: TextQualityStats? = null
    ): Pair<String, String> {
        var title = ""
        var description = ""
        var event = parser.next()
        while (!(event == XmlPullParser.END_TAG && parser.name == "programme")) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "title" -> parser.nextText().also {
                        title = sanitizeXmlText(it)
                        textQuality?.recordTitle(it, title)
                    }
                    "desc" -> parser.nextText().also {
                        description = sanitizeXmlText(it)
                        textQuality?.recordDescription(it, description)
                    }
                    else -> parser.skip()
                }
            }
            event = parser.next()
        }
        return title to description
    }

    /**
     * Advances to the END_TAG that matches the current START_TAG by counting depth, and does
     * nothing when not on a START_TAG. For example, starting on <a> in <a><b/></a>, the steps are
     * START b (2), END b (1), END a (0).
     */
    private fun XmlPullParser.skip() {
        if (eventType != XmlPullParser.START_TAG) return
        var depth = 1
        while (depth != 0) {
            when (next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
            }
        }
    }

    /**
     * With rows, freshness comes from their latest stop. Without rows, the stored state is used
     * unless it is EPG_VALID; a VALID state with nothing in the read window, like a missing state,
     * is reported as EPG_STALE.
     */
    private fun statusForDbResult(namespace: String, epgId: String, listings: List<EpgListing>): EpgStatus =
        when {
            listings.isNotEmpty() -> stateForListings(listings)
            else -> db().channelState(namespace, epgId)?.takeIf { it != EpgStatus.EPG_VALID } ?: EpgStatus.EPG_STALE
        }

    /**
     * Example with now = N: a latest stop of N + 3600 is STALE, because it falls inside the 2 h
     * renew window. N + 7200 is VALID, because the comparison is strict. A list where no entry has
     * an effective stop is STALE.
     */
    private fun stateForListings(listings: List<EpgListing>): EpgStatus {
        val now = System.currentTimeMillis() / 1000L
        val latestStop = listings.mapNotNull { epgEffectiveStopSeconds(it) }.maxOrNull()
        return when {
            listings.isEmpty() -> EpgStatus.EPG_EMPTY_CONFIRMED
            latestStop == null -> EpgStatus.EPG_STALE
            latestStop < now -> EpgStatus.EPG_STALE
            latestStop < now + FUTURE_RENEW_WINDOW_SECONDS -> EpgStatus.EPG_STALE
            else -> EpgStatus.EPG_VALID
        }
    }

    /**
     * Normalises relative to now, then derives the current and next programme and the current
     * index, which is -1 when there is no current programme. Coverage is the minimum effective
     * start and maximum effective stop over the normalised list. The index is taken in the same
     * list that is returned, so currentIndex points into result.listings.
     */
    private fun buildResult(
        streamId: Int,
        epgId: String,
        rawListings: List<EpgListing>,
        source: EpgSource,
        status: EpgStatus,
        generationId: Long
    ): EpgResult {
        val listings = normalize(rawListings)
        val now = System.currentTimeMillis() / 1000L
        val currentProgram = currentProgram(listings, now)
        val idx = currentProgram?.let { listings.indexOf(it) } ?: -1
        val nextProgram = nextProgram(listings, currentProgram, now)
        val coverageStart = listings.mapNotNull { epgEffectiveStartSeconds(it) }.minOrNull()
        val coverageEnd = listings.mapNotNull { epgEffectiveStopSeconds(it) }.maxOrNull()
        return EpgResult(
            streamId = streamId,
            epgChannelId = epgId,
            listings = listings,
            source = source,
            status = status,
            coverageStartSeconds = coverageStart,
            coverageEndSeconds = coverageEnd,
            currentIndex = idx,
            current = currentProgram,
            next = nextProgram,
            generationId = generationId,
            loadedAtMs = System.currentTimeMillis()
        )
    }

    private fun emptyResult(
        streamId: Int,
        epgId: String,
        source: EpgSource,
        status: EpgStatus,
        generationId: Long
    ): EpgResult {
        return EpgResult(
            streamId = streamId,
            epgChannelId = epgId,
            listings = emptyList(),
            source = source,
            status = status,
            coverageStartSeconds = null,
            coverageEndSeconds = null,
            currentIndex = -1,
            current = null,
            next = null,
            generationId = generationId,
            loadedAtMs = System.currentTimeMillis()
        )
    }

    private fun deliverPending(key: String, result: EpgResult) {
        val callbacks = synchronized(pending) { pending.remove(key).orEmpty() }
        callbacks.forEach { callback ->
            deliver(callback.handle, callback.callback, result.copy(streamId = callback.streamId, epgChannelId = callback.epgId))
        }
    }

    private fun deliver(handle: EpgRequestHandle, callback: (EpgResult) -> Unit, result: EpgResult) {
        if (handle.cancelled.get()) {
            EpgTimingDiagnostics.event(result.streamId, result.source.name, "ui_cancelled")
            return
        }
        mainHandler.post {
            if (!handle.cancelled.get()) {
                EpgTimingDiagnostics.programs(null, result.streamId, result.listings, result.listings, result.source.name)
                EpgTimingDiagnostics.event(result.streamId, result.source.name, "ui_delivered", count = result.listings.size)
                callback(result)
            } else EpgTimingDiagnostics.event(result.streamId, result.source.name, "ui_cancelled")
        }
    }

    /**
     * Every call returns the same process-wide helper, built from the application context.
     */
    private fun db(): EpgDbHelper = EpgDbHelper.get(UnitVApp.instance.applicationContext)

    private fun activeGeneration(namespace: String): Long = db().syncMeta(namespace).activeGeneration

    private fun failurePrefs() =
        UnitVApp.instance.getSharedPreferences("epg_sync_backoff", Context.MODE_PRIVATE)

    /**
     * Checks memory first. Otherwise it reads the preferences keys namespace + "_count" and
     * namespace, then caches the result. A read error yields a zero state, which is cached as
     * well.
     */
    private fun syncFailureState(namespace: String): SyncFailureState = synchronized(syncFailures) {
        syncFailures[namespace] ?: runCatching {
            val prefs = failurePrefs()
            SyncFailureState(
                count = prefs.getInt("${namespace}_count", 0),
                lastFailureMs = prefs.getLong(namespace, 0L)
            )
        }.getOrElse {
            Log.w(TAG, "EPG backoff leitura_falhou erro=${it.javaClass.simpleName}")
            SyncFailureState()
        }.also { syncFailures[namespace] = it }
    }

    /**
     * Increments the count, capped at 8, and stamps the time under the same lock as the read. The
     * lock is reentrant, so the nested syncFailureState call does not block. commit() writes
     * synchronously before returning.
     */
    private fun recordSyncFailure(namespace: String) {
        synchronized(syncFailures) {
            val updated = syncFailureState(namespace).nextFailure(System.currentTimeMillis())
            syncFailures[namespace] = updated
            runCatching {
                val saved = failurePrefs().edit()
                    .putInt("${namespace}_count", updated.count)
                    .putLong(namespace, updated.lastFailureMs)
                    .commit()
                if (!saved) Log.w(TAG, "EPG backoff persistencia_falhou")
            }.onFailure { Log.w(TAG, "EPG backoff persistencia_falhou erro=${it.javaClass.simpleName}") }
        }
    }

    /**
     * Drops both the in-memory and the persisted state. A failed commit is only logged, so the
     * in-memory reset still applies for this process.
     */
    private fun clearSyncFailure(namespace: String) {
        synchronized(syncFailures) {
            syncFailures.remove(namespace)
            runCatching {
                val cleared = failurePrefs().edit()
                    .remove("${namespace}_count")
                    .remove(namespace)
                    .commit()
                if (!cleared) Log.w(TAG, "EPG backoff limpeza_falhou")
            }.onFailure { Log.w(TAG, "EPG backoff limpeza_falhou erro=${it.javaClass.simpleName}") }
        }
    }

    /**
     * Snapshots live observers under the lock, pruning cleared references, then posts one
     * main-thread task that calls each of them. The id set is copied, so later changes to the
     * caller's set do not reach observers.
     */
    private fun notifyGenerationPublished(namespace: String, generation: Long, availableEpgIds: Set<String>) {
        Log.d(
            TAG,
            "EPG geração publicada namespaceHash=$namespace geracao=$generation " +
                "epgIdsDisponiveis=${availableEpgIds.size}"
        )
        val active = synchronized(observers) { observers.mapNotNull { it.get() }.also { observers.removeAll { weak -> weak.get() == null } } }
        if (active.isEmpty()) return
        val event = EpgGenerationEvent(namespace, generation, HashSet(availableEpgIds))
        mainHandler.post { active.forEach { it.onEpgGenerationPublished(event) } }
    }

    private fun clearLegacySharedPreferences() {
        UnitVApp.instance.applicationContext
            .getSharedPreferences(OLD_PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    private fun putByEpgId(map: MutableMap<String, LiveStream>, channel: LiveStream) {
        channel.epgChannelId?.trim()?.takeIf { it.isNotBlank() }?.let { map.putIfAbsent(it, channel) }
    }

    /**
     * Normalisation is done relative to the current second at each call.
     */
    private fun normalize(listings: List<EpgListing>): List<EpgListing> =
        EpgProgramSelection.normalize(listings, System.currentTimeMillis() / 1000L)

    /**
     * Case-insensitive check. For example, "Application/XML; charset=UTF-8", "text/plain" and an
     * empty header pass, while "text/html" fails.
     */
    private fun looksXml(contentType: String): Boolean {
        val value = contentType.lowercase(Locale.US)
        return value.contains("xml") || value.contains("text/plain") || value.isBlank()
    }

    /**
     * Finds the first enabled playlist whose host matches ignoring trailing slashes and whose
     * credentials match exactly. Its trimmed EPG URL is returned only if it parses as an HTTP(S)
     * URL with no user info and no fragment. Any exception while loading playlists yields null.
     */
    internal fun customEpgUrl(dns: String, user: String, pass: String): String? = runCatching {
        PlaylistStore.all(UnitVApp.instance).firstOrNull {
            it.enabled &&
                it.dns.trimEnd('/') == dns.trimEnd('/') &&
                it.username == user &&
                it.password == pass
        }?.epgUrl?.trim()?.takeIf { value ->
            value.toHttpUrlOrNull()?.let { url ->
                url.username.isEmpty() && url.password.isEmpty() && url.fragment == null
            } == true
        }
    }.getOrNull()

    /**
     * The identity is the host without a trailing slash, the user and the password, plus the
     * dedicated EPG URL when one is valid. Because it is hashed, credentials do not appear in
     * keys, and changing the EPG URL starts a separate cache.
     */
    private fun namespace(dns: String, user: String, pass: String): String {
        val base = "${dns.trimEnd('/')}|$user|$pass"
        val identity = customEpgUrl(dns, user, pass)?.let { "$base$it" } ?: base
        return safeHash(identity)
    }

    private fun cacheKey(namespace: String, epgId: String): String = "${namespace}_${safeHash(epgId)}"

    /**
     * Lowercase hex SHA-256 cut to 24 characters, which is the first 12 bytes of the digest.
     */
    private fun safeHash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(24)

    /**
     * These public helpers default now to the current second and delegate to EpgProgramSelection.
     */
    fun findCurrentOrNextIndex(listings: List<EpgListing>, nowSeconds: Long = System.currentTimeMillis() / 1000L): Int =
        EpgProgramSelection.findCurrentOrNextIndex(listings, nowSeconds)

    fun findCurrentIndex(listings: List<EpgListing>, nowSeconds: Long = System.currentTimeMillis() / 1000L): Int =
        EpgProgramSelection.findCurrentIndex(listings, nowSeconds)

    fun currentProgram(listings: List<EpgListing>, nowSeconds: Long = System.currentTimeMillis() / 1000L): EpgListing? =
        EpgProgramSelection.currentProgram(listings, nowSeconds)

    fun nextProgram(
        listings: List<EpgListing>,
        current: EpgListing? = null,
        nowSeconds: Long = System.currentTimeMillis() / 1000L
    ): EpgListing? = EpgProgramSelection.nextProgram(listings, current, nowSeconds)

    /**
     * Passes the 15-minute active check interval as the bound.
     */
    fun nextLocalRefreshDelayMs(listings: List<EpgListing>, nowSeconds: Long = System.currentTimeMillis() / 1000L): Long =
        EpgProgramSelection.nextLocalRefreshDelayMs(listings, nowSeconds, ACTIVE_EPG_CHECK_MS)

    fun decodeEpgText(value: String?, fallback: String): String = EpgTextTransform.decodeDisplay(value, fallback)

    internal fun decodeJsonEpgText(value: String?, fallback: String): String =
        EpgTextTransform.decodeJsonFallback(value, fallback)

    /**
     * Effective times come from EpgTime and may be null. Code in this object skips such entries or
     * treats them as having no time.
     */
    fun epgEffectiveStartSeconds(item: EpgListing): Long? = EpgTime.start(item)

    fun epgEffectiveStopSeconds(item: EpgListing): Long? = EpgTime.stop(item)

    /**
     * The first 14 characters must be yyyyMMddHHmmss. If the rest, trimmed, is exactly a sign and
     * four digits such as +0200, that offset is applied. Any other suffix, or none, makes the
     * digits local device time. Any parse failure yields null.
     */
    private fun parseXmltvTime(value: String?): Long? {
        if (value.isNullOrBlank() || value.length < 14) return null
        return runCatching {
            val withZone = Regex("^[+-]\\d{4}$").find(value.drop(14).trim())
            if (withZone != null) {
                val formatter = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
                formatter.parse(value.take(14) + " " + withZone.value)?.time?.div(1000L)
            } else {
                // toInt throws on non-digits, and runCatching turns that into null.
                val year = value.substring(0, 4).toInt()
                val month = value.substring(4, 6).toInt()
                val day = value.substring(6, 8).toInt()
                val hour = value.substring(8, 10).toInt()
                val minute = value.substring(10, 12).toInt()
                val second = value.substring(12, 14).toInt()
                calendarSeconds(year, month, day, hour, minute, second)
            }
        }.getOrNull()
    }

    /**
     * Uses Calendar.getInstance(), so the device's default time zone applies, and the month is
     * shifted because Calendar months start at 0. The calendar is lenient by default, so
     * out-of-range fields roll over; minute 60, for example, becomes the next hour.
     */
    private fun calendarSeconds(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long {
        return java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.YEAR, year)
            set(java.util.Calendar.MONTH, month - 1)
            set(java.util.Calendar.DAY_OF_MONTH, day)
            set(java.util.Calendar.HOUR_OF_DAY, hour)
            set(java.util.Calendar.MINUTE, minute)
            set(java.util.Calendar.SECOND, second)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis / 1000L
    }

    /**
     * Returns an empty string unless both effective times exist. Seconds are scaled to
     * milliseconds for Date.
     */
    fun formatTimeRange(item: EpgListing, formatter: SimpleDateFormat): String {
        val start = epgEffectiveStartSeconds(item)
        val end = epgEffectiveStopSeconds(item)
        return if (start != null && end != null) {
            "${formatter.format(Date(start * 1000L))} - ${formatter.format(Date(end * 1000L))}"
        } else ""
    }

    /**
     * Uses the same encoding detection and text reading as the sync path, but without the time
     * window, channel filter, duplicate guard or database writes. Returns title/description pairs
     * in document order.
     */
    internal fun parseXmltvTextsForTest(bytes: ByteArray, contentType: String): List<Pair<String, String>> {
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        val input = java.io.BufferedInputStream(bytes.inputStream())
        val encoding = detectXmlEncoding(input, contentType)
        parser.setInput(input, encoding.effectiveEncoding)
        val output = mutableListOf<Pair<String, String>>()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "programme") output += readProgrammeTexts(parser)
            event = parser.next()
        }
        return output
    }

    private fun detectXmlEncoding(input: java.io.BufferedInputStream, contentType: String): EpgXmlEncodingInfo =
        EpgXmlEncoding.detect(input, contentType)

    private fun sanitizeXmlText(value: String): String = EpgXmlEncoding.sanitizeText(value)

    fun activeCheckIntervalMs(): Long = ACTIVE_EPG_CHECK_MS

    /**
     * Snapshot of a namespace's epg_sync_meta row. An empty value with activeGeneration 0 means
     * there is no readable snapshot.
     */
    private data class SyncMeta(
        val syncedAtMs: Long,
        val coverageStart: Long?,
        val coverageEnd: Long?,
        val etag: String?,
        val lastModified: String?,
        val activeGeneration: Long,
        val needsRefresh: Boolean = false
    )

    /**
     * httpCode 0 and bytes -1 mark outcomes that had no response, such as an unparseable host.
     */
    private data class SyncOutcome(
        val success: Boolean,
        val httpCode: Int = 0,
        val contentType: String = "",
        val bytes: Long = -1L
    )

    /**
     * count stops rising at 8. A ninth consecutive failure, for example, keeps count 8 and only
     * moves lastFailureMs.
     */
    private data class SyncFailureState(val count: Int = 0, val lastFailureMs: Long = 0L) {
        fun nextFailure(nowMs: Long) = SyncFailureState((count + 1).coerceAtMost(8), nowMs)
    }

    /**
     * Accumulates U+FFFD and disallowed control-character counts, before and after sanitisation,
     * across every title and description of one sync, plus rolling hashes for the log.
     */
    internal class TextQualityStats {
        var titlesSeen = 0
            private set
        var descriptionsSeen = 0
            private set
        var replacementBefore = 0
            private set
        var replacementAfter = 0
            private set
        var invalidControlsBefore = 0
            private set
        var invalidControlsAfter = 0
            private set
        /**
         * Order-sensitive rolling hashes (31 * h + hashCode, wrapping on overflow), printed as
         * unsigned hex so runs can be compared in logs.
         */
        private var beforeHash = 1
        private var afterHash = 1

        fun recordTitle(before: String, after: String) {
            titlesSeen++
            record(before, after)
        }

        fun recordDescription(before: String, after: String) {
            descriptionsSeen++
            record(before, after)
        }

        /** Origem e destino são iguais. */
        fun recordStored(title: String, description: String) {
            recordTitle(title, title)
            recordDescription(description, description)
        }

        /**
         * Tolera poucos U+FFFD no texto de origem (até max(3, total/200)); rejeita a
         * geração se restar U+FFFD ou controle inválido depois da sanitização.
         */
        fun isPublishable(): Boolean {
            val total = titlesSeen + descriptionsSeen
            // A sync that recorded no texts counts as publishable.
            if (total == 0) return true
            // For example, 1000 texts allow 5 raw replacement characters, and 200 texts allow 3.
            val allowedReplacement = maxOf(3, total / 200)
            return replacementAfter <= 0 &&
                invalidControlsAfter <= 0 &&
                replacementBefore <= allowedReplacement
        }

        fun summaryForLog(): String = buildString {
            append("titulos=")
            append(titlesSeen)
            append(" descricoes=")
            append(descriptionsSeen)
            append(replacementBefore)
            append(replacementAfter)
            append(" controlesAntes=")
            append(invalidControlsBefore)
            append(" controlesApos=")
            append(invalidControlsAfter)
            append(" hashAntes=")
            append(beforeHash.toUInt().toString(16))
            append(" hashApos=")
            append(afterHash.toUInt().toString(16))
        }

        /**
         * The counts are totals of characters, not of texts: a title with three U+FFFD adds 3.
         */
        private fun record(before: String, after: String) {
            replacementBefore += before.count { it == '\uFFFD' }
            replacementAfter += after.count { it == '\uFFFD' }
            invalidControlsBefore += before.count(::isInvalidControl)
            invalidControlsAfter += after.count(::isInvalidControl)
            beforeHash = 31 * beforeHash + before.hashCode()
            afterHash = 31 * afterHash + after.hashCode()
        }

        /** A control character that sanitizeXmlText would drop (tab, CR and LF are kept). */
        private fun isInvalidControl(c: Char): Boolean = c.code < 32 && c != '\n' && c != '\r' && c != '\t'
    }

    /**
     * Mutable progress shared by the parser or the fallback loop and GenerationWriter, which adds
     * to batches and the longest transaction time. availableEpgIds becomes the id set of the
     * observer event.
     */
    internal data class XmltvStats(
        var channelsSeen: Int = 0,
        var programsSeen: Int = 0,
        var programsPersisted: Int = 0,
        var coverageStart: Long? = null,
        var coverageEnd: Long? = null,
        var batches: Int = 0,
        var maxTransactionMs: Long = 0L,
        var encoding: EpgXmlEncodingInfo = EpgXmlEncodingInfo(),
        val textQuality: TextQualityStats = TextQualityStats(),
        val availableEpgIds: MutableSet<String> = HashSet()
    )

    private data class PendingCallback(
        val handle: EpgRequestHandle,
        val callback: (EpgResult) -> Unit,
        val streamId: Int,
        val epgId: String
    )

    /**
     * Listings plus the generation they came from. Generation 0 means no snapshot was active.
     */
    private data class CachedPrograms(
        val listings: List<EpgListing>,
        val generation: Long
    )

    /**
     * Stored by name in epg_sync_meta.source and passed to epgTextCacheFormatVersion.
     */
    private enum class EpgSyncSource { GENERAL_XMLTV, PER_EPG_ID }

    /**
     * Holds three tables: programme rows and per-channel states, both tagged with a generation,
     * and one meta row per namespace naming the active generation. Writers fill a new generation
     * while readers keep selecting the active one, and publishing switches the meta row.
     */
    private class EpgDbHelper(context: Context) :
        SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

        companion object {
            @Volatile
            private var instance: EpgDbHelper? = null

            /**
             * Double-checked locking: the volatile field gives a lock-free fast path, and the
             * second null check under the lock keeps two threads from building two helpers.
             */
            fun get(context: Context): EpgDbHelper =
                instance ?: synchronized(this) {
                    instance ?: EpgDbHelper(context.applicationContext).also { instance = it }
                }
        }

        override fun onConfigure(db: SQLiteDatabase) {
            super.onConfigure(db)
            // Write-ahead logging lets reads proceed while a sync holds a write transaction.
            db.enableWriteAheadLogging()
        }

        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db)
            // Diagnostics only; any error here is swallowed.
            runCatching {
                db.rawQuery("PRAGMA journal_mode", null).use { cursor ->
                    if (cursor.moveToFirst()) {
                        Log.d(TAG, "EPG SQLite journal_mode=${cursor.getString(0)} cacheFormat=$CACHE_FORMAT_VERSION")
                    }
                }
            }
        }

        /**
         * epg_programs has no key, so nothing at the database level stops duplicate rows.
         * epg_channel_state's key (namespace, id, generation) makes CONFLICT_REPLACE act as an
         * upsert, and epg_sync_meta holds one row per namespace.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE epg_programs(" +
                    "namespace TEXT NOT NULL, epg_channel_id TEXT NOT NULL, " +
                    "start_seconds INTEGER NOT NULL, stop_seconds INTEGER NOT NULL, " +
                    "title TEXT, description TEXT, generation INTEGER NOT NULL)"
            )
            db.execSQL(
                "CREATE TABLE epg_channel_state(" +
                    "namespace TEXT NOT NULL, epg_channel_id TEXT NOT NULL, " +
                    "generation INTEGER NOT NULL, state TEXT NOT NULL, " +
                    "updated_at_ms INTEGER NOT NULL, PRIMARY KEY(namespace, epg_channel_id, generation))"
            )
            db.execSQL(
                "CREATE TABLE epg_sync_meta(" +
                    "namespace TEXT PRIMARY KEY, source TEXT NOT NULL, synced_at_ms INTEGER NOT NULL, " +
                    "coverage_start INTEGER, coverage_end INTEGER, etag TEXT, last_modified TEXT, " +
                    "active_generation INTEGER NOT NULL DEFAULT 0, cache_format_version INTEGER NOT NULL DEFAULT $CACHE_FORMAT_VERSION)"
            )
            // The first index serves per-channel time-range reads; the second serves
            // whole-generation deletes and copies.
            db.execSQL("CREATE INDEX idx_epg_lookup ON epg_programs(namespace, epg_channel_id, generation, start_seconds, stop_seconds)")
            db.execSQL("CREATE INDEX idx_epg_generation ON epg_programs(namespace, generation)")
            db.execSQL("CREATE INDEX idx_epg_state_lookup ON epg_channel_state(namespace, epg_channel_id, generation)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Descarta as tabelas antigas e recria o schema.
            db.execSQL("DROP TABLE IF EXISTS epg_programs")
            db.execSQL("DROP TABLE IF EXISTS epg_channel_state")
            db.execSQL("DROP TABLE IF EXISTS epg_sync_meta")
            // After this, syncMeta finds no row and reports generation 0 until a sync publishes
            // again.
            onCreate(db)
        }

        /**
         * Returns the active generation's programmes for one id that overlap the 2 h past / 48 h
         * future window, sorted by start. Returns an empty list with generation 0 when nothing is
         * active.
         */
        fun queryPrograms(namespace: String, epgId: String): CachedPrograms {
            val activeGeneration = syncMeta(namespace).activeGeneration
            if (activeGeneration <= 0L) {
                return CachedPrograms(emptyList(), 0L)
            }

            val now = System.currentTimeMillis() / 1000L
            val min = now - PAST_WINDOW_SECONDS
            val max = now + FUTURE_WINDOW_SECONDS
            val out = mutableListOf<EpgListing>()
            val queryStartedAt = System.currentTimeMillis()
            var generation = activeGeneration
            // The subquery reads active_generation again inside the same statement, so every
            // returned row comes from one generation even if a publish lands after the syncMeta
            // call above.
            readableDatabase.query(
                "epg_programs",
                arrayOf("start_seconds", "stop_seconds", "title", "description", "generation"),
                "namespace=? AND epg_channel_id=? AND generation=(" +
                    "SELECT active_generation FROM epg_sync_meta WHERE namespace=?" +
                    ") AND stop_seconds>=? AND start_seconds<=?",
                arrayOf(namespace, epgId, namespace, min.toString(), max.toString()),
                null,
                null,
                "start_seconds ASC"
            ).use { c ->
                while (c.moveToNext()) {
                    // Taken from the rows, so the reported generation matches the data. With no
                    // rows it stays the value syncMeta returned.
                    generation = c.getLong(4)
                    out.add(
                        EpgListing(
                            title = c.getString(2).orEmpty(),
                            startTimestamp = c.getLong(0),
                            stopTimestamp = c.getLong(1),
                            description = c.getString(3).orEmpty(),
                        )
                    )
                }
            }
            val elapsed = System.currentTimeMillis() - queryStartedAt
            // Slow-read warning only; the result is unchanged.
            if (elapsed > 1_000L) Log.w(TAG, "EPG leitura lenta readMs=$elapsed geracao=$activeGeneration programas=${out.size}")
            return CachedPrograms(out, generation)
        }

        fun upsertChannelState(
            namespace: String,
            epgId: String,
            state: EpgStatus,
            dbOverride: SQLiteDatabase? = null,
            generationOverride: Long? = null
        ) {
            val activeGeneration = generationOverride
                ?: syncMeta(namespace).activeGeneration.takeIf { it > 0L }
                ?: System.currentTimeMillis()
            val values = ContentValues().apply {
                put("namespace", namespace)
                put("epg_channel_id", epgId)
                put("generation", activeGeneration)
                put("state", state.name)
                put("updated_at_ms", System.currentTimeMillis())
            }
            val writableDb = dbOverride ?: writableDatabase
            writableDb.insertWithOnConflict(
                "epg_channel_state",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }

        /**
         * Returns the stored state of one id in the active generation. It returns null when
         * nothing is active, no row exists, or the stored name matches no EpgStatus.
         */
        fun channelState(namespace: String, epgId: String): EpgStatus? {
            if (syncMeta(namespace).activeGeneration <= 0L) return null
            return readableDatabase.query(
                "epg_channel_state",
                arrayOf("state"),
                "namespace=? AND epg_channel_id=? AND generation=(" +
                    "SELECT active_generation FROM epg_sync_meta WHERE namespace=?" +
                    ")",
                arrayOf(namespace, epgId, namespace),
                null,
                null,
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) runCatching { EpgStatus.valueOf(cursor.getString(0)) }.getOrNull() else null
            }
        }

        /**
         * Reads the namespace's single meta row. A missing row, or a source/version that
         * EpgSnapshotPolicy.readable rejects, yields an empty meta with generation 0, so reads
         * that go through this method behave as if the cache were empty. needsRefresh marks a
         * readable snapshot that the policy still wants replaced.
         */
        fun syncMeta(namespace: String): SyncMeta {
            readableDatabase.query(
                "epg_sync_meta",
                arrayOf(
                    "synced_at_ms",
                    "coverage_start",
                    "coverage_end",
                    "etag",
                    "last_modified",
                    "active_generation",
                    "cache_format_version",
                    "source"
                ),
                "namespace=?",
                arrayOf(namespace),
                null,
                null,
                null
            ).use { c ->
                if (!c.moveToFirst()) return SyncMeta(0L, null, null, null, null, 0L)
                // A NULL version column is read as 0.
                val storedVersion = if (c.isNull(6)) 0 else c.getInt(6)
                val storedSource = c.getString(7)
                if (!EpgSnapshotPolicy.readable(storedSource, storedVersion, CACHE_FORMAT_VERSION)) {
                    return SyncMeta(0L, null, null, null, null, 0L)
                }
                EpgTimingDiagnostics.cache(
                    version = storedVersion,
                    generation = c.getLong(5),
                    refresh = EpgSnapshotPolicy.needsRefresh(
                        storedSource,
                        storedVersion,
                        CACHE_FORMAT_VERSION
                    )
                )
                return SyncMeta(
                    syncedAtMs = c.getLong(0),
                    coverageStart = if (c.isNull(1)) null else c.getLong(1),
                    coverageEnd = if (c.isNull(2)) null else c.getLong(2),
                    etag = c.getString(3),
                    lastModified = c.getString(4),
                    activeGeneration = c.getLong(5),
                    needsRefresh = EpgSnapshotPolicy.needsRefresh(
                        storedSource,
                        storedVersion,
                        CACHE_FORMAT_VERSION
                    )
                )
            }
        }

        fun shouldSync(namespace: String): Boolean {
            return syncDecision(namespace, SyncFailureState(), System.currentTimeMillis()).shouldSync
        }

        /**
         * Feeds EpgSyncPolicy.decide with the last sync time, the XMLTV-wide coverage end, the
         * per-channel effective coverage and the backoff state. The last sync time is passed as 0
         * when needsRefresh is set.
         */
        fun syncDecision(namespace: String, failure: SyncFailureState, nowMs: Long): EpgSyncDecision {
            val meta = syncMeta(namespace)
            val effective = effectiveCoverageEnd(namespace, meta.activeGeneration)
            return EpgSyncPolicy.decide(
                nowMs = nowMs,
                syncedAtMs = if (meta.needsRefresh) 0L else meta.syncedAtMs,
                globalCoverageEnd = meta.coverageEnd,
                effectiveCoverageEnd = effective.endSeconds,
                channelsConsidered = effective.channels,
                failureCount = failure.count,
                lastFailureMs = failure.lastFailureMs
            )
        }

        /**
         * For each channel whose state in the generation is EPG_VALID, takes its latest stop.
         * These maxima go to EpgSyncPolicy.percentile10, and channelsConsidered is how many there
         * are. A missing generation gives (null, 0).
         */
        private fun effectiveCoverageEnd(namespace: String, generation: Long): EffectiveCoverage {
            if (generation <= 0L) return EffectiveCoverage(null, 0)
            val values = mutableListOf<Long>()
            readableDatabase.rawQuery(
                """
                SELECT MAX(p.stop_seconds)
                FROM epg_programs p
                WHERE p.namespace=? AND p.generation=?
                  AND EXISTS (
                    SELECT 1 FROM epg_channel_state s
                    WHERE s.namespace=p.namespace
                      AND s.epg_channel_id=p.epg_channel_id
                      AND s.generation=p.generation
                      AND s.state=?
                  )
                GROUP BY p.epg_channel_id
                """.trimIndent(),
                arrayOf(namespace, generation.toString(), EpgStatus.EPG_VALID.name)
            ).use { cursor ->
                while (cursor.moveToNext()) if (!cursor.isNull(0)) values += cursor.getLong(0)
            }
            return EffectiveCoverage(EpgSyncPolicy.percentile10(values), values.size)
        }

        /**
         * Example with now = N seconds: an effective end of N + 7200 allows revalidation, while N
         * + 7199 does not.
         */
        fun hasRevalidatableCoverage(namespace: String, generation: Long, nowMs: Long): Boolean {
            val coverageEnd = effectiveCoverageEnd(namespace, generation).endSeconds
            return coverageEnd != null && coverageEnd >= nowMs / 1000L + FUTURE_RENEW_WINDOW_SECONDS
        }

        /**
         * Replaces the namespace's meta row with exactly these values, so callers pass the
         * previous coverage, validators and generation to keep them.
         */
        fun markSync(
            namespace: String,
            source: EpgSyncSource,
            syncedAtMs: Long,
            coverageStart: Long?,
            coverageEnd: Long?,
            etag: String?,
            lastModified: String?,
            activeGeneration: Long
        ) {
            val values = ContentValues().apply {
                put("namespace", namespace)
                put("source", source.name)
                put("synced_at_ms", syncedAtMs)
                if (coverageStart != null) put("coverage_start", coverageStart) else putNull("coverage_start")
                if (coverageEnd != null) put("coverage_end", coverageEnd) else putNull("coverage_end")
                put("etag", etag)
                put("last_modified", lastModified)
                put("active_generation", activeGeneration)
                put("cache_format_version", epgTextCacheFormatVersion(source.name, CACHE_FORMAT_VERSION))
            }
            writableDatabase.insertWithOnConflict("epg_sync_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }

        /**
         * This is the publish point: one row replacement in a transaction makes the new generation
         * active for every later read. Coverage and validators may be null, as in the per-channel
         * path.
         */
        fun publishGeneration(
            namespace: String,
            source: EpgSyncSource,
            generation: Long,
            coverageStart: Long?,
            coverageEnd: Long?,
            etag: String?,
            lastModified: String?,
            formatVersion: Int = epgTextCacheFormatVersion(source.name, CACHE_FORMAT_VERSION)
        ) {
            val writable = writableDatabase
            writable.beginTransactionNonExclusive()
            try {
                val values = ContentValues().apply {
                    put("namespace", namespace); put("source", source.name)
                    put("synced_at_ms", System.currentTimeMillis())
                    if (coverageStart != null) put("coverage_start", coverageStart) else putNull("coverage_start")
                    if (coverageEnd != null) put("coverage_end", coverageEnd) else putNull("coverage_end")
                    put("etag", etag); put("last_modified", lastModified)
                    put("active_generation", generation); put("cache_format_version", formatVersion)
                }
                writable.insertWithOnConflict("epg_sync_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                writable.setTransactionSuccessful()
            } finally { writable.endTransaction() }
        }

        /**
         * Returns the ids that have a state row in the active generation, whatever the state. With
         * no active snapshot it queries generation 0.
         */
        fun activeChannelIds(namespace: String): Set<String> {
            val active = syncMeta(namespace).activeGeneration
            return linkedSetOf<String>().apply {
                readableDatabase.query("epg_channel_state", arrayOf("epg_channel_id"), "namespace=? AND generation=?", arrayOf(namespace, active.toString()), null, null, null)
                    .use { cursor -> while (cursor.moveToNext()) add(cursor.getString(0)) }
            }
        }

        /**
         * Duplicates every programme and state row of the active generation under the new
         * generation id in one transaction, so either all rows are copied or none.
         */
        fun copyActiveGeneration(namespace: String, generation: Long) {
            val active = syncMeta(namespace).activeGeneration
            if (active <= 0L) return
            val writable = writableDatabase
            writable.beginTransactionNonExclusive()
            try {
                writable.execSQL("INSERT INTO epg_programs(namespace,epg_channel_id,start_seconds,stop_seconds,title,description,generation) SELECT namespace,epg_channel_id,start_seconds,stop_seconds,title,description,? FROM epg_programs WHERE namespace=? AND generation=?", arrayOf(generation, namespace, active))
                writable.execSQL("INSERT INTO epg_channel_state(namespace,epg_channel_id,generation,state,updated_at_ms) SELECT namespace,epg_channel_id,?,state,updated_at_ms FROM epg_channel_state WHERE namespace=? AND generation=?", arrayOf(generation, namespace, active))
                writable.setTransactionSuccessful()
            } finally { writable.endTransaction() }
        }

        /**
         * Without preserveExisting, any rows already under this generation id are deleted first,
         * so the writer starts from an empty generation.
         */
        fun generationWriter(namespace: String, generation: Long, preserveExisting: Boolean = false): GenerationWriter =
            GenerationWriter(writableDatabase, namespace, generation, preserveExisting)

        /**
         * Removes every programme and state row of one generation. It is used for rejected,
         * cancelled and failed snapshots.
         */
        fun discardGeneration(namespace: String, generation: Long) {
            writableDatabase.delete("epg_programs", "namespace=? AND generation=?", arrayOf(namespace, generation.toString()))
            writableDatabase.delete("epg_channel_state", "namespace=? AND generation=?", arrayOf(namespace, generation.toString()))
        }

        /**
         * Deletes every row of the namespace outside the active generation in rounds of up to 1200
         * per table. The loop continues while a round removes at least 1200 rows in total. For
         * example, 2500 program rows and 100 state rows take rounds of 1300, 1200 and 100. Returns
         * the total number of rows removed.
         */
        fun cleanupOldGenerations(namespace: String, activeGeneration: Long): Int {
            val writable = writableDatabase
            var total = 0
            do {
                val deletedPrograms = writable.delete(
                    "epg_programs",
                    "rowid IN (SELECT rowid FROM epg_programs WHERE namespace=? AND generation<>? LIMIT $CLEANUP_BATCH_SIZE)",
                    arrayOf(namespace, activeGeneration.toString())
                )
                val deletedStates = writable.delete(
                    "epg_channel_state",
                    "rowid IN (SELECT rowid FROM epg_channel_state WHERE namespace=? AND generation<>? LIMIT $CLEANUP_BATCH_SIZE)",
                    arrayOf(namespace, activeGeneration.toString())
                )
                val deleted = deletedPrograms + deletedStates
                total += deleted
                // Short pause between rounds while rows are still being deleted.
                if (deleted > 0) Thread.sleep(20)
            } while (deleted >= CLEANUP_BATCH_SIZE)
            return total
        }

        /**
         * Batches writes into transactions: the constructor opens one, yieldIfNeeded commits and
         * reopens once 400 rows are pending, and close commits the last batch. Both callers here
         * call close in a finally, so a transaction is never left open on the exception path.
         */
        class GenerationWriter(
            private val writable: SQLiteDatabase,
            private val namespace: String,
            private val generation: Long,
            preserveExisting: Boolean
        ) {
            private var inTransaction = false
            private var pendingRows = 0
            private var transactionStartedAt = 0L
            init {
                if (!preserveExisting) {
                    writable.delete("epg_programs", "namespace=? AND generation=?", arrayOf(namespace, generation.toString()))
                    writable.delete("epg_channel_state", "namespace=? AND generation=?", arrayOf(namespace, generation.toString()))
                }
                begin()
            }

            /**
             * Clears one channel inside this generation, for example the rows copied from the
             * active snapshot, before its fresh rows are written.
             */
            fun replaceChannel(epgId: String) {
                writable.delete("epg_programs", "namespace=? AND epg_channel_id=? AND generation=?", arrayOf(namespace, epgId, generation.toString()))
                writable.delete("epg_channel_state", "namespace=? AND epg_channel_id=? AND generation=?", arrayOf(namespace, epgId, generation.toString()))
            }

            /**
             * Counts toward the batch even when the insert fails. The return value reports whether
             * SQLite stored the row.
             */
            fun insertProgram(channelId: String, start: Long, stop: Long, title: String, description: String): Boolean {
                val values = ContentValues().apply {
                    put("namespace", namespace)
                    put("epg_channel_id", channelId)
                    put("start_seconds", start)
                    put("stop_seconds", stop)
                    put("title", title)
                    put("description", description)
                    put("generation", generation)
                }
                val inserted = writable.insert("epg_programs", null, values) >= 0L
                pendingRows++
                return inserted
            }

            /**
             * Replaces the channel's state in this generation, so the last call for an id wins.
             */
            fun upsertState(epgId: String, state: EpgStatus) {
                writable.insertWithOnConflict("epg_channel_state", null, ContentValues().apply {
                    put("namespace", namespace); put("epg_channel_id", epgId); put("generation", generation)
                    put("state", state.name); put("updated_at_ms", System.currentTimeMillis())
                }, SQLiteDatabase.CONFLICT_REPLACE)
                pendingRows++
            }

            /**
             * For example, in XMLTV parsing each stored programme adds an insert and an upsert, so
             * the 400th pending row triggers a commit after 200 programmes.
             */
            fun yieldIfNeeded(stats: XmltvStats) {
                if (pendingRows < XMLTV_BATCH_SIZE) return
                commit(stats)
                Thread.sleep(8L) // Pausa breve entre lotes.
                begin()
            }

            /**
             * Does nothing when no transaction is open, so a second call after a commit is
             * harmless.
             */
            fun close(stats: XmltvStats) { if (inTransaction) commit(stats) }

            private fun begin() {
                writable.beginTransactionNonExclusive(); inTransaction = true; pendingRows = 0; transactionStartedAt = System.currentTimeMillis()
            }

            /**
             * Updates the batch count and the longest batch duration in stats.
             */
            private fun commit(stats: XmltvStats) {
                writable.setTransactionSuccessful(); writable.endTransaction()
                stats.batches++
                stats.maxTransactionMs = maxOf(stats.maxTransactionMs, System.currentTimeMillis() - transactionStartedAt)
                inTransaction = false
            }
        }
    }
}
