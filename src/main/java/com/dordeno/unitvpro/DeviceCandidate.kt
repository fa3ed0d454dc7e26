/*
 * Holds one device candidate record parsed from JSON, with SerializedName mapping the snake_case
 * keys candidate_id, created_at and progress_receipt.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

data class DeviceCandidate(
    @SerializedName("candidate_id") val id: String,
    val mac: String,
    val generation: Long,
    val identity: String,
    val dns: String,
    val username: String,
    val password: String,
    @SerializedName("created_at") val createdAt: Long,
    val state: String,
    val receipt: String,
    val signature: String,
    @SerializedName("progress_receipt") val progressReceipt: String = ""
)
