/*
 * Holds one stored playlist's server address, credentials and optional settings; Gson maps the
 * snake_case JSON keys onto the three annotated fields.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * When built from Kotlin, it starts enabled, at revision 1 and parental revision 0.
 */
data class SavedPlaylist(
    val id: String,
    val name: String,
    val dns: String,
    val username: String,
    val password: String,
    @SerializedName("expiry_date") val expiryDate: String? = null,
    val enabled: Boolean = true,
    val revision: Int = 1,
    @SerializedName("epg_url") val epgUrl: String? = null,
    @SerializedName("parental_pin") val parentalPin: String? = null,
    @SerializedName("parental_revision") val parentalRevision: Int = 0
)
