/*
 * Keeps a snapshot of images (one backdrop, several posters, a logo) and movie texts as files
 * under app storage, described by a Gson JSON manifest in shared preferences and mirrored in a
 * volatile in-memory copy. load and cachedBranding try memory first, then the stored manifest, and
 * drop any snapshot whose files or policy checks fail. refreshBranding and saveTmdb download
 * images, merge them into the current snapshot and persist it through saveManifest, which updates
 * memory only after the disk write succeeds. refreshBrandingAsync runs refreshBranding on a new
 * thread and skips a request whose URL is already being refreshed.
 */
package com.dordeno.unitvpro

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object LoginVisualSnapshotRepository {
    private const val PREFS = "LOGIN_VISUAL_SNAPSHOT"
    private const val KEY_MANIFEST = "manifest_json"
    private const val CONNECT_TIMEOUT_MS = 4_000
    private const val READ_TIMEOUT_MS = 6_000
    /**
     * Per-download cap; once the streamed byte count passes it, the download is abandoned and its
     * partial file is deleted.
     */
    private const val MAX_IMAGE_BYTES = 3_500_000L

    private val gson = Gson()
    /**
     * Guards the check-and-set of brandingRefreshUrl so that two callers cannot both claim the
     * same URL.
     */
    private val lock = Any()

    /**
     * Set only by load after a successful disk read and by saveManifest after a committed write.
     */
    @Volatile private var memorySnapshot: LoginVisualSnapshot? = null
    /**
     * Sanitized logo URL of the refresh now running, or null when none is running.
     */
    @Volatile private var brandingRefreshUrl: String? = null

    fun currentMemorySnapshot(): LoginVisualSnapshot? = memorySnapshot

    /**
     * Unlike load, this skips isValid and instead checks the version, recomputes the fingerprint
     * from the stored URLs and requires a non-empty logo file; a result read from disk is not
     * cached in memory.
     */
    fun cachedBranding(context: Context): LoginVisualSnapshot? {
        fun usable(snapshot: LoginVisualSnapshot?): LoginVisualSnapshot? {
            if (snapshot?.version != LoginVisualSnapshotPolicy.VERSION) return null
            if (snapshot.fingerprint != LoginVisualSnapshotPolicy.fingerprint(
                    backdropUrl = snapshot.backdropUrl,
                    posterUrls = snapshot.posterUrls,
                    logoUrl = snapshot.logoUrl
                )
            ) return null
            // A snapshot with no logo path is rejected here even if the rest of it is usable.
            snapshot.logoFilePath?.takeIf { File(it).isFile && File(it).length() > 0L }
                ?: return null
            return snapshot
        }

        return usable(memorySnapshot) ?: usable(
            runCatching {
                // Missing preferences yield null, and malformed JSON is caught by runCatching and
                // also becomes null.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_MANIFEST, null)
                    ?.let { gson.fromJson(it, LoginVisualSnapshot::class.java) }
            }.getOrNull()
        )
    }

    fun load(context: Context, nowMs: Long = System.currentTimeMillis()): LoginVisualSnapshot? {
        // A memory hit is re-checked against the policy for nowMs but not against the files on
        // disk.
        memorySnapshot?.takeIf { LoginVisualSnapshotPolicy.isValid(it, nowMs) }?.let {
            StartupPerf.mark("login_snapshot_applied source=memory")
            return it
        }
        StartupPerf.mark("login_snapshot_read_start")
        val snapshot = runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_MANIFEST, null)
                ?.takeIf { it.isNotBlank() }
                ?.let { gson.fromJson(it, LoginVisualSnapshot::class.java) }
        }.getOrNull()
            ?.takeIf { hasRequiredLocalFiles(it) && LoginVisualSnapshotPolicy.isValid(it, nowMs) }
        snapshot?.let { memorySnapshot = it }
        StartupPerf.mark("login_snapshot_applied source=${if (snapshot != null) "disk" else "fallback"}")
        return snapshot
    }

    fun refreshBrandingAsync(context: Context, logoUrl: String?) {
        val sanitizedLogoUrl = LoginVisualSnapshotPolicy.sanitizeUrl(logoUrl) ?: return
        synchronized(lock) {
            // A repeat of the URL in flight returns at once, while a different URL replaces the
            // marker, so two refresh threads can run together.
            if (brandingRefreshUrl == sanitizedLogoUrl) return
            brandingRefreshUrl = sanitizedLogoUrl
        }
        Thread {
            try {
                // The thread keeps the application context rather than the caller's context.
                refreshBranding(context.applicationContext, sanitizedLogoUrl)
            } finally {
                synchronized(lock) {
                    // Clears the marker only if no newer URL has replaced it in the meantime.
                    if (brandingRefreshUrl == sanitizedLogoUrl) brandingRefreshUrl = null
                }
            }
        }.start()
    }

    fun refreshBranding(context: Context, logoUrl: String): Boolean {
        StartupPerf.mark("branding_refresh_start")
        val existing = load(context)
        // Nothing is downloaded when the stored logo already has this exact URL and its file still
        // exists.
        if (existing?.logoFilePath?.let { File(it).exists() } == true && existing.logoUrl == logoUrl) {
            StartupPerf.mark("branding_refresh_result changed=false valid=true")
            return true
        }

        val logoFile = downloadImage(
            url = logoUrl,
            target = File(ensureCacheDir(context), "logo_${safeName(logoUrl)}.img")
        )
        if (logoFile == null) {
            StartupPerf.mark("branding_refresh_result changed=false valid=false")
            return false
        }
        val base = existing ?: emptySnapshot()
        val success = saveManifest(
            context,
            base.copy(
                logoUrl = logoUrl,
                logoFilePath = logoFile.absolutePath,
                updatedAtMs = System.currentTimeMillis(),
                fingerprint = LoginVisualSnapshotPolicy.fingerprint(
                    existing?.backdropUrl,
                    existing?.posterUrls.orEmpty(),
                    logoUrl
                )
            )
        )
        StartupPerf.mark("branding_refresh_result changed=$success valid=$success")
        return success
    }

    fun save(context: Context, snapshot: LoginVisualSnapshot): Boolean {
        return saveManifest(context, snapshot)
    }

    fun saveTmdb(context: Context, movies: List<TmdbMovie>, imageUrl: (String?, String) -> String?): Boolean {
        // Movies beyond MAX_POSTERS are ignored; an empty input fails without touching storage.
        val selected = movies.take(LoginVisualSnapshotPolicy.MAX_POSTERS)
        if (selected.isEmpty()) {
            StartupPerf.mark("tmdb_refresh_result changed=false valid=false reason=empty")
            return false
        }
        val existing = load(context)
        val cacheDir = ensureCacheDir(context)
        val copiedMovies = mutableListOf<LoginVisualMovieSnapshot>()
        val posterUrls = mutableListOf<String>()
        val posterPaths = mutableListOf<String>()
        var backdropUrl: String? = null
        var backdropPath: String? = null

        // For each movie, a w780 backdrop and a w342 poster are requested, and a null or
        // unsanitizable URL skips that image.
        selected.forEachIndexed { index, movie ->
            val remoteBackdrop = LoginVisualSnapshotPolicy.sanitizeUrl(imageUrl(movie.backdrop_path, "w780"))
            val remotePoster = LoginVisualSnapshotPolicy.sanitizeUrl(imageUrl(movie.poster_path, "w342"))
            val backdropFile = remoteBackdrop?.let {
                downloadImage(it, File(cacheDir, "tmdb_backdrop_${index}_${safeName(it)}.img"))
            }
            val posterFile = remotePoster?.let {
                downloadImage(it, File(cacheDir, "tmdb_poster_${index}_${safeName(it)}.img"))
            }
            // Only the first successful backdrop is kept; for example, if movie 0's backdrop fails
            // and movie 1's succeeds, movie 1's is used.
            if (backdropPath == null && remoteBackdrop != null && backdropFile != null) {
                backdropUrl = remoteBackdrop
                backdropPath = backdropFile.absolutePath
            }
            if (remotePoster != null && posterFile != null) {
                posterUrls.add(remotePoster)
                posterPaths.add(posterFile.absolutePath)
            }
            // A movie with neither image downloaded is left out of the stored list.
            if (backdropFile != null || posterFile != null) {
                copiedMovies.add(
                    LoginVisualMovieSnapshot(
                        title = movie.title,
                        overview = movie.overview,
                        backdropUrl = remoteBackdrop,
                        backdropFilePath = backdropFile?.absolutePath,
                        posterUrl = remotePoster,
                        posterFilePath = posterFile?.absolutePath
                    )
                )
            }
        }

        // At least one backdrop and one poster must have downloaded; otherwise nothing is saved.
        if (backdropPath == null || posterPaths.isEmpty()) {
            StartupPerf.mark("tmdb_refresh_result changed=false valid=false reason=image_download")
            return false
        }
        // Logo fields are carried over from the existing snapshot, and the existing logo URL also
        // enters the fingerprint.
        val base = existing ?: emptySnapshot()
        val success = saveManifest(
            context,
            base.copy(
                backdropUrl = backdropUrl,
                backdropFilePath = backdropPath,
                posterUrls = posterUrls,
                posterFilePaths = posterPaths,
                movies = copiedMovies,
                updatedAtMs = System.currentTimeMillis(),
                fingerprint = LoginVisualSnapshotPolicy.fingerprint(
                    backdropUrl,
                    posterUrls,
                    existing?.logoUrl
                )
            )
        )
        StartupPerf.mark("tmdb_refresh_result changed=$success valid=$success posters=${posterPaths.size}")
        return success
    }

    private fun saveManifest(context: Context, snapshot: LoginVisualSnapshot): Boolean {
        // Validation runs before writing, so a snapshot with missing files or one that fails the
        // policy is never persisted.
        if (!hasRequiredLocalFiles(snapshot) || !LoginVisualSnapshotPolicy.isValid(snapshot, System.currentTimeMillis())) {
            return false
        }
        val committed = runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_MANIFEST, gson.toJson(snapshot))
                .commit()
        }.getOrDefault(false)
        // Memory is updated only after the disk write succeeds, so memory never holds an unsaved
        // snapshot.
        if (committed) memorySnapshot = snapshot
        return committed
    }

    /**
     * Blank paths pass; every poster path must exist. Only existence is checked, not file size.
     */
    private fun hasRequiredLocalFiles(snapshot: LoginVisualSnapshot): Boolean {
        val logoOk = snapshot.logoFilePath.isNullOrBlank() || File(snapshot.logoFilePath).exists()
        val backdropOk = snapshot.backdropFilePath.isNullOrBlank() || File(snapshot.backdropFilePath).exists()
        val postersOk = snapshot.posterFilePaths.all { File(it).exists() }
        val moviesOk = snapshot.movies.all { movie ->
            (movie.backdropFilePath.isNullOrBlank() || File(movie.backdropFilePath).exists()) &&
                (movie.posterFilePath.isNullOrBlank() || File(movie.posterFilePath).exists())
        }
        return logoOk && backdropOk && postersOk && moviesOk
    }

    /**
     * Base used when nothing is stored yet; every URL and path is empty, and the fingerprint is
     * built from those empty values.
     */
    private fun emptySnapshot(): LoginVisualSnapshot = LoginVisualSnapshot(
        backdropUrl = null,
        backdropFilePath = null,
        posterUrls = emptyList(),
        posterFilePaths = emptyList(),
        movies = emptyList(),
        updatedAtMs = System.currentTimeMillis(),
        fingerprint = LoginVisualSnapshotPolicy.fingerprint(null, emptyList())
    )

    /**
     * Lives under filesDir; a failed mkdirs is not reported and shows up later as download
     * failures.
     */
    private fun ensureCacheDir(context: Context): File =
        File(context.filesDir, "login_visual_snapshot").apply { mkdirs() }

    /**
     * The SHA-256 digest is rendered as two hex characters per byte and cut to 24 characters, that
     * is, the first 12 bytes.
     */
    private fun safeName(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(24)

    // Downloads into a temporary file and moves it into place only when the image is complete and within the size limit.
    private fun downloadImage(url: String, target: File): File? {
        // An existing non-empty file is returned as is, without any check of its contents.
        if (target.exists() && target.length() > 0L) return target
        val temp = File(target.parentFile, "${target.name}.tmp")
        return try {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = true
            }
            val success = connection.inputStream.use { input ->
                FileOutputStream(temp).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var copied = 0L
                    var read = input.read(buffer)
                    // input.read returns -1 at end of stream, which ends the loop.
                    while (read > 0) {
                        copied += read
                        // Leaves the inner use block with false; the outer block then yields
                        // false, and the partial temp file is deleted below.
                        if (copied > MAX_IMAGE_BYTES) return@use false
                        output.write(buffer, 0, read)
                        read = input.read(buffer)
                    }
                    true
                }
            }
            // An empty response body counts as failure, just like an oversized one.
            if (!success || temp.length() <= 0L) {
                temp.takeIf(File::exists)?.delete()
                return null
            }
            // Removes any stale target so the rename can take its place.
            if (target.exists()) target.delete()
            if (temp.renameTo(target).also {
                    if (temp.exists()) temp.delete()
                }
            ) target else null
        } catch (_: Exception) {
            temp.takeIf(File::exists)?.delete()
            null
        } finally {
            // Whatever happened, no temp file is left behind.
            if (temp.exists()) temp.delete()
        }
    }
}
