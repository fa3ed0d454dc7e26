/*
 * Downloads the panel logo into app storage and records it in a small preferences file so it can
 * be shown offline. refreshAsync queues at most one download per URL on a single background
 * thread. refresh makes a conditional GET, checks size and image bounds, stores the bytes under
 * their SHA-256 name and saves URL, file name and validators. On a change it notifies observers on
 * the main thread. file reads the name stored for the same URL first and otherwise falls back to
 * the path LoginVisualSnapshotRepository kept for that URL.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object PanelLogoCache {
    /**
     * Byte cap applied both to the declared content length and to the bytes actually read.
     */
    private const val LIMIT = 3_500_000
    private const val PREFS = "panel_logo_file"
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * URLs queued or downloading; every access synchronizes on the set itself.
     */
    private val inFlight = mutableSetOf<String>()
    private val observers = CopyOnWriteArraySet<() -> Unit>()

    /**
     * The returned function unregisters the callback; a caller that never calls it stays
     * registered.
     */
    fun observe(callback: () -> Unit): () -> Unit {
        observers += callback
        return { observers -= callback }
    }

    fun file(context: Context, url: String?): File? {
        val sanitized = BrandingRepository.sanitizeUrl(url) ?: return null
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = preferences.getString("file", null)
        // A stored name is trusted only if it is 64 lowercase hex characters plus .img, was saved
        // for this URL and the file is non-empty.
        if (stored?.matches(Regex("[a-f0-9]{64}\\.img")) == true && preferences.getString("url", null) == sanitized) {
            val file = File(context.filesDir, "panel_logo/$stored")
            if (file.isFile && file.length() > 0) return file
        }
        val existing = LoginVisualSnapshotRepository.cachedBranding(context)
            ?.takeIf { it.logoUrl == url }
            ?.logoFilePath
            ?.let(::File)
            ?.takeIf(File::isFile)
        return existing
    }

    fun refreshAsync(context: Context, url: String?) {
        val safeUrl = BrandingRepository.sanitizeUrl(url) ?: return
        // add returns false when the URL is already present, so a repeat request during a download
        // is dropped.
        synchronized(inFlight) { if (!inFlight.add(safeUrl)) return }
        worker.execute {
            try { refresh(context.applicationContext, safeUrl) } finally {
                synchronized(inFlight) { inFlight.remove(safeUrl) }
            }
        }
    }

    internal fun refresh(context: Context, url: String): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val urlMatches = preferences.getString("url", null) == url
        val existing = file(context, url)
        val connection = (URL(url).openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 4_000
            connection.readTimeout = 6_000
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            // Validators are sent only when the stored URL is this one and a file exists;
            // otherwise a 304 would leave nothing to show.
            if (urlMatches && existing != null) {
                preferences.getString("etag", null)?.let {
                    connection.setRequestProperty("If-None-Match", it)
                }
                preferences.getString("modified", null)?.let {
                    connection.setRequestProperty("If-Modified-Since", it)
                }
            }
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return existing != null
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
            // contentLengthLong is -1 when unknown, which passes here and leaves the loop to
            // enforce LIMIT.
            if (connection.contentLengthLong > LIMIT) return false
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // This returns from refresh itself; use closes the stream and finally
                    // disconnects.
                    if (output.size() + read > LIMIT) return false
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // Decoding bounds allocates no pixels, and undecodable data leaves outWidth at -1. An
            // 8000×4000 image passes, while 8001×4000 exceeds 32,000,000. A download is also
            // discarded if DataHolder.appLogoUrl has moved on to another URL.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (
                bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
                bounds.outWidth.toLong() * bounds.outHeight > 32_000_000L ||
                BrandingRepository.sanitizeUrl(DataHolder.appLogoUrl) != url
            ) return false
            // The name comes from the content, so identical bytes reuse an existing file and skip
            // the write.
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
            val directory = File(context.filesDir, "panel_logo").apply { mkdirs() }
            val target = File(directory, "$digest.img")
            if (!target.isFile) {
                // Writing to a temporary file in the same directory and then renaming it keeps a
                // partial file from appearing under the final name. After a successful rename the
                // delete finds nothing.
                val temporary = File.createTempFile("logo", ".tmp", directory)
                try {
                    temporary.writeBytes(bytes)
                    if (!temporary.renameTo(target)) return false
                } finally {
                    temporary.delete()
                }
            }
            // changed is true when either the file name or the URL differs from what was stored.
            val changed = preferences.getString("file", null) != target.name || !urlMatches
            preferences.edit()
                .putString("url", url)
                .putString("file", target.name)
                .putString("etag", connection.getHeaderField("ETag"))
                .putString("modified", connection.getHeaderField("Last-Modified"))
                .commit()
            // Observers always run on the main thread, after the preferences commit has finished
            // on the worker.
            if (changed) Handler(Looper.getMainLooper()).post { observers.forEach { it() } }
            return true
        } catch (_: Exception) {
            return false
        } finally {
            connection.disconnect()
        }
    }
}
