package com.dordeno.unitvpro

import android.content.Context

/**
 * Resolves each movie's image URL through the activity from its TMDB path and size.
 */
internal class LoginVisualSnapshotSaver(
    private val appContext: Context,
    private val movies: List<TmdbMovie>,
    private val activity: LoginActivity
) {
    fun run() {
        LoginVisualSnapshotRepository.saveTmdb(appContext, movies) { path, size ->
            activity.getTmdbImageUrl(path, size)
        }
    }
}
