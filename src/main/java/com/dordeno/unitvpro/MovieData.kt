/*
 * Gson model for a movie entry; stream_id is read through LenientIntTypeAdapter, and name and
 * container_extension default to empty strings.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class MovieData(
    @SerializedName("stream_id")
    @JsonAdapter(LenientIntTypeAdapter::class)
    val streamId: Int = 0,
    @SerializedName("container_extension")
    val containerExtension: String? = "",
    @SerializedName("name")
    val name: String? = ""
)
