/*
 * Gson model of the "epg_listings" array. Its Kotlin default is an empty list, but the type allows
 * null.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

data class ShortEpgResponse(
    @SerializedName("epg_listings") val epgListings: List<EpgListing>? = emptyList()
)
