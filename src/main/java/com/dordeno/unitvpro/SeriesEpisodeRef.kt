/*
 * Holds an episode reference: id, ext, and an optionally empty title.
 */
package com.dordeno.unitvpro

data class SeriesEpisodeRef(
    val id: String,
    val ext: String,
    val title: String = "",
)
