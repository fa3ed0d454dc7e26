/*
 * Describes one episode record decoded from JSON with Gson. The season and episode number fields
 * are read through LenientIntTypeAdapter, and the nested info object maps to EpisodeInfo.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so callers must handle null even though the defaults are empty
 * strings, zero or null.
 */
data class Episode(
    @SerializedName("id") val id: String? = "",
    @JsonAdapter(LenientIntTypeAdapter::class)
    @SerializedName("season") val season: Int? = 0,
    @JsonAdapter(LenientIntTypeAdapter::class)
    @SerializedName("episode_num") val episodeNum: Int? = 0,
    @SerializedName("title") val title: String? = "",
    @SerializedName("container_extension") val containerExtension: String? = "",
    @SerializedName("info") val info: EpisodeInfo? = null
)
