/*
 * Gson model for one series entry in a listing; three fields use lenient adapters and the rest use
 * Gson's default parsing.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class SeriesStream(
    @SerializedName("name") val name: String? = "",
    @JsonAdapter(LenientIntTypeAdapter::class)
    @SerializedName("series_id") val seriesId: Int = 0,
    @SerializedName("cover") val cover: String? = "",
    @JsonAdapter(LenientStringListTypeAdapter::class)
    @SerializedName("backdrop_path") val backdropPath: List<String>? = null,
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("added") val added: String? = null,
    @SerializedName("last_modified") val lastModified: String? = null
)
