/*
 * Settings screen that wires buttons to dialogs and actions: the live stream format is stored in
 * the "APP_PREFS" SharedPreferences, the player engine goes through PlaybackEnginePreference, and
 * there is a parental PIN change, a cache wipe and a manual update check. After each choice is
 * saved, the matching label is re-read from storage, so the screen shows what was actually stored.
 * Lifecycle hooks pass resume events to AppUpdateManager. On pause, StandbyHomeHelper may push the
 * task to the background when the screen is off.
 */
package com.dordeno.unitvpro

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.io.File

class SettingsActivity : AppCompatActivity() {

    /**
     * Read from UnitVApp.instance when the activity object is constructed, so that instance must
     * already exist before this screen is created.
     */
    private val repository: DataRepository = UnitVApp.instance.repository
    private val appPrefsName = "APP_PREFS"
    /**
     * Key for the chosen format string. getStreamFormat reports only ".m3u8" or ".ts", whatever is
     * stored under it.
     */
    private val streamFormatKey = "LIVE_STREAM_FORMAT"
    private val defaultStreamFormat = ".ts"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<View>(R.id.btn_back_settings).setOnClickListener { finish() }

        findViewById<View>(R.id.btn_change_password).setOnClickListener { showChangePasswordDialog() }
        findViewById<View>(R.id.btn_clear_cache).setOnClickListener { clearAppCache() }

        // Check updates
        findViewById<View>(R.id.btn_check_updates).setOnClickListener {
            AppUpdateManager.checkManually(this)
        }

        // Stream format
        updateStreamFormatLabel()
        findViewById<View>(R.id.btn_stream_format).setOnClickListener {
            showStreamFormatDialog()
        }

        // Player engine
        updatePlayerModeLabel()
        findViewById<View>(R.id.btn_player_mode).setOnClickListener {
            showPlayerModeDialog()
        }

        // getPackageInfo throws if the package cannot be resolved. In that case the label falls
        // back to "1.0".
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            findViewById<TextView>(R.id.tv_version_code).text = pInfo.versionName
        } catch (e: Exception) {
            findViewById<TextView>(R.id.tv_version_code).text = "1.0"
        }
    }

    private fun showStreamFormatDialog() {
        val options = arrayOf(".ts (nativo)", ".m3u8")
        // Any stored value other than ".m3u8" preselects index 0, matching the fallback in
        // getStreamFormat.
        val checkedIndex = if (getStreamFormat() == ".m3u8") 1 else 0
        AlertDialog.Builder(this)
            .setTitle("Fluxo de reprodução")
            .setSingleChoiceItems(options, checkedIndex) { dialog, which ->
                val selected = if (which == 1) ".m3u8" else ".ts"
                getSharedPreferences(appPrefsName, MODE_PRIVATE)
                    .edit()
                    .putString(streamFormatKey, selected)
                    .apply()
                // apply() writes to disk asynchronously, but the in-memory preferences change at
                // once, so the label read here already sees the new value.
                updateStreamFormatLabel()
                Toast.makeText(this, "Fluxo alterado para $selected", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .setNegativeButton("CANCELAR", null)
            .show()
    }

    private fun updateStreamFormatLabel() {
        findViewById<TextView>(R.id.tv_stream_format_value).text = getStreamFormat()
    }

    private fun getStreamFormat(): String {
        val saved = getSharedPreferences(appPrefsName, MODE_PRIVATE)
            .getString(streamFormatKey, defaultStreamFormat)
        // Normalises the stored value: a null or unrecognised string, such as "m3u8" without the
        // dot, is reported as ".ts".
        return if (saved == ".m3u8") ".m3u8" else ".ts"
    }

    private fun showPlayerModeDialog() {
        val options = arrayOf("ExoPlayer", "System Player")
        val values = arrayOf("exo", "system")
        val current = PlaybackEnginePreference.getMode(this)
        // indexOf gives -1 for a mode outside "exo" and "system". takeIf turns that into 0, so
        // ExoPlayer is preselected.
        val checkedIndex = values.indexOf(current).takeIf { it >= 0 } ?: 0

        AlertDialog.Builder(this)
            .setTitle("Player de reprodução")
            .setSingleChoiceItems(options, checkedIndex) { dialog, which ->
                PlaybackEnginePreference.setMode(this, values[which])
                updatePlayerModeLabel()
                Toast.makeText(
                    this,
                    "Player alterado para ${options[which]}",
                    Toast.LENGTH_SHORT
                ).show()
                dialog.dismiss()
            }
            .setNegativeButton("CANCELAR", null)
            .show()
    }

    private fun updatePlayerModeLabel() {
        findViewById<TextView>(R.id.tv_player_mode_value).text =
            PlaybackEnginePreference.getModeLabel(this)
    }

    override fun onResume() {
        super.onResume()
        // Lets AppUpdateManager react each time this screen returns to the foreground.
        AppUpdateManager.onActivityResumed(this)
    }

    override fun onPause() {
        super.onPause()
        // Skipped while finishing or during a configuration change; otherwise the task goes to the
        // background if the screen is off.
        StandbyHomeHelper.sendTaskHomeIfScreenOff(this)
    }

    private fun showChangePasswordDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Alterar Senha Parental")

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        // These padding values are raw pixels, not dp.
        layout.setPadding(50, 20, 50, 0)

        val inputCurrent = EditText(this)
        inputCurrent.hint = "Senha Atual"
        // Numeric keypad with masked input for both PIN fields.
        inputCurrent.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        layout.addView(inputCurrent)

        val inputNew = EditText(this)
        inputNew.hint = "Nova Senha"
        inputNew.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        layout.addView(inputNew)

        builder.setView(layout)

        builder.setPositiveButton("SALVAR") { _, _ ->
            val current = inputCurrent.text.toString()
            val newPass = inputNew.text.toString()
            // ParentalPin gives the PIN in force (the playlist's or the saved one, "0000" until a
            // PIN is saved) and keeps the change where that PIN lives.
            val storedPass = ParentalPin.current(this)

            // Plain string equality against the PIN in force. The positive button dismisses the
            // dialog on every outcome, so a wrong entry means reopening it.
            if (current == storedPass) {
                // ParentalPin takes exactly 4 digits.
                if (newPass.matches(Regex("[0-9]{4}"))) {
                    // Only reached for exactly four ASCII digits: "0420" passes, while "123" or
                    // "12a4" give the length toast.
                    ParentalPin.changeLocally(this, newPass)
                    Toast.makeText(this, "Senha alterada com sucesso!", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "A nova senha deve ter 4 dígitos.", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Senha atual incorreta.", Toast.LENGTH_SHORT).show()
            }
        }
        builder.setNegativeButton("CANCELAR", null)
        builder.show()
    }

    private fun clearAppCache() {
        try {
            // Removes the cache directory itself along with its contents. The clears run in order,
            // so if a later one throws, the earlier ones stay done, the rest are skipped and the
            // error toast is shown.
            cacheDir?.takeIf { it.isDirectory }?.let { deleteDir(it) }
            repository.clearLocalSessionCache(this)
            HistoryManager.clearAllSessionData(this)
            FavoriteManager.clearAll(this)
            PlaybackProgressStore.clearAll(this)
            Toast.makeText(this, "Cache, histórico, progresso e favoritos limpos!", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(this, "Erro ao limpar cache.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Depth-first delete that stops at the first child it cannot remove, leaving the remaining
     * siblings in place. It returns false for null or for a path that is neither file nor
     * directory. clearAppCache ignores the result.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            // list() can return null on an I/O error. Then no children are visited, and the
            // directory delete below fails if the directory is not empty.
            val children = dir.list()
            children?.indices?.forEach { index ->
                if (!deleteDir(File(dir, children[index]))) return false
            }
            return dir.delete()
        } else if (dir != null && dir.isFile) {
            return dir.delete()
        }
        return false
    }
}
