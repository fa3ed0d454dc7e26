/*
 * Retrofit description of the panel's api.php endpoints. GET calls carry their action and
 * arguments as query strings and return Call objects to execute or enqueue. The POST calls are
 * suspend functions that send form fields, with the action fixed in the path. Every GET call
 * except registerManualLogin sends app_id, apk_sig, ts, nonce and sig alongside its payload.
 */
package com.dordeno.unitvpro

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Tag

interface PanelApiService {
    @GET("api.php")
    fun getConfig(
        @Query("action") action: String = "get_config",
        @Query("app_id") appId: String,
        @Query("apk_sig") apkSignature: String,
        @Query("ts") timestamp: Long,
        @Query("nonce") nonce: String,
        @Query("sig") signature: String
    ): Call<ConfigResponse>

    /**
     * candidate_protocol defaults to 2 and authorization_epoch to an empty string, so callers may
     * omit both.
     */
    @GET("api.php")
    fun checkMac(
        @Query("action") action: String = "check_mac",
        @Query("mac") mac: String,
        @Query("app_id") appId: String,
        @Query("apk_sig") apkSignature: String,
        @Query("ts") timestamp: Long,
        @Query("nonce") nonce: String,
        @Query("sig") signature: String,
        @Query("candidate_protocol") candidateProtocol: Int = 2,
        @Query("authorization_epoch") authorizationEpoch: String = ""
    ): Call<MacResponse>

    /**
     * Uses the same action as registerManualLogin but adds the signing fields. It requires
     * authorization_epoch and account_identity, and returns the raw body for the caller to parse.
     */
    @GET("api.php")
    fun registerDeviceLogin(
        @Query("action") action: String = "register_device_login",
        @Query("mac") mac: String,
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("dns") dns: String,
        @Query("expiry_date") expiry: String,
        @Query("app_id") appId: String,
        @Query("apk_sig") apkSignature: String,
        @Query("ts") timestamp: Long,
        @Query("nonce") nonce: String,
        @Query("sig") signature: String,
        @Query("candidate_protocol") candidateProtocol: Int = 2,
        @Query("authorization_epoch") authorizationEpoch: String,
        @Query("account_identity") accountIdentity: String
    ): Call<ResponseBody>

    /**
     * Sends the same register_device_login action without app_id, apk_sig, ts, nonce or sig, and
     * by default marks the device authenticated and active with 1.
     */
    @GET("api.php")
    fun registerManualLogin(
        @Query("action") action: String = "register_device_login",
        @Query("mac") mac: String,
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("dns") dns: String,
        @Query("expiry_date") expiry: String,
        @Query("device_authenticated") authenticated: Int = 1,
        @Query("device_active") active: Int = 1
    ): Call<ResponseBody>

    /**
     * Each FieldMap entry becomes one form-encoded body field, while the action stays in the URL
     * query.
     */
    @FormUrlEncoded
    @POST("api.php?action=report_device_candidate")
    suspend fun reportDeviceCandidate(
        @FieldMap candidate: Map<String, String>
    ): Response<CandidateResult>

    @FormUrlEncoded
    @POST("api.php?action=ack_device_candidate")
    suspend fun ackDeviceCandidate(
        @FieldMap ack: Map<String, String>
    ): Response<CandidateResult>

    @FormUrlEncoded
    @POST("api.php?action=playlists")
    suspend fun playlists(
        @FieldMap request: Map<String, String>
    ): Response<PlaylistEnvelope>

    @FormUrlEncoded
    @POST("api.php?action=sync_xtream_expiry")
    suspend fun syncXtreamExpiry(
        @FieldMap fields: Map<String, String>,
        @Tag scope: ExpiryOnlyRequest
    ): Response<ExpirySyncResponse>
}
