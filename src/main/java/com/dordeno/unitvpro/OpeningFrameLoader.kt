/*
 * Chooses the login screen's opening logo. On the IO dispatcher it reads the saved visual
 * snapshot. When the snapshot's logo URL matches the panel URL and the cached file exists, it
 * decodes that file and applies it as a panel_disk logo. Otherwise it applies the native logo,
 * with a reason that names the step that failed.
 */
package com.dordeno.unitvpro

import android.widget.FrameLayout
import android.widget.ImageView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal class OpeningFrameLoader(
    private val panelLogoUrl: String?,
    private val activity: LoginActivity,
    private val openingFinished: Ref.BooleanRef,
    private val openingGeneration: Int,
    private val root: FrameLayout,
    private val openingLogo: ImageView,
    private val onFirstFrame: () -> Unit
) {
    suspend fun load() {
        val diskLogo = withContext(Dispatchers.IO) {
            try {
                val visualSnapshot = LoginVisualSnapshotRepository.load(activity.applicationContext)
                // The snapshot is used only when the panel URL is non-blank and matches the
                // snapshot exactly. A mismatch, a missing path or an absent file leaves logoFile
                // null.
                val logoFile = visualSnapshot
                    ?.takeIf { !panelLogoUrl.isNullOrBlank() && it.logoUrl == panelLogoUrl }
                    ?.logoFilePath
                    ?.let(::File)
                    ?.takeIf(File::exists)
                // A decode that returns null still produces a pair. The caller checks both the
                // pair and its drawable, so "no file" and "decode failed" stay distinct.
                logoFile?.let { visualSnapshot to activity.decodeOpeningLogoDrawable(it) }
            } catch (e: Exception) {
                null
            }
        }
        val panelDrawable = diskLogo?.second
        if (diskLogo != null && panelDrawable != null) {
            LoginActivity.applyResolvedLogo(
                openingFinished,
                openingGeneration,
                activity,
                root,
                openingLogo,
                onFirstFrame,
                source = "panel_disk",
                reason = "matching_panel_snapshot",
                drawable = panelDrawable,
                snapshot = diskLogo.first
            )
        } else {
            LoginActivity.applyResolvedLogo(
                openingFinished,
                openingGeneration,
                activity,
                root,
                openingLogo,
                onFirstFrame,
                source = "native",
                reason = openingNativeReason(
                    panelLogoUrl = panelLogoUrl,
                    missingPanelLogo = diskLogo == null
                ),
                drawable = activity.nativeOpeningLogoDrawable()
            )
        }
    }
}

/**
 * The order of the checks matters. A blank URL also produces a null pair, so it is tested first.
 * Example: a URL is present but there is no pair, so the reason is panel_disk_missing_or_invalid.
 */
private fun openingNativeReason(panelLogoUrl: String?, missingPanelLogo: Boolean): String =
    when {
        panelLogoUrl.isNullOrBlank() -> "panel_logo_url_missing"
        missingPanelLogo -> "panel_disk_missing_or_invalid"
        else -> "panel_disk_decode_failed"
    }
