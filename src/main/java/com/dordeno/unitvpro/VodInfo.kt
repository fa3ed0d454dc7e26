/*
 * Gson model of a VOD item's descriptive metadata, wrapped by VodInfoResponse under "info". Every
 * field is nullable, and every field except the list defaults to an empty string.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class VodInfo(
    @SerializedName("plot")
    val plot: String? = "",
    @SerializedName("cast")
    val cast: String? = "",
    @SerializedName("director")
    val director: String? = "",
    @SerializedName("genre")
    val genre: String? = "",
    @SerializedName("releaseDate")
    val releaseDate: String? = "",
    @SerializedName("rating")
    val rating: String? = "",
    @SerializedName("duration")
    val duration: String? = "",
    @SerializedName("movie_image")
    val movieImage: String? = "",
    @SerializedName("cover")
    val cover: String? = "",
    @SerializedName("backdrop_path")
    @JsonAdapter(LenientStringListTypeAdapter::class)
    val backdropPath: List<String>? = emptyList()
)
