/*
 * Gson model pairing a SeriesInfo with episode lists grouped under string keys.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

data class SeriesInfoResponse(
    @SerializedName("info") val info: SeriesInfo? = null,
    @SerializedName("episodes") val episodes: Map<String, List<Episode>>? = emptyMap()
)
