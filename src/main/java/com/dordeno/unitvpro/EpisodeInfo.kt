/*
 * Holds an episode's image, plot, duration and rating, each mapped from a JSON key.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * Duration and rating stay as strings and are never parsed into numbers.
 */
data class EpisodeInfo(
    @SerializedName("movie_image") val movieImage: String? = "",
    @SerializedName("plot") val plot: String? = "",
    @SerializedName("duration") val duration: String? = "",
    @SerializedName("rating") val rating: String? = ""
)
