/*
 * Persists at most one pending update operation as a JSON string under the fixed key "operation"
 * in private SharedPreferences. save overwrites it, read rebuilds a Pending from it, and clear
 * removes it.
 */
package com.dordeno.unitvpro

import android.content.Context
import org.json.JSONObject

object AppUpdateStore {
    private fun prefs(context: Context) =
        context.getSharedPreferences("pending_app_update", Context.MODE_PRIVATE)

    data class Pending(
        val update: AppUpdateManager.AppUpdateInfo,
        val downloadId: Long? = null,
        val ready: Boolean = false,
        val awaitingPermission: Boolean = false
    )

    /**
     * commit writes synchronously; if it returns false, check throws IllegalStateException instead
     * of losing the state silently.
     */
    fun save(context: Context, pending: Pending) {
        // A null downloadId goes through JSONObject.put(String, Object), which removes the
        // "download" key rather than storing a value.
        val payload = JSONObject()
            .put("version", pending.update.versionCode)
            .put("name", pending.update.versionName)
            .put("url", pending.update.apkUrl)
            .put("mandatory", pending.update.mandatory)
            .put("changelog", pending.update.changelog)
            .put("published", pending.update.publishedAt)
            .put("download", pending.downloadId)
            .put("ready", pending.ready)
            .put("permission", pending.awaitingPermission)
        val saved = prefs(context)
            .edit().putString("operation", payload.toString())
            .commit()
        check(saved) { "Nao foi possivel salvar o estado da atualizacao." }
    }

    /**
     * runCatching turns malformed JSON, a missing required key or a wrong type into null, the same
     * result as no saved operation.
     */
    fun read(context: Context): Pending? = runCatching {
        val raw = prefs(context).getString("operation", null) ?: return null
        val payload = JSONObject(raw)
        Pending(
            AppUpdateManager.AppUpdateInfo(
                payload.getInt("version"),
                payload.getString("name"),
                payload.getString("url"),
                payload.getBoolean("mandatory"),
                payload.getString("changelog"),
                payload.getString("published")
            ),
            if (payload.isNull("download")) null else payload.getLong("download"),
            payload.optBoolean("ready"),
            payload.optBoolean("permission")
        )
    }.getOrNull()

    fun clear(context: Context) {
        // The commit result is ignored here, unlike in save.
        prefs(context).edit().remove("operation").commit()
    }
}
