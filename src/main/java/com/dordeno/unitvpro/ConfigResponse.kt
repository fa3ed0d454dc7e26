/*
 * Holds the server configuration that Gson deserializes: a required status and optional fields for
 * the DNS list, signature, branding image URLs, support contact and feature links. The global
 * message and games URL each accept several alternate JSON key spellings.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * Properties without SerializedName are matched by their own names under Gson's default naming,
 * such as app_logo or support_whatsapp.
 */
data class ConfigResponse(
    val dns: List<String>?,
    val status: String,
    @SerializedName("server_sig") val serverSig: String?,
    
    val app_logo: String?,
    val app_background: String?,
    
    // message_global é a chave principal; os demais nomes são aceitos como alias.
    @SerializedName(
        value = "message_global",
        alternate = [
            "global_message", "messageGlobal", "alert", "alerta", "mensagem",
            "mensagem_global", "aviso", "notice"
        ]
    )
    val messageGlobal: String?,
    val support_whatsapp: String?,
    val events_url: String?,
    @SerializedName(
        value = "games_url",
        alternate = ["jogos_url", "url_jogos", "gamesUrl", "jogosUrl", "url_games", "game_url", "jogos_do_dia_url"]
    )
    val gamesUrl: String?,
    val news_banner_url: String?,

    @SerializedName("playlist_protocol")
    val playlistProtocol: Int = 0
)
