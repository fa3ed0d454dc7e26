/*
 * OkHttp callback for the version.json query. It checks the HTTP status and body, parses the
 * update info, compares it with the installed version code, validates the APK URL and finally
 * posts the update dialog. Every exit path clears AppUpdateManager.queryInFlight. The manual flag
 * only controls whether the outcome is also reported to the user as a toast. UI work is posted
 * through runOnUiThread, and the activity is checked again when the posted code runs.
 */
package com.dordeno.unitvpro

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/** Callback da consulta ao version.json: exibe um aviso claro sem instalar sozinho. */
class CheckForUpdateCallback(
    private val manual: Boolean,
    private val activity: AppCompatActivity,
    private val installedVersionCode: Long,
    private val canShowDialog: () -> Boolean
) : Callback {
    /**
     * Network failure: clears the flag and logs; a toast is shown only for a manual check.
     */
    override fun onFailure(call: Call, e: IOException) {
        AppUpdateManager.queryInFlight = false
        Log.w("UnitvUpdate", "Falha ao consultar atualizacao.", e)
        if (manual) {
            // The toast is skipped if the activity is no longer usable by the time the posted code
            // runs.
            activity.runOnUiThread {
                if (AppUpdateManager.isActivityUsable(activity)) {
                    AppUpdateManager.showToast(activity, "Falha ao consultar atualizacao. Tente novamente.")
                }
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early returns and the thrown
        // exceptions.
        response.use { res ->
            try {
                // A non-2xx status becomes an IOException handled by the catch below, so it gets
                // the same failure toast as a network error.
                if (!res.isSuccessful) throw IOException("HTTP ${res.code}")
                // A null body and a blank body are both treated as failures.
                val body = res.body?.string()
                    ?: throw IOException("version.json vazio")
                if (body.isBlank()) throw IOException("version.json vazio")

                // Malformed JSON throws a JSONException here, also caught below.
                val info = AppUpdateManager.parseAppUpdateInfo(JSONObject(body))
                AppUpdateManager.queryInFlight = false
                // A non-positive versionCode or a blank URL counts as no update available, not as
                // an error.
                if (info.versionCode <= 0 || info.apkUrl.isBlank()) {
                    if (manual) {
                        activity.runOnUiThread {
                            if (AppUpdateManager.isActivityUsable(activity)) {
                                AppUpdateManager.showToast(activity, "Seu aplicativo ja esta na versao mais recente.")
                            }
                        }
                    }
                    return
                }
                // Example: installed 42 with remote 42 reports up to date, while remote 43
                // continues to URL validation.
                if (info.versionCode <= installedVersionCode) {
                    if (manual) {
                        activity.runOnUiThread {
                            if (AppUpdateManager.isActivityUsable(activity)) {
                                AppUpdateManager.showToast(activity, "Seu aplicativo ja esta na versao mais recente.")
                            }
                        }
                    }
                    return
                }
                // An invalid URL goes to the catch, so a manual check reports a failure rather
                // than up to date.
                if (!AppUpdateManager.isValidHttpUrl(info.apkUrl)) {
                    throw IOException("apk_url invalida")
                }
                activity.runOnUiThread {
                    // Foreground state and canShowDialog are evaluated on the UI thread when the
                    // posted code runs; if either fails, the update is only logged and dropped.
                    if (AppUpdateManager.isActivityForeground(activity) && canShowDialog()) {
                        if (manual) {
                            AppUpdateManager.showToast(
                                activity,
                                "Nova versao disponivel."
                            )
                        }
                        AppUpdateManager.showAppUpdateDialog(activity, info)
                    } else {
                        Log.i("UnitvUpdate", "Atualizacao disponivel, mas a Activity nao esta pronta para dialogo.")
                    }
                }
            } catch (e: Exception) {
                // The catch may run after the flag was already cleared at 135; clearing it again
                // is harmless.
                AppUpdateManager.queryInFlight = false
                Log.w("UnitvUpdate", "version.json invalido ou indisponivel.", e)
                if (manual) {
                    activity.runOnUiThread {
                        if (AppUpdateManager.isActivityUsable(activity)) {
                            AppUpdateManager.showToast(activity, "Falha ao consultar atualizacao. Tente novamente.")
                        }
                    }
                }
            }
        }
    }
}
