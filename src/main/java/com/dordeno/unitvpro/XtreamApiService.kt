/*
 * Retrofit description of the Xtream player_api.php endpoints. Every call carries the username and
 * password as query strings; the action is a query string too, with a default where callers leave
 * it out. The suspend variants return the whole Response so the catalog loaders can read the HTTP
 * status themselves.
 */
package com.dordeno.unitvpro

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface XtreamApiService {
    /** The login has no action; the reply carries user_info and server_info. */
    @GET("player_api.php")
    fun login(
        @Query("username") username: String,
        @Query("password") password: String
    ): Call<LoginResponse>

    @GET("player_api.php")
    suspend fun getLiveCategoriesSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_categories"
    ): Response<List<Category>>

    @GET("player_api.php")
    suspend fun getLiveStreamsSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_streams"
    ): Response<List<LiveStream>>

    @GET("player_api.php")
    suspend fun getVodCategoriesSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_vod_categories"
    ): Response<List<Category>>

    @GET("player_api.php")
    suspend fun getVodStreamsSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_vod_streams"
    ): Response<List<VodStream>>

    @GET("player_api.php")
    suspend fun getSeriesCategoriesSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_series_categories"
    ): Response<List<Category>>

    @GET("player_api.php")
    suspend fun getSeriesSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_series"
    ): Response<List<SeriesStream>>

    @GET("player_api.php")
    fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
        @Query("category_id") categoryId: String?
    ): Call<List<VodStream>>

    @GET("player_api.php")
    fun getSeries(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
        @Query("category_id") categoryId: String?
    ): Call<List<SeriesStream>>

    @GET("player_api.php")
    fun getVodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
        @Query("vod_id") vodId: Int
    ): Call<VodInfoResponse>

    @GET("player_api.php")
    fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
        @Query("series_id") seriesId: Int
    ): Call<SeriesInfoResponse>

    /** The stream id comes third, so the action follows it with its fixed value. */
    @GET("player_api.php")
    fun getTableEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: Int,
        @Query("action") action: String = "get_simple_data_table"
    ): Call<ShortEpgResponse>
}
