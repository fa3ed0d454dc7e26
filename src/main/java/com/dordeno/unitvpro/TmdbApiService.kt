/*
 * Retrofit interface for the TMDB now-playing movie list, which defaults to Brazilian Portuguese
 * and page one.
 */
package com.dordeno.unitvpro

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface TmdbApiService {
    @GET("movie/now_playing")
    fun getNowPlaying(
        @Query("api_key") apiKey: String,
        @Query("language") language: String = "pt-BR",
        @Query("page") page: Int = 1
    ): Call<TmdbResponse>
}
