package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * Entidade de domínio para um evento individual da grade EPG.
 */
data class EpgListing(
    @SerializedName("id") val id: String? = "",
    @SerializedName("epg_id") val epgId: String? = "",
    @SerializedName("title") val title: String? = "",
    @SerializedName("start") val start: String? = "",
    @SerializedName("end") val end: String? = "",
    @SerializedName("description") val description: String? = "",
    @SerializedName("start_timestamp") val startTimestamp: Long? = 0,
    @SerializedName("stop_timestamp") val stopTimestamp: Long? = 0
)
