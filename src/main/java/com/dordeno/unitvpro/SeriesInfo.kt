/*
 * Gson model for a series' descriptive details. Every parameter has a default, so keys missing
 * from the JSON keep those values, while an explicit JSON null still gives null.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class SeriesInfo(
    @SerializedName("name") val name: String? = "",
    @SerializedName("cover") val cover: String? = "",
    @SerializedName("plot") val plot: String? = "",
    @SerializedName("cast") val cast: String? = "",
    @SerializedName("director") val director: String? = "",
    @SerializedName("genre") val genre: String? = "",
    @SerializedName("releaseDate") val releaseDate: String? = "",
    @SerializedName("rating") val rating: String? = "",
    @JsonAdapter(LenientStringListTypeAdapter::class)
    @SerializedName("backdrop_path") val backdropPath: List<String>? = emptyList()
)
