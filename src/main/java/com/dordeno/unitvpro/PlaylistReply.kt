/*
 * Gson model of a playlist server reply: status, saved playlists, the selected id and support
 * contact settings, with snake_case JSON names mapped.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

data class PlaylistReply(
    val ok: Boolean = false,
    val code: String = "",
    @SerializedName("selected_id") val selectedId: String? = null,
    val playlists: List<SavedPlaylist> = emptyList(),
    @SerializedName("support_whatsapp") val supportWhatsapp: String? = null,
    @SerializedName("support_qr_enabled") val supportQrEnabled: Boolean = false,
    @SerializedName("support_qr_code_url") val supportQrCodeUrl: String? = null,
)
