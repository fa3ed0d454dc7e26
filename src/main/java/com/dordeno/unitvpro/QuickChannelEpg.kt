/*
 * Fast per-channel EPG for the live screens. A request answers from memory, then from the XMLTV
 * cache on disk (readCachedXml), and, when that is missing or stale, from the Xtream
 * get_simple_data_table of the one channel, while the full XMLTV sync is scheduled in the
 * background. Deliveries run on the main thread and are dropped once the handle is cancelled or
 * clear() has run since the request.
 */
package com.dordeno.unitvpro

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors

internal object QuickChannelEpg {

    private const val TAG = "QuickChannelEpg"

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val memory = HashMap<String, List<EpgListing>>()
    private var generation = 0L

    fun request(
        namespace: String,
        dns: String,
        user: String,
        pass: String,
        channel: LiveStream,
        readCachedXml: () -> EpgResult?,
        onBackgroundNeeded: () -> Unit,
        deliver: (List<EpgListing>, EpgSource, EpgStatus, Long) -> Unit,
        dedicatedUrlConfigured: Boolean
    ): EpgRequestHandle {
        val key = "${namespace}_${channel.streamId}"
        val handle = EpgRequestHandle(key)
        val requestGeneration = synchronized(this) { generation }

        fun post(listings: List<EpgListing>, source: EpgSource, status: EpgStatus, generationId: Long) {
            mainHandler.post {
                if (!handle.cancelled.get() && requestGeneration == synchronized(this) { generation }) {
                    deliver(listings, source, status, generationId)
                }
            }
        }

        val remembered = synchronized(this) { memory[key] }
        if (remembered != null && hasCurrentOrFuture(remembered)) {
            post(remembered, EpgSource.MEMORY, EpgStatus.EPG_VALID, 0L)
            return handle
        }

        executor.execute {
            if (handle.cancelled.get()) return@execute
            val cached = runCatching { readCachedXml() }
                .onFailure { Log.w(TAG, "EPG cache leitura falhou erro=${it.javaClass.simpleName}") }
                .getOrNull()
            // A cache with a current or future programme; valid, it is the answer.
            val usable = cached?.takeIf { hasCurrentOrFuture(it.listings) }
            if (usable != null && usable.status == EpgStatus.EPG_VALID) {
                post(usable.listings, EpgSource.DISK, usable.status, usable.generationId)
                return@execute
            }
            onBackgroundNeeded()
            if (usable != null) {
                // Stale but still useful: show it while the quick fetch or the sync runs.
                post(usable.listings, EpgSource.DISK, usable.status, usable.generationId)
                // A playlist with its own XMLTV URL waits for that sync instead of the Xtream table.
                if (dedicatedUrlConfigured) return@execute
            }
            fetchTable(key, dns, user, pass, channel, requestGeneration, ::post)
        }
        return handle
    }

    private fun fetchTable(
        key: String,
        dns: String,
        user: String,
        pass: String,
        channel: LiveStream,
        requestGeneration: Long,
        post: (List<EpgListing>, EpgSource, EpgStatus, Long) -> Unit
    ) {
        val call = try {
            UnitVApp.instance.networkManager.getXtreamApi(dns).getTableEpg(user, pass, channel.streamId)
        } catch (error: Exception) {
            post(emptyList(), EpgSource.NETWORK, EpgStatus.NETWORK_ERROR, 0L)
            return
        }
        call.enqueue(TableEpgCallback { response ->
            val listings = response?.epgListings
            synchronized(this) {
                if (!listings.isNullOrEmpty() && requestGeneration == generation) memory[key] = listings
            }
            val status = when {
                listings == null -> EpgStatus.NETWORK_ERROR
                listings.isEmpty() -> EpgStatus.EPG_EMPTY_CONFIRMED
                else -> EpgStatus.EPG_VALID
            }
            post(listings.orEmpty(), EpgSource.NETWORK, status, 0L)
        })
    }

    fun clear() {
        synchronized(this) {
            memory.clear()
            generation++
        }
    }

    private fun hasCurrentOrFuture(listings: List<EpgListing>): Boolean {
        val now = System.currentTimeMillis() / 1000L
        return listings.any { (EpgTime.stop(it) ?: 0L) > now }
    }
}
