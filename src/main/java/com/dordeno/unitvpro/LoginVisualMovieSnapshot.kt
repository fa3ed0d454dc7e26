package com.dordeno.unitvpro

/**
 * One movie entry, optionally cached on disk.
 */
data class LoginVisualMovieSnapshot(
    val title: String?,
    val overview: String?,
    val backdropUrl: String?,
    val backdropFilePath: String?,
    val posterUrl: String?,
    val posterFilePath: String?
)
