/*
 * Declares how a single movie entry from the Xtream VOD list is read from JSON, with lenient
 * adapters that accept loosely typed ids, category, added date and backdrop lists, and defaults
 * that fill any key the server leaves out.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class VodStream(
    @SerializedName("name") val name: String? = "",
    @SerializedName("stream_id") @JsonAdapter(LenientIntTypeAdapter::class) val streamId: Int = 0,
    @SerializedName("stream_icon") val streamIcon: String? = "",
    @JsonAdapter(LenientStringListTypeAdapter::class)
    @SerializedName("backdrop_path") val backdropPath: List<String>? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    @SerializedName("category_id") @JsonAdapter(LenientStringTypeAdapter::class) val categoryId: String? = null,
    @SerializedName("added") @JsonAdapter(LenientStringTypeAdapter::class) val added: String? = null
)
