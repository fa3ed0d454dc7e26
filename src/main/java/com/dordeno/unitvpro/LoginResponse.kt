/*
 * Gson model of the login reply; user and server info may each be null.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("user_info") val userInfo: UserInfo? = null,
    @SerializedName("server_info") val serverInfo: ServerInfo? = null
)
