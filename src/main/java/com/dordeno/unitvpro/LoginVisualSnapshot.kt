package com.dordeno.unitvpro

/**
 * Disk-backed snapshot for login background and branding (logo + optional TMDB).
 * Branding with [logoFilePath] is valid even when [backdropFilePath] is null.
 */
data class LoginVisualSnapshot(
    val logoUrl: String? = null,
    val logoFilePath: String? = null,
    val backdropUrl: String?,
    val backdropFilePath: String? = null,
    val posterUrls: List<String>,
    val posterFilePaths: List<String> = emptyList(),
    /** Poster and backdrop per movie. */
    val movies: List<LoginVisualMovieSnapshot> = emptyList(),
    val updatedAtMs: Long,
    val version: Int = LoginVisualSnapshotPolicy.VERSION,
    val fingerprint: String =
        LoginVisualSnapshotPolicy.fingerprint(backdropUrl, posterUrls, logoUrl)
) {
    /**
     * A logo file alone is enough for branding, even with no backdrop.
     */
    fun hasLocalBranding(): Boolean = !logoFilePath.isNullOrBlank()

    /**
     * Any local image counts, including per-movie files when the top-level backdrop and poster
     * lists are empty.
     */
    fun hasLocalTmdb(): Boolean =
        !backdropFilePath.isNullOrBlank() ||
            posterFilePaths.isNotEmpty() ||
            movies.any { !it.backdropFilePath.isNullOrBlank() || !it.posterFilePath.isNullOrBlank() }
}
