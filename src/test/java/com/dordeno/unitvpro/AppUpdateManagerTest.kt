/*
 * Drives the update check on SettingsActivity under Robolectric. Each test opens the settings
 * screen, fakes the installed version code and signer in the package manager, presses the check
 * button and polls the main looper until a dialog or toast appears. The download is completed by
 * hand: the test fetches the bytes from the request's URI, serves them through the content
 * resolver and sets the archive info the package manager reports for the cached APK path. That
 * lets the app's next progress poll copy the file and check it.
 * AppUpdateManager.currentUpdateDialog survives between tests, so each test first closes any
 * dialog it still holds.
 */
package com.dordeno.unitvpro

import android.app.Dialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URL
import java.time.Duration

/** The update check from Settings against the stand-in's version.json (version_code 1000). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppUpdateManagerTest.PlatformDownloadManager::class])
class AppUpdateManagerTest {

    /** Robolectric leaves a new download at status 0, which no platform reports; it starts pending. */
    @Implements(DownloadManager::class)
    class PlatformDownloadManager : ShadowDownloadManager() {
        /**
         * The status is set on the request's shadow after super has recorded the request, so the
         * returned id is unchanged; download() later replaces it with STATUS_SUCCESSFUL.
         */
        @Implementation
        override fun enqueue(request: DownloadManager.Request): Long =
            super.enqueue(request).also { shadowOf(request).status = DownloadManager.STATUS_PENDING }
    }

    /**
     * The installed package and a matching archive are both signed with this; the refusal test
     * changes either the package name or the signer against it, one at a time.
     */
    private val appCert = Signature("0a0b0c0d")

    /** AppUpdateManager outlives a test here: close an update dialog left open before (home's automatic check). */
    @Before
    fun closeLeftoverDialog() {
        // A leftover dialog from another screen would otherwise be returned by getLatestDialog()
        // and satisfy the wait in checkNow.
        AppUpdateManager.currentUpdateDialog?.dismiss()
        // Idling runs the dismiss callbacks before the test opens its own screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Installed 999 is below the 1000 the check returns, so a dialog shows; with 1000 installed,
     * only the up-to-date toast appears.
     */
    @Test
    fun newerVersionShowsDialogAndSameVersionDoesNot() {
        val settings = openSettings(installedVersion = 999)
        val dialog = checkNow(settings) { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertTrue(texts(dialog).any { it.startsWith("Nova versao: 9.9.9-stand-in") })
        dismiss(dialog)

        // The same activity is checked again after the installed version changes, so the
        // comparison reads the version at check time, not at screen creation.
        installed(settings, 1000)
        checkNow(settings) { ShadowToast.getTextOfLatestToast().takeIf { it == "Seu aplicativo ja esta na versao mais recente." } }
        // The latest dialog is still the one dismissed above; had a new dialog been shown, it
        // would be the latest one and would be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * The dialog left open by a destroyed screen must not stop the next screen from showing its
     * own; the ownerActivity check rejects the old one.
     */
    @Test
    fun aScreenClosedWithTheUpdateDialogOpenLetsTheNextScreenShowIt() {
        val first = openSettings(installedVersion = 999)
        val left = checkNow(first) { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        // At this point screen still refers to the first controller; openSettings reassigns it on
        // the next line.
        screen.pause().stop().destroy()
        val next = openSettings(installedVersion = 999)
        dismiss(checkNow(next) { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.ownerActivity === next } })
        dismiss(left)
    }

    @Test
    fun downloadedApkOfAnotherPackageOrSignerIsRefusedBeforeTheInstaller() {
        val settings = openSettings(installedVersion = 999)
        val dialog = checkNow(settings) { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } } as AlertDialog
        // This is the cache path the app copies the download to; the name carries version code
        // 1000, the same code archive() reports.
        val apk = File(settings.cacheDir, "updates/unitvpro_update_1000.apk")
        val refused = "O Android recusou a instalacao. Confira a permissao de instalar e a assinatura do APK."
        val others = listOf(
            archive("com.example.other", appCert),
            archive(settings.packageName, Signature("0e0f1011")))
        // The same dialog is reused for each archive: after a refusal, its positive button starts
        // the download again.
        for (archive in others) {
            download(settings, dialog, archive)
            await { texts(dialog).contains(refused) }
            // A null started activity means neither the permission screen nor the installer was
            // launched for the refused APK.
            assertNull(shadowOf(settings).nextStartedActivity)
            // The refused copy must also be removed from the cache.
            assertFalse(apk.exists())
        }
        dismiss(dialog)
    }

    /**
     * The first launch is the permission screen; the installer is only awaited after the screen
     * resumes with installs allowed.
     */
    @Test
    fun matchingApkOpensThePermissionScreenThenTheInstaller() {
        val settings = openSettings(installedVersion = 999)
        val dialog = checkNow(settings) { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } } as AlertDialog
        download(settings, dialog, archive(settings.packageName, appCert))
        // Installs from this app are not allowed yet: Android's permission screen opens first.
        await { shadowOf(settings).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(settings).nextStartedActivity.action)
        // Granting the permission alone starts nothing; the stop, restart and resume cycle below
        // is what lets the screen go on to the installer.
        shadowOf(settings.packageManager).setCanRequestPackageInstalls(true)
        screen.pause().stop()
        screen.restart().resume()
        await { shadowOf(settings).peekNextStartedActivity() != null }
        val installer = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK is handed over under an authority built from the app's package name, not under a
        // raw file path.
        assertEquals("${settings.packageName}.provider", installer.data!!.authority)
        dismiss(dialog)
    }

    /** "Atualizar" (or "Tentar novamente"): DownloadManager takes the stand-in's APK, which reads as [archive]. */
    private fun download(settings: SettingsActivity, dialog: AlertDialog, archive: PackageInfo) {
        // The positive click records the download id in AppUpdateStore, which is read right after;
        // the !! fails the test if no id was stored.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val id = AppUpdateStore.read(settings)!!.downloadId!!
        val dm = settings.getSystemService(DownloadManager::class.java)!!
        val request = shadowOf(shadowOf(dm).getRequest(id))
        // The APK bytes are fetched for real from the URI the app asked DownloadManager for.
        val bytes = URL(request.uri.toString()).readBytes()
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Total and received sizes both equal the byte count, so the download reads as complete.
        request.totalSize = bytes.size.toLong()
        request.bytesSoFar = bytes.size.toLong()
        // Opening the downloaded-file URI through the resolver now returns these bytes.
        shadowOf(settings.contentResolver)
            .registerInputStreamSupplier(dm.getUriForDownloadedFile(id)) { ByteArrayInputStream(bytes) }
        val apk = File(settings.cacheDir, "updates/unitvpro_update_1000.apk")
        // The archive info is keyed by the canonical path, so reading the copied file's package
        // info yields archive, whatever the bytes hold.
        shadowOf(settings.packageManager).setPackageArchiveInfo(apk.canonicalPath, archive)
        // the next progress poll sees the completed download, copies it into the cache and checks it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /**
     * Holds the controller of the latest opened settings screen; tests use it to drive pause,
     * stop, restart and destroy.
     */
    private lateinit var screen: ActivityController<SettingsActivity>

    private fun openSettings(installedVersion: Long): SettingsActivity {
        // Called before the activity is built, so the screen's requests go to the server it sets
        // up.
        StubServer.xtreamBase()
        screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = screen.get()
        // The fake version is set after setup, so it must be in place before the check button is
        // pressed, not at creation.
        installed(settings, installedVersion)
        shadowOf(Looper.getMainLooper()).idle()
        return settings
    }

    private fun installed(settings: SettingsActivity, version: Long) {
        // This changes the package manager's own record for the app, so later lookups return this
        // version code and signer.
        shadowOf(settings.packageManager).getInternalMutablePackageInfo(settings.packageName).apply {
            longVersionCode = version
            signingInfo = signedBy(appCert)
        }
    }

    /**
     * Describes a downloaded archive at version 1000 with the given package name and single
     * signer.
     */
    private fun archive(packageName: String, cert: Signature) = PackageInfo().also {
        it.packageName = packageName
        it.longVersionCode = 1000
        it.signingInfo = signedBy(cert)
    }

    /**
     * The SigningInfo holds a one-element signature array.
     */
    private fun signedBy(cert: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(cert)) }

    /** Presses "Verificar atualizacoes" and waits for the stand-in's answer to show. */
    private fun <T> checkNow(settings: SettingsActivity, result: () -> T?): T {
        // Presses the button, then waits until result() gives a non-null value, keeping that value
        // to return.
        settings.findViewById<View>(R.id.btn_check_updates)!!.performClick()
        var value: T? = null
        await { result().also { value = it } != null }
        // The !! cannot fail here, since await returns only after result() gave a non-null value.
        return value!!
    }

    /**
     * The main looper is idled and the condition checked every 50 ms of real time for up to 10
     * seconds; the real sleep lets network and download threads make progress between checks.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The check comes after done(), so a condition that becomes true on the last pass
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    private fun dismiss(dialog: Dialog) {
        dialog.dismiss()
        // Idling runs the dismiss listeners before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Collects the text of every TextView under the dialog's decor view, depth-first; buttons are
     * TextViews, so their labels are included.
     */
    private fun texts(dialog: Dialog): List<String> {
        fun walk(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            else -> emptyList()
        }
        return walk(dialog.window!!.decorView)
    }
}
