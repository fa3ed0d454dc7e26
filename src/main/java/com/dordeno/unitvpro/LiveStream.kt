/*
 * Describes one live stream as Gson reads it from JSON, mapping the snake_case keys to Kotlin
 * properties.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * The stream_id, epg_channel_id and category_id fields go through the lenient adapters instead of
 * Gson's default conversion.
 */
data class LiveStream(
    @SerializedName("name") val name: String? = "",
    @SerializedName("stream_id") @JsonAdapter(LenientIntTypeAdapter::class) val streamId: Int = 0,
    @SerializedName("stream_icon") val streamIcon: String? = "",
    @SerializedName("epg_channel_id") @JsonAdapter(LenientStringTypeAdapter::class) val epgChannelId: String? = null,
    @SerializedName("category_id") @JsonAdapter(LenientStringTypeAdapter::class) val categoryId: String? = null
)
