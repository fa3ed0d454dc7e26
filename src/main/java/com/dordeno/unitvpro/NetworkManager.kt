/*
 * Owns the app's HTTP clients. Xtream APIs are built once per server base and send every request
 * through AccountCallFactory, so calls are authorized, tracked and dropped per account
 * generation. The panel API uses a plain client, because panel calls happen before an account is
 * authorized. The EPG client allows long reads for streamed XMLTV bodies.
 */
package com.dordeno.unitvpro

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetworkManager(context: Context, private val dnsManager: DnsManager) {
    private val xtreamClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val panelClient: OkHttpClient = xtreamClient.newBuilder()
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    val epgOkHttpClient: OkHttpClient = xtreamClient.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    val footballOkHttpClient: OkHttpClient = xtreamClient.newBuilder()
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    val streamingOkHttpClient: OkHttpClient = xtreamClient.newBuilder()
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val xtreamApis = ConcurrentHashMap<String, XtreamApiService>()
    private val panelApis = ConcurrentHashMap<String, PanelApiService>()

    /** The base is normalised by AccountSession.base, which throws for URLs that are not a bare server. */
    fun getXtreamApi(dns: String): XtreamApiService {
        val base = AccountSession.base(dns) + "/"
        return xtreamApis.getOrPut(base) {
            Retrofit.Builder()
                .baseUrl(base)
                .callFactory(AccountCallFactory(xtreamClient))
                // Callbacks on the main thread, as Retrofit does by itself only on Dalvik.
                .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(XtreamApiService::class.java)
        }
    }

    fun getPanelApi(baseUrl: String): PanelApiService = panelApis.getOrPut(baseUrl) {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(panelClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PanelApiService::class.java)
    }
}
