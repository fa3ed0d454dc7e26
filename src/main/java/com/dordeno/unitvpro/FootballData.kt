/*
 * Loads football game listings from a JSON API, checks them and keeps successful bodies in shared
 * preferences. Keys are built from the current São Paulo date plus the route. route builds a
 * relative path, fetch prepends BASE and enqueues the request, and decode checks api_version and
 * the shape of data. store writes the body and evicts old entries, and the callback is posted to
 * the main thread unless the call was cancelled. cached reads a body back and marks it fresh
 * inside its refresh window. text, score, status and imageUrl turn game fields into display
 * values.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object FootballData {
    const val BASE = "https://sports-data.example/api/v1/"
    /**
     * fresh is true only when the age in milliseconds is in [0, refresh window).
     */
    data class Cached(val json: JSONObject, val savedAt: Long, val fresh: Boolean)

    private fun getClient(): OkHttpClient {
        return UnitVApp.instance.networkManager.footballOkHttpClient
    }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Defaults to 60 and is clamped to at least 1 and at most Long.MAX_VALUE / 1000, so the "*
     * 1000" in cached cannot overflow; 0 becomes 1, a 1000 ms window.
     */
    fun seconds(json: JSONObject) = json.optLong("refresh_after_seconds", 60).coerceIn(1, Long.MAX_VALUE / 1000)

    fun date(time: Long = System.currentTimeMillis()): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
        // this runs on both OkHttp and main threads.
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
        }.format(Date(time))
    }

    fun route(tomorrow: Boolean, page: Int, competition: Int?, status: String?, featured: Boolean): String {
        // Example: tomorrow=false, page=2, competition=null, status="live", featured=true gives
        // "games/today?page=2&limit=20&status=live&featured=1" once BASE is removed.
        val builder = "${BASE}${if (tomorrow) "games/upcoming" else "games/today"}".toHttpUrl().newBuilder()
            .addQueryParameter("page", page.toString())
            .addQueryParameter("limit", "20")
        if (tomorrow) builder.addQueryParameter("days", "1")
        competition?.let { builder.addQueryParameter("competition", it.toString()) }
        status?.let { builder.addQueryParameter("status", it) }
        if (featured) builder.addQueryParameter("featured", "1")
        return builder.build().toString().removePrefix(BASE)
    }

    private fun key(route: String): String {
        // Prefixing the date makes keys change at São Paulo midnight, so entries saved on earlier
        // days are no longer found.
        val bytes = MessageDigest.getInstance("SHA-256").digest((date() + route).toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun cached(context: Context, route: String): Cached? {
        return try {
            // A missing entry or any parse failure yields null, not an exception.
            val json = context.getSharedPreferences("football_public_cache", Context.MODE_PRIVATE).getString(key(route), null) ?: return null
            val item = JSONObject(json)
            val body = item.getJSONObject("body")
            val saved = item.getLong("at")
            // A negative age, such as after the clock moves back, counts as stale.
            Cached(body, saved, System.currentTimeMillis() - saved in 0 until seconds(body) * 1000)
        } catch (_: Exception) { null }
    }

    private fun store(context: Context, route: String, body: JSONObject) {
        val prefs = context.getSharedPreferences("football_public_cache", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // At 24 or more entries, the 6 with the oldest "at" are removed, and unparseable ones sort
        // first as 0; with exactly 24 stored, the new write leaves 19.
        if (prefs.all.size >= 24) prefs.all.entries.sortedBy {
            runCatching { JSONObject(it.value as String).optLong("at") }.getOrDefault(0L)
        }.take(6).forEach { editor.remove(it.key) }
        editor.putString(key(route), JSONObject().put("at", System.currentTimeMillis()).put("body", body).toString()).apply()
    }

    fun fetch(
        context: Context,
        route: String,
        done: (JSONObject?, String?) -> Unit,
        callFactory: Call.Factory = getClient()
    ): Call {
        // Rejects routes that contain a colon, start with a slash or contain "..", throwing
        // IllegalArgumentException before any request is made.
        require(!route.contains(":") && !route.startsWith("/") && ".." !in route)
        FootballDebug.request(route)
        val call = callFactory.newCall(Request.Builder().url(BASE + route)
            .header("Accept", "application/json")
            .cacheControl(CacheControl.FORCE_NETWORK)
            .build())
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                FootballDebug.log("source=network discard=${if (call.isCanceled()) "cancelled" else "connection_failure"} cache=preserved")
                // If the call was cancelled, done is never invoked.
                handler.post { if (!call.isCanceled()) done(null, "Não foi possível atualizar. Verifique a conexão.") }
            }

            override fun onResponse(call: Call, response: Response) {
                var parsed: JSONObject? = null
                var failed: String? = null
                response.use {
                    try {
                        FootballDebug.log("source=${if (response.networkResponse != null || response.cacheResponse == null) "network" else "cache"} http=${response.code}")
                        // This turns into "http_status" below, because takeIf fails whenever the
                        // response was not successful.
                        if (!response.isSuccessful) throw IOException("http")
                        // Reads the body, a missing body counts as "empty".
                        val raw = response.body?.byteStream()?.use { input ->
                            ByteArrayOutputStream().also { output ->
                                val buffer = ByteArray(8192)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // The size is checked before writing, so the buffer never
                                    // holds more than 2,000,000 bytes.
                                    if (output.size() + read > 2_000_000) throw IOException("limit")
                                    output.write(buffer, 0, read)
                                }
                            }.toByteArray()
                        } ?: throw IOException("empty")
                        val json = String(raw)
                        parsed = decode(json, route)
                        val games = parsed!!.optJSONArray("data")
                        // Logs 1 when data is not an array, as for a single-game object.
                        FootballDebug.log("source=network received=${games?.length() ?: 1} discard=none")
                        // Only bodies that pass decode are stored, and only if the call is still
                        // active.
                        if (!call.isCanceled()) store(context.applicationContext, route, parsed!!)
                    } catch (error: Exception) {
                        // Example: api_version 2 gives an IllegalArgumentException with message
                        // "api_version", which is logged as "api_version".
                        val reason = when (error) {
                            is IllegalArgumentException -> if (error.message == "api_version") "api_version" else "data_type"
                            is JSONException -> "invalid_json"
                            // "limit" marks the 2 MB response-body ceiling.
                            is IOException -> if (error.message == "limit") "body_limit" else "body_read_failure"
                            else -> "body_read_failure"
                        }.takeIf { response.isSuccessful } ?: "http_status"
                        FootballDebug.log("discard=$reason cache=preserved")
                        parsed = null
                        failed = "Não foi possível atualizar os jogos."
                    }
                }
                handler.post { if (!call.isCanceled()) done(parsed, failed) }
            }
        })
        return call
    }

    fun decode(raw: String, route: String): JSONObject {
        val parsed = JSONObject(raw)
        // Only a whole route like "games/42" expects a data object; a route with a query string or
        // "games/0" expects an array.
        val valid = if (Regex("games/[1-9][0-9]*").matches(route)) parsed.opt("data") is JSONObject else parsed.opt("data") is JSONArray
        require(parsed.optInt("api_version") == 1) { "api_version" }
        require(valid) { "data_type" }
        return parsed
    }

    /**
     * Returns null for a missing key, a JSON null or a blank string.
     */
    fun text(o: JSONObject?, key: String): String? =
        if (o == null || o.isNull(key)) null else o.optString(key).takeIf { it.isNotBlank() }

    fun score(g: JSONObject): String? {
        val s = g.optJSONObject("score")
        return when {
            // Both sides must be non-null, for example {"home":2,"away":1} gives "2 × 1".
            s == null || s.isNull("home") || s.isNull("away") -> null
            else -> "${s.optInt("home")} × ${s.optInt("away")}"
        }
    }

    fun status(g: JSONObject): String {
        val status = when (g.optString("status")) {
            "scheduled" -> "Agendado"
            "live" -> "Ao vivo"
            "halftime" -> "Intervalo"
            "finished" -> "Encerrado"
            "postponed" -> "Adiado"
            "cancelled" -> "Cancelado"
            "suspended" -> "Suspenso"
            else -> "Status não informado"
        }
        val minute = if (g.isNull("minute")) null else g.optInt("minute")
        val extra = if (g.isNull("extra")) "" else " +${g.optInt("extra")}"
        // The minute is appended only for live or halftime; live, minute 45 and extra 2 give "Ao
        // vivo • 45' +2".
        return status + if (minute != null && g.optString("status") in listOf("live", "halftime")) " • $minute'$extra" else ""
    }

    /**
     * Resolves raw against BASE and keeps it only if it is https on BASE's host and port 443, has
     * a path under /api/v1/ and carries no credentials. "teams/1.png" passes, while "/img/a.png"
     * fails the path check, and any exception gives null.
     */
    fun imageUrl(raw: String?): String? = runCatching {
        if (raw.isNullOrBlank()) return@runCatching null
        val base = BASE.toHttpUrl()
        val url = base.resolve(raw) ?: return@runCatching null
        url.takeIf {
            it.scheme == "https" && it.host == base.host && it.port == 443 &&
                it.encodedPath.startsWith("/api/v1/") && it.username.isEmpty() && it.password.isEmpty()
        }?.toString()
    }.getOrNull()
}
