/*
 * Top-level Gson model that pairs a VOD item's info with its movie_data.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

data class VodInfoResponse(
    @SerializedName("info")
    val info: VodInfo? = null,
    @SerializedName("movie_data")
    val movieData: MovieData? = null
)
