/*
 * Checks a remote JSON version descriptor over HTTPS and offers a newer build in a dialog. It
 * downloads the APK through the system DownloadManager, copies it into the app cache, checks its
 * path, package name, version code and signing certificates, then opens the platform installer.
 * All state sits in this singleton's fields; the OkHttp callback and the background resolve thread
 * post to mainHandler before they change those fields. Control runs from checkForUpdate to
 * showAppUpdateDialog, startAppUpdate and downloadUpdateApk, then through polling and the
 * completion broadcast into resolveCompletedDownload and installDownloadedUpdate. AppUpdateStore
 * keeps a Pending record so a restarted process can resume, and initialize must run first so
 * lifecycle callbacks can rebind dialogs and notice returns from the settings screen or the
 * installer.
 */
package com.dordeno.unitvpro

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.graphics.toColorInt
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.CacheControl
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

import org.json.JSONObject

/**
 * A process-wide object, so every field below is shared by all activities and survives activity
 * recreation, but not process death; AppUpdateStore covers that gap.
 */
object AppUpdateManager {
  /**
   * Descriptor endpoint; parseAppUpdateInfo accepts either snake_case or camelCase keys from its
   * JSON body.
   */
  private const val VERSION_URL = "https://updates.example/api/version.json"

  private const val TAG = "UnitvUpdate"
  /**
   * Delay between DownloadManager status queries while a download is monitored; each poll is
   * posted on mainHandler.
   */
  private const val DOWNLOAD_PROGRESS_POLL_INTERVAL_MS = 500L
  /**
   * resolveCompletedDownload makes at most 4 attempts with this delay between them, so a
   * downloaded-file URI that is still missing after three 500 ms waits (about 1.5 s) ends the
   * update with an error.
   */
  private const val DOWNLOAD_URI_RETRY_DELAY_MS = 500L
  private const val DOWNLOAD_URI_MAX_ATTEMPTS = 4

  /**
   * Used only for the version descriptor request; the APK itself goes through DownloadManager, so
   * these timeouts and the HTTP/1.1-only protocol list never affect the APK transfer.
   */
  private val updateClient: OkHttpClient =
      OkHttpClient.Builder()
          .connectTimeout(15, TimeUnit.SECONDS)
          .readTimeout(90, TimeUnit.SECONDS)
          .writeTimeout(30, TimeUnit.SECONDS)
          .retryOnConnectionFailure(true)
          .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
          .protocols(listOf(Protocol.HTTP_1_1))
          .build()

  /**
   * Main-looper handler that runs resume work, progress polls, retries and watchdogs, and carries
   * results from background threads onto the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Set by initialize; discardDownloadedUpdateApk and finishDownloadWithError fall back to it when
   * no activity is available.
   */
  private var appContext: Context? = null

  /**
   * Set on the first automatic check and never reset, so checkAutomatically runs at most once per
   * process.
   */
  private var automaticCheckStarted = false
  /**
   * queryInFlight guards the HTTP check; downloadInFlight is set when a download is enqueued or
   * restored and cleared on success, on failure or when the Activity is missing before enqueue.
   */
  internal var queryInFlight = false
  private var downloadInFlight = false
  /**
   * Weak so a paused or destroyed activity can be collected; the lifecycle callbacks null it when
   * that activity pauses in a tracked state or is destroyed.
   */
  internal var currentActivityRef: WeakReference<AppCompatActivity>? = null
  internal var currentUpdateDialog: AlertDialog? = null
  /**
   * downloadedUpdateApk is the only file validateDownloadedUpdateApk accepts; the
   * pendingForegroundInstall pair holds a ready APK until an activity is resumed and can show the
   * install action.
   */
  private var downloadedUpdateApk: File? = null
  private var pendingForegroundInstallUpdate: AppUpdateInfo? = null
  private var pendingForegroundInstallApk: File? = null
  /**
   * Message that could not be shown because no activity was in the foreground; the next resume
   * shows it as a toast and clears it.
   */
  private var pendingUpdateError: String? = null
  /**
   * Update and APK to install once the user comes back from the unknown-sources settings screen.
   */
  private var pendingUnknownSourcesUpdate: AppUpdateInfo? = null
  private var pendingUnknownSourcesApk: File? = null
  private var pendingInstallerUpdate: AppUpdateInfo? = null
  /**
   * Posted 2 s after the installer intent; it clears installerOpened if the activity never paused
   * in between.
   */
  private var installerLaunchWatchdog: Runnable? = null
  /**
   * These three describe the one download this object tracks; the completion receiver ignores any
   * other id.
   */
  internal var activeDownloadId: Long? = null
  private var activeDownloadUpdate: AppUpdateInfo? = null
  internal var activeDownloadDialog: WeakReference<AlertDialog>? = null
  /**
   * Makes restorePendingUpdate read the store at most once per process; starting a download also
   * sets it so a later resume does not overwrite fresh state with the stored record.
   */
  private var restoredPendingUpdate = false
  /**
   * The opened and waiting flags are set before launching an external screen, and the matching
   * paused flags are set by onActivityPaused. A paused flag set on resume means that screen really
   * came up; a resume without it is left to the 2 s watchdogs.
   */
  internal var installerOpened = false
  internal var installerActivityPaused = false
  internal var waitingForUnknownSourcesPermission = false
  internal var permissionActivityPaused = false
  private var downloadReceiverRegistered = false
  /**
   * Id being copied on the background thread; it keeps the receiver and the poller from both
   * starting a resolve for the same success.
   */
  private var resolvingDownloadId: Long? = null
  internal var downloadProgressUi: DownloadProgressUi? = null
  private var progressPollRunnable: Runnable? = null
  /**
   * Id owned by the current poll loop; stopDownloadProgressMonitoring ignores requests for any
   * other id.
   */
  private var monitoredDownloadId: Long? = null
  internal var updateMessageView: TextView? = null
  internal var updateMessageScroll: ScrollView? = null
  /**
   * Blocks a second update dialog while one is already open; the dismiss listener and
   * ensureUpdateDialog reset it.
   */
  internal var updateDialogShown = false
  /**
   * Pending resume work; a newer resume or a pause of the tracked activity cancels it.
   */
  private var resumeRunnable: Runnable? = null
  /**
   * Set to true only when this process enqueues a download. A download recovered from the store
   * after process death therefore completes into the install action instead of opening the
   * installer by itself.
   */
  internal var downloadMayAutoInstall = false
  /**
   * Last values drawn by updateDownloadProgressUi; with them it skips identical redraws.
   */
  private var lastProgressStatus: Int? = null
  private var lastProgressPercentage: Int? = null
  private var lastProgressHadKnownSize: Boolean? = null
  /**
   * Last values written to the log, kept apart from the UI values so logging and drawing dedupe on
   * their own.
   */
  private var lastLoggedProgressPercentage: Int? = null
  private var lastLoggedProgressHadKnownSize: Boolean? = null

  /**
   * Listens for DownloadManager completion broadcasts; it only acts on the id in activeDownloadId
   * and needs activeDownloadUpdate to be set.
   */
  private val downloadCompleteReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (DownloadManager.ACTION_DOWNLOAD_COMPLETE != intent.action) {
        return
      }
      // -1 stands for a missing extra and never equals a real id, so such a broadcast is ignored.
      val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
      val expectedId = activeDownloadId
      if (expectedId == null || completedId != expectedId) {
        Log.d(TAG, "Conclusao ignorada para downloadId=$completedId esperado=$expectedId.")
        return
      }
      val updateInfo = activeDownloadUpdate ?: return
      val dialog = activeDownloadDialog?.get()
      // Shows 100% and stops polling before resolving, so the poller cannot start a second resolve
      // for the same id; resolveCompletedDownload also guards with resolvingDownloadId.
      updateDownloadProgressUi(dialog, 100)
      stopDownloadProgressMonitoring(
          completedId, "STATUS_SUCCESSFUL recebido pelo BroadcastReceiver")
      resolveCompletedDownload(context.applicationContext, updateInfo, dialog, completedId)
    }
  }

  /**
   * Returns at once when called again with the same Application, so repeated calls do not register
   * duplicate lifecycle callbacks.
   */
  fun initialize(application: Application) {
    if (appContext === application) {
      return
    }
    appContext = application
    application.registerActivityLifecycleCallbacks(AppUpdateActivityCallbacks())
  }

  /**
   * canShowDialog is called only after a newer, valid version arrives on the main thread, so the
   * caller can veto the dialog based on state at that moment.
   */
  fun checkAutomatically(activity: AppCompatActivity, canShowDialog: () -> Boolean = { true }) {
    if (automaticCheckStarted) {
      return
    }
    automaticCheckStarted = true
    checkForUpdate(
        activity = activity,
        manual = false,
        canShowDialog = canShowDialog)
  }

  /**
   * Manual checks always allow the dialog and show a toast for every result, including "already up
   * to date" and "already in progress".
   */
  fun checkManually(activity: AppCompatActivity) {
    checkForUpdate(
        activity = activity,
        manual = true,
        canShowDialog = { true })
  }

  /**
   * The checks run in a posted runnable and bail out if a later resume replaced the reference or
   * the activity is no longer resumed.
   */
  fun onActivityResumed(activity: AppCompatActivity) {
    currentActivityRef = WeakReference(activity)
    resumeRunnable?.let(mainHandler::removeCallbacks)
    val runnable = Runnable {
      resumeRunnable = null
      if (currentActivityRef?.get() !== activity || !isActivityForeground(activity)) {
        return@Runnable
      }
      // After the first call this returns immediately; on a fresh process it loads the stored
      // state before any branch below reads it.
      restorePendingUpdate(activity)
      // Order matters: a permission return is handled first, then an installer return, then
      // recovery of a running download, and otherwise a ready APK is offered.
      if (waitingForUnknownSourcesPermission && permissionActivityPaused) {
        handleUnknownSourcesResume(activity)
        return@Runnable
      }
      // installerOpened without a pause means the installer has not taken over yet; the watchdog
      // decides in that case, so nothing else runs here.
      if (installerOpened) {
        if (installerActivityPaused) {
          handleInstallerResume(activity)
        }
        return@Runnable
      }
      val recoveryDownloadId = activeDownloadId
      val recoveryUpdate = activeDownloadUpdate
      // Skipped while a resolve thread owns the id, so polling does not restart during the copy.
      if (recoveryDownloadId != null && recoveryUpdate != null && resolvingDownloadId == null) {
        registerDownloadReceiver(activity.applicationContext)
        // Recreates or reuses the dialog for the new activity and shows the progress bar with the
        // message hidden and the buttons disabled, as during the first download.
        ensureUpdateDialog(activity, recoveryUpdate)
        val recoveryDialog = currentUpdateDialog
        activeDownloadDialog = recoveryDialog?.let(::WeakReference)
        setUpdateDialogMessage(recoveryDialog, null)
        setDownloadDialogButtonsEnabled(recoveryDialog, false)
        startDownloadProgressMonitoring(
            activity.applicationContext, recoveryUpdate, recoveryDialog, recoveryDownloadId)
      } else {
        // With no live download, a ready APK, if any, is offered through the install action.
        handleForegroundInstallResume(activity)
      }
      pendingUpdateError?.let { message ->
        showToast(activity, message)
        pendingUpdateError = null
      }
    }
    mainHandler.post(runnable)
    resumeRunnable = runnable
  }

  /**
   * Compares the stored record with the installed version code. Example: stored 42 with 42
   * installed clears the store; stored 42 with 41 installed and ready=true restores the APK, or
   * reports it removed if the file is missing or empty.
   */
  private fun restorePendingUpdate(activity: AppCompatActivity) {
    if (restoredPendingUpdate) return
    restoredPendingUpdate = true
    val pending = AppUpdateStore.read(activity) ?: return
    val currentVersionCode = currentInstalledVersionCode(activity)
    if (currentVersionCode >= pending.update.versionCode) {
      AppUpdateStore.clear(activity)
      return
    }

    if (pending.ready) {
      val apkFile = updateApkFile(activity, pending.update)
      if (!apkFile.isFile || apkFile.length() == 0L) {
        AppUpdateStore.clear(activity)
        pendingUpdateError =
            "O arquivo da atualizacao foi removido. Verifique atualizacoes para baixar novamente."
        return
      }
      downloadedUpdateApk = apkFile
      pendingForegroundInstallUpdate = pending.update
      pendingForegroundInstallApk = apkFile
      // awaitingPermission sets both permission flags, so the first resume runs
      // handleUnknownSourcesResume as if returning from settings.
      if (pending.awaitingPermission) {
        waitingForUnknownSourcesPermission = true
        permissionActivityPaused = true
        pendingUnknownSourcesUpdate = pending.update
        pendingUnknownSourcesApk = apkFile
      }
    } else if (pending.downloadId != null) {
      activeDownloadId = pending.downloadId
      activeDownloadUpdate = pending.update
      downloadInFlight = true
    }
    Log.i(
        TAG,
        "Estado recuperado downloadId=${pending.downloadId} ready=${pending.ready} " +
            "permission=${pending.awaitingPermission}.")
  }

  /**
   * Reuses the current dialog only when it is showing and owned by this activity; otherwise it
   * dismisses it and builds a new one. Returns null when the activity is not resumed.
   */
  private fun ensureUpdateDialog(
      activity: AppCompatActivity,
      updateInfo: AppUpdateInfo
  ): AlertDialog? {
    if (!isActivityForeground(activity)) return null
    currentUpdateDialog
        ?.takeIf { dialog -> dialog.isShowing && dialog.ownerActivity === activity }
        ?.let { return currentUpdateDialog }
    currentUpdateDialog?.dismiss()
    // Reset here as well as in the dismiss listener, so showAppUpdateDialog does not return early
    // because of the old dialog.
    updateDialogShown = false
    showAppUpdateDialog(activity, updateInfo)
    return currentUpdateDialog
  }

  private fun checkForUpdate(
      activity: AppCompatActivity,
      manual: Boolean,
      canShowDialog: () -> Boolean
  ) {
    if (!isActivityUsable(activity)) {
      return
    }
    restorePendingUpdate(activity)
    val pendingUpdate = pendingForegroundInstallUpdate
    val pendingApk = downloadedUpdateApk
    // An APK that is already downloaded takes priority over a network check; the user is offered
    // the install instead.
    if (pendingUpdate != null && pendingApk != null) {
      handleForegroundInstallResume(activity)
      return
    }
    if (downloadInFlight) {
      if (manual) {
        showToast(activity, "Download da atualizacao ja em andamento.")
      }
      return
    }
    if (queryInFlight) {
      if (manual) {
        showToast(activity, "Verificacao de atualizacao ja em andamento.")
      }
      return
    }

    if (manual) {
      showToast(activity, "Verificando atualizacoes...")
    }
    queryInFlight = true

    // Read on the calling thread before the request and captured by the callback for the
    // newer-version comparison.
    val currentVersionCode = currentInstalledVersionCode(activity)
    val request =
        Request.Builder()
            .url(VERSION_URL)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .header("Accept", "application/json")
            .build()
    updateClient
        .newCall(request)
        .enqueue(CheckForUpdateCallback(manual, activity, currentVersionCode, canShowDialog))
  }

  /**
   * Missing or blank fields become empty strings or false rather than errors; only the version
   * code and the URL are checked later.
   */
  internal fun parseAppUpdateInfo(json: JSONObject): AppUpdateInfo {
    return AppUpdateInfo(
        versionCode = readVersionCode(json),
        versionName = readStringFallback(json, "version_name", "versionName"),
        apkUrl = readStringFallback(json, "apk_url", "downloadUrl"),
        mandatory = json.optBoolean("mandatory", false),
        changelog = json.optString("changelog", "").trim(),
        publishedAt = json.optString("published_at", "").trim())
  }

  /**
   * The snake_case key wins if it holds a valid value. Example:
   * {"version_code":"abc","versionCode":57} gives 57; {"version_code":-3} alone gives 0.
   */
  private fun readVersionCode(json: JSONObject): Int {
    if (json.has("version_code")) {
      readNonNegativeInt(json.opt("version_code"))?.let { return it }
    }
    if (json.has("versionCode")) {
      readNonNegativeInt(json.opt("versionCode"))?.let { return it }
    }
    return 0
  }

  /**
   * Numbers are truncated through toLong, so 12.9 becomes 12; strings are trimmed, so " 15 "
   * becomes 15. Values outside 0..Int.MAX_VALUE, such as 3000000000, give null.
   */
  private fun readNonNegativeInt(value: Any?): Int? {
    val parsed = when (value) {
      is Number -> value.toLong()
      is String -> value.trim().toLongOrNull()
      else -> null
    }
    return parsed?.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt()
  }

  /**
   * The legacy key is read only when the primary value is empty after trimming.
   */
  private fun readStringFallback(json: JSONObject, primaryKey: String, legacyKey: String): String {
    val primary = json.optString(primaryKey, "").trim()
    return primary.ifEmpty { json.optString(legacyKey, "").trim() }
  }

  /**
   * Builds the dialog by hand: a scrollable message with a side indicator, then the hidden
   * progress block. It registers the dialog, its progress views and the activity as current, and
   * keeps buttons from closing the dialog by setting their click listeners after show.
   */
  internal fun showAppUpdateDialog(activity: AppCompatActivity, updateInfo: AppUpdateInfo) {
    if (!isActivityForeground(activity) || updateDialogShown) {
      return
    }
    // Set before building, so a re-entrant call during construction returns early.
    updateDialogShown = true

    val message = buildString {
      append(
          if (updateInfo.versionName.isNotBlank()) {
            "Nova versao: ${updateInfo.versionName}"
          } else {
            "Nova versao disponivel"
          })
      if (updateInfo.mandatory) {
        append("\nAtualizacao obrigatoria")
      }
      if (updateInfo.changelog.isNotBlank()) {
        append("\n\n")
        append(updateInfo.changelog)
      }
    }

    val downloadProgress = createDownloadProgressUi(activity)
    val density = activity.resources.displayMetrics.density
    val messageView = TextView(activity).apply {
      text = message
      textSize = 16f
      setTextColor("#E3EAF3".toColorInt())
      setPadding(
          (24f * density).toInt(), (8f * density).toInt(), (24f * density).toInt(),
          (12f * density).toInt())
    }
    // Focusable with FOCUS_BLOCK_DESCENDANTS, so D-pad focus lands on the scroll view itself and
    // its key listener drives scrolling.
    val messageScroll = ScrollView(activity).apply {
      id = View.generateViewId()
      isFocusable = true
      isFocusableInTouchMode = true
      descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
      isFillViewport = false
      isVerticalScrollBarEnabled = false
      // The right padding matches the indicator's right margin so the text does not run under the
      // indicator.
      setPadding(0, 0, (14f * density).toInt(), 0)
      addView(messageView)
    }
    val messageViewport = FrameLayout(activity).apply {
      addView(messageScroll, FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT))
      addView(UpdateScrollIndicator(activity, messageScroll), FrameLayout.LayoutParams(
          (6f * density).toInt(),
          FrameLayout.LayoutParams.MATCH_PARENT,
          Gravity.END).apply {
        rightMargin = (14f * density).toInt()
        topMargin = (8f * density).toInt()
        bottomMargin = (12f * density).toInt()
      })
    }
    // The smaller of 280 dp and 48% of the screen height. Example: density 2.0 on a 1080 px-tall
    // screen gives min(560, 518) = 518 px; coerceAtLeast(1) keeps the height positive.
    val maxMessageHeight = (280f * density).toInt().coerceAtMost(
        (activity.resources.displayMetrics.heightPixels * 0.48f).toInt())
    val dialogContentView = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(0, (6f * density).toInt(), 0, (8f * density).toInt())
      addView(
          messageViewport, LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, maxMessageHeight.coerceAtLeast(1)))
      addView(downloadProgress.container)
    }
    // Stored so setUpdateDialogMessage can rewrite this custom text view instead of AlertDialog's
    // built-in message.
    updateMessageView = messageView
    updateMessageScroll = messageScroll

    // The positive button gets a null listener here; the real listener is set on the Button after
    // show, so a click does not dismiss the dialog.
    val dialogBuilder =
        AlertDialog.Builder(activity)
            .setTitle("Atualizacao disponivel")
            .setView(dialogContentView)
            .setPositiveButton("Atualizar", null)

    // Mandatory updates get no "later" button and cannot be cancelled by back or an outside touch.
    if (!updateInfo.mandatory) {
      dialogBuilder.setNegativeButton("Depois") { dialog, _ -> dialog.dismiss() }
    }

    val dialog = dialogBuilder.create()
    // ownerActivity lets ensureUpdateDialog check ownership and lets the retry button find its
    // activity.
    dialog.setOwnerActivity(activity)
    dialog.setCancelable(!updateInfo.mandatory)
    dialog.setCanceledOnTouchOutside(!updateInfo.mandatory)

    // Styling and listeners are applied on show because getButton returns null until the dialog is
    // shown.
    dialog.setOnShowListener {
      dialog.window?.apply {
        setBackgroundDrawable(GradientDrawable().apply {
          setColor("#0C1420".toColorInt())
          cornerRadius = 18f * density
          setStroke((1.5f * density).toInt().coerceAtLeast(1), "#49647D".toColorInt())
        })
        setDimAmount(0.72f)
      }
      dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.apply {
        setTextColor(Color.WHITE)
        textSize = 22f
      }
      styleUpdateButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE), primary = true)
      styleUpdateButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), primary = false)

      // The positive button takes initial focus; D-pad Up moves to the message only while the
      // message is visible.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
        setOnClickListener {
          startAppUpdate(activity, updateInfo, dialog)
        }
        nextFocusUpId = messageScroll.id
        setOnKeyListener { _, keyCode, event ->
          if (event.action == KeyEvent.ACTION_DOWN &&
              keyCode == KeyEvent.KEYCODE_DPAD_UP &&
              messageScroll.visibility == View.VISIBLE) {
            messageScroll.requestFocus()
            true
          } else {
            false
          }
        }
        messageScroll.nextFocusDownId = id
        // Each press scrolls by a third of the visible height (300 px gives 100 px). At either
        // edge, Up or Down hands focus back to the button.
        messageScroll.setOnKeyListener { _, keyCode, event ->
          if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
          when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
              if (messageScroll.canScrollVertically(-1)) {
                messageScroll.smoothScrollBy(0, -messageScroll.height / 3)
              } else {
                requestFocus()
              }
              true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
              if (messageScroll.canScrollVertically(1)) {
                messageScroll.smoothScrollBy(0, messageScroll.height / 3)
              } else {
                requestFocus()
              }
              true
            }
            else -> false
          }
        }
      }
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
        isFocusable = true
        isFocusableInTouchMode = true
      }
    }
    // Polling stops only if this dialog belongs to the active download; the download continues.
    // References are cleared only while they still point to this dialog, so a late dismiss of a
    // replaced dialog leaves the new one alone.
    dialog.setOnDismissListener {
      activeDownloadId?.let { downloadId ->
        if (activeDownloadDialog?.get() === dialog) {
          stopDownloadProgressMonitoring(downloadId, "dialogo fechado")
        }
      }
      if (currentUpdateDialog === dialog) {
        currentUpdateDialog = null
        updateMessageView = null
        updateMessageScroll = null
        updateDialogShown = false
      }
      if (downloadProgressUi === downloadProgress) {
        downloadProgressUi = null
      }
    }
    // Registered after the listeners are attached and before show, so everything that runs on show
    // sees this dialog as current.
    downloadProgressUi = downloadProgress
    currentUpdateDialog = dialog
    currentActivityRef = WeakReference(activity)
    dialog.show()
  }

  /**
   * The state list is searched in order: focused, then pressed, then the empty set as fallback, so
   * a focused or pressed button gets the thick cyan border. Disabled buttons get grey text.
   */
  private fun styleUpdateButton(button: Button?, primary: Boolean) {
    button ?: return
    val density = button.resources.displayMetrics.density
    button.backgroundTintList = null
    button.background = StateListDrawable().apply {
      addState(
          intArrayOf(android.R.attr.state_focused),
          styleUpdateButtonShape(density, primary, focused = true))
      addState(
          intArrayOf(android.R.attr.state_pressed),
          styleUpdateButtonShape(density, primary, focused = true))
      addState(IntArray(0), styleUpdateButtonShape(density, primary, focused = false))
    }
    // A negative attribute means "not enabled", so the first entry matches disabled buttons and
    // the empty set matches all others.
    button.setTextColor(ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), IntArray(0)),
        intArrayOf("#718096".toColorInt(), Color.WHITE)))
    button.isAllCaps = false
    button.textSize = 17f
    val horizontal = (20f * density).toInt()
    val vertical = (8f * density).toInt()
    button.setPadding(horizontal, vertical, horizontal, vertical)
    button.minWidth = (140f * density).toInt()
  }

  /**
   * Focus draws a 4 dp cyan border and rest a 1 dp border; the fill depends only on primary.
   */
  private fun styleUpdateButtonShape(
      density: Float,
      primary: Boolean,
      focused: Boolean
  ): GradientDrawable {
    return GradientDrawable().apply {
      cornerRadius = 12f * density
      setColor((if (primary) "#006CD8" else "#152233").toColorInt())
      setStroke(
          ((if (focused) 4 else 1) * density).toInt(),
          (if (focused) "#00D9F5" else "#49647D").toColorInt())
    }
  }

  /**
   * Writes into the custom message view only if the dialog is the current one; other dialogs fall
   * back to AlertDialog.setMessage. A null or blank message hides both the scroll view and its
   * viewport, leaving the progress block alone.
   */
  private fun setUpdateDialogMessage(dialog: AlertDialog?, message: String?) {
    dialog ?: return
    val messageView =
        if (dialog === currentUpdateDialog) {
          updateMessageView
        } else {
          null
        }
    if (messageView != null) {
      messageView.text = message.orEmpty()
      updateMessageScroll?.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
      updateMessageScroll?.let { (it.parent as? View)?.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE }
      updateMessageScroll?.scrollTo(0, 0)
      return
    }
    dialog.setMessage(message)
  }

  /**
   * Reuses an APK already downloaded for the same version code; otherwise it checks the URL and
   * the in-flight flag before starting a download.
   */
  private fun startAppUpdate(
      activity: AppCompatActivity,
      updateInfo: AppUpdateInfo,
      dialog: AlertDialog?
  ) {
    val apkFile = downloadedUpdateApk
    val pendingUpdate = pendingForegroundInstallUpdate
    if (apkFile != null && apkFile.isFile && pendingUpdate?.versionCode == updateInfo.versionCode) {
      installDownloadedUpdate(activity, updateInfo, apkFile, dialog)
      return
    }
    if (!isValidHttpUrl(updateInfo.apkUrl)) {
      showUpdateDownloadError(dialog, updateInfo, "URL do APK invalida.")
      return
    }
    if (downloadInFlight) {
      showToast(activity, "Download da atualizacao ja em andamento.")
      return
    }
    // Set before any UI work, so a second tap reaching this point sees the download as running.
    downloadInFlight = true

    setUpdateDialogMessage(dialog, null)
    updateDownloadProgressUi(dialog, percentage = null)
    setDownloadDialogButtonsEnabled(dialog, buttonsEnabled = false)
    downloadUpdateApk(WeakReference(activity), updateInfo, dialog)
  }

  private fun downloadUpdateApk(
      activityRef: WeakReference<AppCompatActivity>,
      updateInfo: AppUpdateInfo,
      dialog: AlertDialog?
  ) {
    val activity =
        activityRef.get() ?: run {
          downloadInFlight = false
          Log.w(TAG, "Activity indisponivel antes de iniciar DownloadManager.")
          return
        }
    try {
      val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      // Deletes files for other version codes, then this version's .part and .apk, so the download
      // and copy start from scratch.
      prepareUpdateDirectory(activity)
      cleanupOldUpdateFiles(activity, updateInfo.versionCode)
      cleanupPartFile(activity, updateInfo)
      updateApkFile(activity, updateInfo).delete()
      // Registered before enqueue so a very fast completion broadcast is not missed.
      registerDownloadReceiver(activity.applicationContext)

      val downloadRequest =
          DownloadManager.Request(updateInfo.apkUrl.toUri())
              .setTitle("UnitVPro")
              .setDescription("Baixando atualizacao")
              .setMimeType("application/vnd.android.package-archive")
              .setAllowedOverMetered(true)
              .setAllowedOverRoaming(true)
              .setNotificationVisibility(
                  DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

      val downloadId = downloadManager.enqueue(downloadRequest)
      // State is set only after enqueue returns; if enqueue throws, the catch sees whatever id an
      // earlier download left.
      downloadMayAutoInstall = true
      activeDownloadId = downloadId
      activeDownloadUpdate = updateInfo
      activeDownloadDialog = dialog?.let(::WeakReference)
      currentActivityRef = activityRef
      restoredPendingUpdate = true
      // Persisted with ready=false, so after process death restorePendingUpdate can resume
      // watching this id.
      AppUpdateStore.save(
          activity,
          AppUpdateStore.Pending(
              update = updateInfo,
              downloadId = downloadId,
              ready = false,
              awaitingPermission = false))
      Log.i(TAG, "DownloadManager iniciou APK de atualizacao downloadId=$downloadId versionCode=${updateInfo.versionCode}.")
      startDownloadProgressMonitoring(activity.applicationContext, updateInfo, dialog, downloadId)
    } catch (e: Exception) {
      cleanupPartFile(activity, updateInfo)
      downloadInFlight = false
      activeDownloadId?.let { id -> removeDownloadManagerDownload(activity, id) }
      AppUpdateStore.clear(activity)
      clearDownloadState()
      unregisterDownloadReceiver(activity.applicationContext)
      Log.w(TAG, "Falha ao iniciar DownloadManager para atualizacao.", e)
      activity.runOnUiThread {
        showUpdateDownloadError(
            dialog,
            updateInfo,
            "Falha ao baixar atualizacao. Verifique sua conexao e tente novamente.")
      }
    }
  }

  /**
   * Only one poll loop exists; a different previous id is stopped first. The dedupe caches are
   * reset so the first poll always draws and logs, and that first poll runs now, not after a
   * delay.
   */
  private fun startDownloadProgressMonitoring(
      context: Context,
      updateInfo: AppUpdateInfo,
      dialog: AlertDialog?,
      downloadId: Long
  ) {
    monitoredDownloadId?.let { previousId ->
      if (previousId != downloadId) {
        stopDownloadProgressMonitoring(previousId, "troca para downloadId=$downloadId")
      }
    }
    monitoredDownloadId = downloadId
    lastProgressStatus = null
    lastProgressPercentage = null
    lastProgressHadKnownSize = null
    lastLoggedProgressPercentage = null
    lastLoggedProgressHadKnownSize = null
    Log.i(TAG, "Monitoramento de progresso iniciado downloadId=$downloadId intervalo=${DOWNLOAD_PROGRESS_POLL_INTERVAL_MS}ms.")
    pollDownloadProgress(context.applicationContext, updateInfo, dialog?.let(::WeakReference), downloadId)
  }

  /**
   * Each poll checks that it still owns the id and that a download is in flight, then queries
   * DownloadManager and either schedules the next poll or ends with success or an error.
   */
  private fun pollDownloadProgress(
      context: Context,
      updateInfo: AppUpdateInfo,
      dialogRef: WeakReference<AlertDialog>?,
      downloadId: Long
  ) {
    if (monitoredDownloadId != downloadId || activeDownloadId != downloadId || !downloadInFlight) {
      stopDownloadProgressMonitoring(downloadId, "download inativo ou ID substituido")
      return
    }
    // Without a resumed activity the loop stops and UI links are dropped; the download continues
    // and the resume handler restarts monitoring.
    val activity = currentActivityRef?.get()
    if (activity == null || !isActivityForeground(activity)) {
      stopDownloadProgressMonitoring(downloadId, "Activity indisponivel")
      activeDownloadDialog = null
      downloadProgressUi = null
      currentUpdateDialog = null
      currentActivityRef = null
      return
    }

    val dialog = dialogRef?.get()
    val snapshot =
        try {
          queryDownloadSnapshot(context, downloadId)
        } catch (e: Exception) {
          // A failed query stops polling but keeps the download state, so a later resume can
          // restart monitoring. The activity is in the foreground, so the error is shown now and
          // not kept for the next resume.
          Log.w(TAG, "Falha ao consultar downloadId=$downloadId tipo=${e.javaClass.simpleName}.")
          stopDownloadProgressMonitoring(downloadId, "consulta indisponivel")
          showToast(
              activity, "Nao foi possivel consultar o download. Retorne ao app para tentar novamente.")
          return
        }

    // A null snapshot means the row is gone, for example cancelled from the notification, so the
    // update fails.
    if (snapshot == null) {
      Log.w(TAG, "ID do download inexistente durante progresso downloadId=$downloadId.")
      stopDownloadProgressMonitoring(downloadId, "download removido ou cancelado")
      finishDownloadWithError(
          dialog, updateInfo, "Nao foi possivel baixar a atualizacao. Tente novamente.")
      return
    }

    // Example: 3,500,000 of 10,000,000 bytes gives 35. An unknown total (0 or -1) gives null,
    // which shows an indeterminate bar; coerceIn limits overshoot to 100.
    val percentage =
        if (snapshot.totalBytes > 0L && snapshot.bytesDownloaded >= 0L) {
          (snapshot.bytesDownloaded * 100L / snapshot.totalBytes)
              .coerceIn(0L, 100L)
              .toInt()
        } else {
          null
        }
    logDownloadProgressIfChanged(downloadId, snapshot, percentage)

    when (snapshot.status) {
      DownloadManager.STATUS_PENDING,
      DownloadManager.STATUS_RUNNING,
      DownloadManager.STATUS_PAUSED -> {
        // Capped at 99 while not finished, so 100% appears only on success. Example: all bytes
        // received but status still RUNNING shows 99.
        updateDownloadProgressUi(dialog, percentage = percentage?.coerceAtMost(99))
        scheduleNextProgressPoll(context, updateInfo, dialogRef, downloadId)
      }
      // The receiver may also report this success; activeDownloadId and resolvingDownloadId make
      // sure only one resolve does the copy.
      DownloadManager.STATUS_SUCCESSFUL -> {
        updateDownloadProgressUi(dialog, percentage = 100)
        stopDownloadProgressMonitoring(downloadId, "STATUS_SUCCESSFUL")
        resolveCompletedDownload(context, updateInfo, dialog, downloadId)
      }
      DownloadManager.STATUS_FAILED -> {
        Log.w(
            TAG,
            "Download falhou downloadId=$downloadId reason=${snapshot.reason}.")
        stopDownloadProgressMonitoring(
            downloadId, "STATUS_FAILED reason=${snapshot.reason}")
        finishDownloadWithError(
            dialog,
            updateInfo,
            "Falha ao baixar atualizacao. Verifique sua conexao e tente novamente.")
      }
      else -> {
        stopDownloadProgressMonitoring(
            downloadId, "status desconhecido=${snapshot.status}")
        finishDownloadWithError(
            dialog, updateInfo, "Nao foi possivel acompanhar o download da atualizacao.")
      }
    }
  }

  /**
   * Removes any queued poll first, so at most one delayed poll is pending.
   */
  private fun scheduleNextProgressPoll(
      context: Context,
      updateInfo: AppUpdateInfo,
      dialogRef: WeakReference<AlertDialog>?,
      downloadId: Long
  ) {
    progressPollRunnable?.let(mainHandler::removeCallbacks)
    val runnable = Runnable {
      progressPollRunnable = null
      pollDownloadProgress(context, updateInfo, dialogRef, downloadId)
    }
    progressPollRunnable = runnable
    mainHandler.postDelayed(runnable, DOWNLOAD_PROGRESS_POLL_INTERVAL_MS)
  }

  /**
   * Requests for an id other than the monitored one do nothing, so stale stops cannot end a newer
   * loop.
   */
  internal fun stopDownloadProgressMonitoring(downloadId: Long, reason: String) {
    if (monitoredDownloadId != downloadId) return
    progressPollRunnable?.let(mainHandler::removeCallbacks)
    progressPollRunnable = null
    monitoredDownloadId = null
    Log.i(TAG, "Monitoramento de progresso encerrado downloadId=$downloadId motivo=$reason.")
  }

  /**
   * Logs only when the status, the percentage or the known-size flag changes, so a steady download
   * logs once per percent, not every 500 ms.
   */
  private fun logDownloadProgressIfChanged(
      downloadId: Long,
      snapshot: DownloadSnapshot,
      percentage: Int?
  ) {
    val hasSize = snapshot.totalBytes > 0L
    if (snapshot.status != lastProgressStatus ||
        percentage != lastLoggedProgressPercentage ||
        hasSize != lastLoggedProgressHadKnownSize) {
      Log.i(
          TAG,
          "Progresso downloadId=$downloadId status=${downloadStatusName(snapshot.status)} " +
              "downloadedBytes=${snapshot.bytesDownloaded} totalBytes=${snapshot.totalBytes} " +
              "percentage=${percentage ?: "indeterminado"}.")
      lastProgressStatus = snapshot.status
      lastLoggedProgressPercentage = percentage
      lastLoggedProgressHadKnownSize = hasSize
    }
  }

  private fun downloadStatusName(status: Int): String = when (status) {
    DownloadManager.STATUS_PENDING -> "PENDING"
    DownloadManager.STATUS_RUNNING -> "RUNNING"
    DownloadManager.STATUS_PAUSED -> "PAUSED"
    DownloadManager.STATUS_SUCCESSFUL -> "SUCCESSFUL"
    DownloadManager.STATUS_FAILED -> "FAILED"
    else -> "UNKNOWN($status)"
  }

  /**
   * Attempt 1 is dropped while another resolve owns an id; retries pass attempt > 1 to get past
   * that check. Query, copy and store write run on a new thread, and the result is posted to the
   * main thread.
   */
  private fun resolveCompletedDownload(
      context: Context,
      updateInfo: AppUpdateInfo,
      dialog: AlertDialog?,
      downloadId: Long,
      attempt: Int = 1
  ) {
    if (activeDownloadId != downloadId || (resolvingDownloadId != null && attempt == 1)) {
      return
    }
    resolvingDownloadId = downloadId
    val appContext = context.applicationContext
    Thread {
      try {
        val downloadManager =
            appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // A missing row throws IOException, which goes to the retry path like any other failure
        // here.
        val snapshot =
            queryDownloadSnapshot(appContext, downloadId)
                ?: throw IOException(
                    "Download removido ou cancelado. Verifique atualizacoes para baixar novamente.")
        // Not finished yet: FAILED ends with the reason code, anything else clears
        // resolvingDownloadId and resumes polling if an activity is resumed.
        if (snapshot.status != DownloadManager.STATUS_SUCCESSFUL) {
          mainHandler.post {
            resolvingDownloadId = null
            if (snapshot.status == DownloadManager.STATUS_FAILED) {
              finishDownloadWithError(
                  dialog,
                  updateInfo,
                  "Falha no download (codigo ${snapshot.reason}). Tente novamente.")
            } else {
              Log.i(TAG, "Conclusao adiada downloadId=$downloadId status=${snapshot.status}.")
              val activity = currentActivityRef?.get()
              if (activity != null && isActivityForeground(activity)) {
                startDownloadProgressMonitoring(appContext, updateInfo, dialog, downloadId)
              }
            }
          }
          return@Thread
        }
        // A success row with 0 bytes or a 0 total is treated as an error and retried.
        if (snapshot.bytesDownloaded == 0L || snapshot.totalBytes == 0L) {
          throw IOException("O download da atualizacao esta vazio. Tente novamente.")
        }
        // The URI can be null right after completion; throwing here uses up one retry.
        val downloadedUri =
            downloadManager.getUriForDownloadedFile(downloadId)
                ?: throw IOException(
                    "O Android ainda nao disponibilizou o arquivo baixado.")
        Log.i(
            TAG,
            "Resolvendo APK downloadId=$downloadId attempt=$attempt scheme=${downloadedUri.scheme}.")
        val apkFile =
            copyDownloadedUpdateToPrivateFile(appContext, updateInfo, downloadedUri)
        // Persisted as ready before posting, so if the process dies after the copy the next start
        // offers the install.
        AppUpdateStore.save(
            appContext,
            AppUpdateStore.Pending(
                update = updateInfo,
                downloadId = null,
                ready = true,
                awaitingPermission = false))
        mainHandler.post {
          // Leaves the copied file unused if the download state changed while the copy ran.
          if (activeDownloadId != downloadId) return@post
          downloadedUpdateApk = apkFile
          pendingForegroundInstallUpdate = updateInfo
          pendingForegroundInstallApk = apkFile
          downloadInFlight = false
          // The DownloadManager entry is removed only after the private copy exists; remove also
          // deletes the public download.
          removeDownloadManagerDownload(appContext, downloadId)
          unregisterDownloadReceiver(appContext)
          clearDownloadState()
          val activity = currentActivityRef?.get()
          if (activity != null && isActivityForeground(activity)) {
            // Only a download started in this process opens the installer by itself; a recovered
            // one shows the install action.
            if (downloadMayAutoInstall) {
              showUpdateDownloadSuccess(activity, currentUpdateDialog, updateInfo, apkFile)
            } else {
              handleForegroundInstallResume(activity)
            }
          } else {
            Log.i(
                TAG,
                "APK pronto; instalacao aguardando primeiro plano versionCode=${updateInfo.versionCode}.")
          }
        }
      } catch (e: Exception) {
        Log.w(
            TAG,
            "Falha ao preparar APK downloadId=$downloadId attempt=$attempt " +
                "tipo=${e.javaClass.simpleName}.")
        mainHandler.post {
          if (activeDownloadId != downloadId) return@post
          // Example: attempts 1 to 3 fail and are retried after 500 ms each; a failure on attempt
          // 4 ends with the storage error.
          if (attempt < DOWNLOAD_URI_MAX_ATTEMPTS) {
            mainHandler.postDelayed(
                { resolveCompletedDownload(appContext, updateInfo, dialog, downloadId, attempt + 1) },
                DOWNLOAD_URI_RETRY_DELAY_MS)
          } else {
            finishDownloadWithError(
                dialog,
                updateInfo,
                "Nao foi possivel acessar o APK baixado. Verifique o armazenamento e tente novamente.")
          }
        }
      }
    }.start()
  }

  /**
   * Copies to a .part file, syncs it to disk, and renames it to the final name only after a
   * nonzero copy, so the .apk name exists only for a complete copy. Each failure deletes what it
   * wrote and throws IOException.
   */
  private fun copyDownloadedUpdateToPrivateFile(
      context: Context,
      updateInfo: AppUpdateInfo,
      downloadUri: Uri
  ): File {
    val partFile = updatePartFile(context, updateInfo)
    val finalFile = updateApkFile(context, updateInfo)
    if (partFile.isFile) {
      partFile.delete()
    }
    if (finalFile.isFile) {
      finalFile.delete()
    }
    var copiedBytes = 0L
    val inputStream =
        context.contentResolver.openInputStream(downloadUri)
            ?: throw IOException("URI do download encontrada, mas nao acessivel.")
    inputStream.use { input ->
      partFile.outputStream().use { output ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
          val bytesRead = input.read(buffer)
          if (bytesRead == -1) break
          output.write(buffer, 0, bytesRead)
          copiedBytes += bytesRead
        }
        // Syncing before the stream closes forces the bytes to storage before the rename.
        output.fd.sync()
      }
    }
    if (copiedBytes <= 0L || !partFile.isFile || partFile.length() <= 0L) {
      partFile.delete()
      throw IOException("APK vazio apos copia.")
    }
    if (!partFile.renameTo(finalFile)) {
      partFile.delete()
      throw IOException("Falha ao promover APK temporario.")
    }
    if (!finalFile.isFile || finalFile.length() <= 0L) {
      finalFile.delete()
      throw IOException("APK final vazio apos copia.")
    }
    Log.i(
        TAG,
        "APK copiado para armazenamento privado bytes=${finalFile.length()} " +
            "versionCode=${updateInfo.versionCode}.")
    return finalFile
  }

  /**
   * When the activity is not resumed the APK is only recorded for later; otherwise the dialog
   * switches to the "download complete" state with both buttons disabled and the installer is
   * opened.
   */
  private fun showUpdateDownloadSuccess(
      activity: AppCompatActivity,
      dialog: AlertDialog?,
      updateInfo: AppUpdateInfo,
      apkFile: File
  ) {
    if (!isActivityForeground(activity)) {
      pendingForegroundInstallUpdate = updateInfo
      pendingForegroundInstallApk = apkFile
      return
    }
    hideDownloadProgressUi(dialog)
    dialog?.setTitle("Download concluido")
    setUpdateDialogMessage(dialog, "APK de atualizacao baixado com sucesso. Abrindo instalador...")
    dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
    dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false

    installDownloadedUpdate(activity, updateInfo, apkFile, dialog)
  }

  /**
   * Returns at once while the installer or the permission screen is pending. Otherwise it
   * validates the APK, asks for install permission if needed, builds a FileProvider URI, probes
   * that it can be read, opens the installer and arms the 2 s watchdog.
   */
  private fun installDownloadedUpdate(
      activity: AppCompatActivity,
      updateInfo: AppUpdateInfo,
      apkFile: File,
      dialog: AlertDialog? = null
  ) {
    if (installerOpened || waitingForUnknownSourcesPermission) return
    if (!isActivityForeground(activity)) {
      pendingForegroundInstallUpdate = updateInfo
      pendingForegroundInstallApk = apkFile
      Log.i(TAG, "Instalacao adiada: Activity fora de RESUMED.")
      return
    }
    try {
      // The validation failures are SecurityException or IOException and are turned into user
      // messages by the catch blocks below.
      val validatedApk = validateDownloadedUpdateApk(activity, updateInfo, apkFile)
      // From API 26 this app needs the "install unknown apps" grant; without it the settings
      // screen opens and the install continues on return.
      if (Build.VERSION.SDK_INT >= 26 &&
          !activity.packageManager.canRequestPackageInstalls()) {
        showUpdateInstallError(
            dialog,
            updateInfo,
            "Permita a instalacao por este app. A instalacao continuara ao retornar.")
        pendingUnknownSourcesUpdate = updateInfo
        pendingUnknownSourcesApk = apkFile
        waitingForUnknownSourcesPermission = true
        permissionActivityPaused = false
        // Persisted with awaitingPermission so a process restart still treats the return from
        // settings as a permission result.
        AppUpdateStore.save(
            activity,
            AppUpdateStore.Pending(
                update = updateInfo,
                downloadId = null,
                ready = true,
                awaitingPermission = true))
        val permissionIntent =
            Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"))
        OpeningSession.launchExternal(activity) {
          activity.startActivity(permissionIntent)
        }
        // Se as configuracoes nao abrirem em 2s, volta a oferecer a acao manual.
        mainHandler.postDelayed(
            {
              // Runs only while the activity is still resumed; if it has paused, the settings
              // screen opened and handleUnknownSourcesResume takes over.
              if (waitingForUnknownSourcesPermission && !permissionActivityPaused) {
                if (isActivityForeground(activity)) {
                  waitingForUnknownSourcesPermission = false
                  AppUpdateStore.save(
                      activity,
                      AppUpdateStore.Pending(
                          update = updateInfo,
                          downloadId = null,
                          ready = true,
                          awaitingPermission = false))
                  showUpdateInstallError(
                      currentUpdateDialog,
                      updateInfo,
                      "As configuracoes nao abriram. Toque em Instalar atualizacao para tentar novamente.")
                }
              }
            },
            2_000L)
        return
      }

      val apkUri =
          try {
            // The authority is the package name plus ".provider"; if no provider is declared for
            // it, the exception is logged and rethrown to the generic catch.
            FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.provider",
                apkFile)
          } catch (e: Exception) {
            Log.w(TAG, "Falha ao gerar URI do FileProvider para APK de atualizacao.", e)
            throw e
          }
      val installIntent =
          Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The ClipData entry and the read flag together give the installer read access to the
            // content URI.
            clipData = ClipData.newRawUri("Atualizacao", apkUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          }
      // Opening and closing a descriptor shows the URI is readable before the installer launches;
      // failure becomes an IOException whose message is shown.
      val descriptor =
          activity.contentResolver.openFileDescriptor(apkUri, "r")
              ?: throw IOException("O APK baixado nao esta acessivel para leitura.")
      descriptor.use { }
      Log.i(
          TAG,
          "Abrindo instalador para update versionCode=${packageInfoVersionCode(validatedApk.packageInfo)} " +
              "signatureResult=${validatedApk.signatureResult}.")
      // Set before startActivity so the pause callback, which may run right away, sees the
      // installer as open.
      installerOpened = true
      installerActivityPaused = false
      pendingInstallerUpdate = updateInfo
      OpeningSession.launchExternal(activity) {
        activity.startActivity(installIntent)
      }
      Log.i(
          TAG,
          "Instalador solicitado sdk=${Build.VERSION.SDK_INT} scheme=${apkUri.scheme} " +
              "mime=${installIntent.type} readGrant=true.")
      installerLaunchWatchdog?.let(mainHandler::removeCallbacks)
      val watchdog = Runnable {
        // Without a pause since launch, the installer is treated as not opened and the install
        // action is offered again.
        if (installerOpened && !installerActivityPaused) {
          if (isActivityForeground(activity)) {
            installerOpened = false
            pendingInstallerUpdate = null
            Log.w(TAG, "Instalador nao confirmou transicao; oferecendo acao manual.")
            showUpdateInstallError(
                currentUpdateDialog,
                updateInfo,
                "O Android nao abriu o instalador. Toque em Instalar atualizacao para tentar novamente.")
          }
        }
      }
      installerLaunchWatchdog = watchdog
      mainHandler.postDelayed(watchdog, 2_000L)
    } catch (e: ActivityNotFoundException) {
      installerOpened = false
      waitingForUnknownSourcesPermission = false
      Log.w(TAG, "Nenhuma aplicacao capaz de abrir o instalador do APK.", e)
      showUpdateInstallError(dialog, updateInfo, "Nao foi encontrado instalador para abrir o APK.")
    } catch (e: Exception) {
      installerOpened = false
      waitingForUnknownSourcesPermission = false
      Log.w(
          TAG,
          "Falha ao abrir instalador tipo=${e.javaClass.simpleName} sdk=${Build.VERSION.SDK_INT}.")
      // SecurityException covers validation rejections, IOException shows its own message, and
      // other errors get a generic text.
      val message =
          when (e) {
            is SecurityException ->
                "O Android recusou a instalacao. Confira a permissao de instalar e a assinatura do APK."
            is IOException -> e.message ?: "Nao foi possivel ler o APK baixado."
            else -> "Nao foi possivel abrir o instalador. Tente novamente."
          }
      showUpdateInstallError(dialog, updateInfo, message)
    }
  }

  /**
   * The checks run in order: canonical path inside cache/updates, a nonempty .apk file, the same
   * file as downloadedUpdateApk, a readable archive, the same package name, the exact published
   * version above the installed one, and no signature mismatch. Most failures delete the file.
   */
  private fun validateDownloadedUpdateApk(
      activity: AppCompatActivity,
      updateInfo: AppUpdateInfo,
      apkFile: File
  ): ValidatedUpdateApk {
    val updateDirectory = prepareUpdateDirectory(activity).canonicalFile
    val candidate = apkFile.canonicalFile
    // The separator is appended so a sibling such as "updates2/x.apk" fails the prefix test; only
    // files inside the directory pass.
    if (!candidate.path.startsWith(updateDirectory.path + File.separator)) {
      throw SecurityException("APK fora do diretorio controlado de atualizacao.")
    }
    if (!candidate.isFile ||
        candidate.length() <= 0L ||
        candidate.extension.lowercase(Locale.US) != "apk") {
      discardDownloadedUpdateApk(apkFile)
      throw IOException("APK de atualizacao invalido.")
    }
    // The file must be the one this flow produced; a different path throws without deleting
    // anything.
    if (downloadedUpdateApk?.canonicalPath != candidate.canonicalPath) {
      throw SecurityException("APK nao corresponde ao arquivo baixado pelo fluxo interno.")
    }

    val packageManager = activity.packageManager
    val archiveInfo =
        packageManager.archivePackageInfo(candidate)
            ?: run {
              discardDownloadedUpdateApk(apkFile)
              throw IOException("O arquivo de atualizacao e invalido ou corrompido.")
            }
    if (archiveInfo.packageName != activity.packageName) {
      discardDownloadedUpdateApk(apkFile)
      throw SecurityException("O arquivo de atualizacao nao pertence a este aplicativo.")
    }

    val currentVersionCode = currentInstalledVersionCode(activity)
    val archiveVersionCode = packageInfoVersionCode(archiveInfo)
    // Example: published 57, archive 57, installed 56 passes; an archive of 56, or 57 with 57
    // already installed, is rejected and deleted.
    if (archiveVersionCode != updateInfo.versionCode.toLong() ||
        archiveVersionCode <= currentVersionCode) {
      discardDownloadedUpdateApk(apkFile)
      throw SecurityException("O arquivo de atualizacao nao corresponde a versao publicada.")
    }

    val signatureResult =
        packageManager.validateSignatures(activity.packageName, archiveInfo)
    // Only MISMATCH rejects; UNVERIFIABLE goes on and leaves the final check to the platform
    // installer.
    if (signatureResult == SignatureValidationResult.MISMATCH) {
      discardDownloadedUpdateApk(apkFile)
      throw SecurityException("A assinatura do APK nao corresponde ao aplicativo instalado.")
    }
    return ValidatedUpdateApk(
        packageInfo = archiveInfo,
        signatureResult = signatureResult)
  }

  /**
   * Asks for signing data, then points sourceDir and publicSourceDir at the archive so later
   * lookups on its applicationInfo resolve to that file.
   */
  private fun PackageManager.archivePackageInfo(apkFile: File): PackageInfo? {
    val flags =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          PackageManager.GET_SIGNING_CERTIFICATES
        } else {
          @Suppress("DEPRECATION")
          PackageManager.GET_SIGNATURES
        }
    return getPackageArchiveInfo(apkFile.absolutePath, flags)?.apply {
      applicationInfo?.apply {
        sourceDir = apkFile.absolutePath
        publicSourceDir = apkFile.absolutePath
      }
    }
  }

  /**
   * With multiple signers on either side the current signer sets must be equal. Otherwise the
   * signing histories only need to share one certificate. Example: installed history {A,B} after a
   * rotation and archive history {A,B} match; {A} against {C} does not.
   */
  private fun PackageManager.validateSignatures(
      packageName: String,
      archiveInfo: PackageInfo
  ): SignatureValidationResult {
    Log.i(TAG, "Validando assinaturas no Android SDK ${Build.VERSION.SDK_INT}.")
    val current =
        try {
          // A failure to read the installed package gives UNVERIFIABLE, not an exception.
          readPackageCertificates(getPackageInfoCompat(packageName), "instalado")
        } catch (e: Exception) {
          CertificateReadResult(
              reason = "falha ao ler pacote instalado: ${e.javaClass.simpleName}")
        }
    val currentCertificates =
        current.certificates
            ?: return logSignatureResult(SignatureValidationResult.UNVERIFIABLE, current.reason)

    val archive = readPackageCertificates(archiveInfo, "APK baixado")
    val archiveCertificates =
        archive.certificates
            ?: return logSignatureResult(SignatureValidationResult.UNVERIFIABLE, archive.reason)
    val matches =
        if (currentCertificates.hasMultipleSigners || archiveCertificates.hasMultipleSigners) {
          currentCertificates.current == archiveCertificates.current
        } else {
          currentCertificates.history.intersect(archiveCertificates.history).isNotEmpty()
        }
    val result =
        if (matches) {
          SignatureValidationResult.MATCH
        } else {
          SignatureValidationResult.MISMATCH
        }
    val reason = if (matches) "certificados equivalentes" else "certificados lidos com sucesso e diferentes"
    return logSignatureResult(result, reason)
  }

  private fun PackageManager.getPackageInfoCompat(packageName: String): PackageInfo {
    val flags =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          PackageManager.GET_SIGNING_CERTIFICATES
        } else {
          @Suppress("DEPRECATION")
          PackageManager.GET_SIGNATURES
        }
    return getPackageInfo(packageName, flags)
  }

  /**
   * From API 28 reads SigningInfo; with multiple signers the history is just the current set.
   * Older APIs use the plain signature array for both sets. Empty sets or exceptions become a
   * reason with no certificates.
   */
  private fun readPackageCertificates(
      packageInfo: PackageInfo,
      source: String
  ): CertificateReadResult {
    return try {
      val method: String
      val currentSignatures: Array<Signature>
      val historySignatures: Array<Signature>
      val hasMultipleSigners: Boolean
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        method = "GET_SIGNING_CERTIFICATES/SigningInfo"
        val signingInfo =
            packageInfo.signingInfo
                ?: return CertificateReadResult(reason = "$source sem SigningInfo")
        hasMultipleSigners = signingInfo.hasMultipleSigners()
        currentSignatures = signingInfo.apkContentsSigners ?: emptyArray()
        historySignatures =
            if (hasMultipleSigners) {
              currentSignatures
            } else {
              signingInfo.signingCertificateHistory ?: emptyArray()
            }
      } else {
        method = "GET_SIGNATURES"
        @Suppress("DEPRECATION")
        currentSignatures = packageInfo.signatures ?: emptyArray<Signature>()
        historySignatures = currentSignatures
        hasMultipleSigners = false
      }

      val current = currentSignatures.map(::certificateSha256).toSet()
      val history = historySignatures.map(::certificateSha256).toSet()
      if (current.isEmpty() || history.isEmpty()) {
        return CertificateReadResult(
            reason = "$source sem certificados via $method")
      }
      Log.i(
          TAG,
          "Assinaturas $source via $method current=${current.size} history=${history.size} " +
              "multiple=$hasMultipleSigners fingerprints=" +
              history.map(::abbreviateFingerprint).sorted() + ".")
      CertificateReadResult(
          certificates =
              CertificateSet(
                  current = current,
                  history = history,
                  hasMultipleSigners = hasMultipleSigners))
    } catch (e: Exception) {
      CertificateReadResult(
          reason = "falha ao extrair certificados de $source: ${e.javaClass.simpleName}")
    }
  }

  /**
   * Lowercase hex SHA-256 of the encoded certificate, always 64 characters.
   */
  private fun certificateSha256(signature: Signature): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
    return digest.joinToString(separator = "") { "%02x".format(it) }
  }

  /**
   * Example: a 64-character fingerprint becomes its first 8 characters, "...", and its last 8
   * characters; 16 or fewer characters stay unchanged.
   */
  private fun abbreviateFingerprint(fingerprint: String): String =
      if (fingerprint.length <= 16) fingerprint
      else "${fingerprint.take(8)}...${fingerprint.takeLast(8)}"

  /**
   * Logs UNVERIFIABLE as a warning and other results at info level, then returns the result
   * unchanged.
   */
  private fun logSignatureResult(
      result: SignatureValidationResult,
      reason: String?
  ): SignatureValidationResult {
    val detail = reason?.takeIf(String::isNotBlank) ?: "sem motivo adicional"
    if (result == SignatureValidationResult.UNVERIFIABLE) {
      Log.w(
          TAG,
          "Resultado da assinatura: $result; $detail. Instalador nativo sera a autoridade final.")
    } else {
      Log.i(TAG, "Resultado da assinatura: $result; $detail.")
    }
    return result
  }

  /**
   * Clears the waiting state and stores awaitingPermission=false before checking the grant, so an
   * exception or a denial does not bring the permission loop back on the next start.
   */
  private fun handleUnknownSourcesResume(activity: AppCompatActivity) {
    if (!waitingForUnknownSourcesPermission) return
    val updateInfo = pendingUnknownSourcesUpdate
    val apkFile = pendingUnknownSourcesApk
    waitingForUnknownSourcesPermission = false
    permissionActivityPaused = false
    pendingUnknownSourcesUpdate = null
    pendingUnknownSourcesApk = null
    updateInfo?.let {
      AppUpdateStore.save(
          activity,
          AppUpdateStore.Pending(
              update = it,
              downloadId = null,
              ready = true,
              awaitingPermission = false))
    }
    // With the grant, the same APK goes through installDownloadedUpdate again; without it, the
    // install action comes back with an explanation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        activity.packageManager.canRequestPackageInstalls()) {
      pendingUnknownSourcesUpdate = null
      pendingUnknownSourcesApk = null
      if (updateInfo != null && apkFile != null) {
        installDownloadedUpdate(activity, updateInfo, apkFile, currentUpdateDialog)
      }
    } else {
      Log.w(TAG, "Permissao para instalar aplicativos desconhecidos desativada.")
      updateInfo?.let {
        showUpdateInstallError(
            currentUpdateDialog,
            it,
            "Permissao de instalacao nao concedida. Toque em Instalar atualizacao para permitir.")
      }
    }
  }

  /**
   * Decides by the installed version code after the installer returns: still lower keeps the APK
   * and offers a retry, otherwise the ready update is cleared.
   */
  private fun handleInstallerResume(activity: AppCompatActivity) {
    if (!installerOpened) return
    val updateInfo = pendingInstallerUpdate
    installerOpened = false
    installerActivityPaused = false
    pendingInstallerUpdate = null
    installerLaunchWatchdog?.let(mainHandler::removeCallbacks)
    installerLaunchWatchdog = null
    if (updateInfo != null && currentInstalledVersionCode(activity) < updateInfo.versionCode) {
      Log.i(TAG, "Retorno do instalador sem atualizacao instalada.")
      showUpdateInstallError(
          currentUpdateDialog,
          updateInfo,
          "A instalacao nao foi concluida. O APK esta salvo; voce pode tentar novamente.")
    } else if (updateInfo != null) {
      clearReadyUpdate(activity)
    }
  }

  /**
   * An APK already installed, or made obsolete by a newer install, is cleared; otherwise the
   * install action is shown unless an external screen is still pending.
   */
  private fun handleForegroundInstallResume(activity: AppCompatActivity) {
    val updateInfo = pendingForegroundInstallUpdate ?: return
    val apkFile = pendingForegroundInstallApk ?: return
    if (currentInstalledVersionCode(activity) >= updateInfo.versionCode) {
      clearReadyUpdate(activity)
    } else if (!installerOpened &&
        !waitingForUnknownSourcesPermission &&
        isActivityForeground(activity)) {
      showInstallAction(
          activity,
          updateInfo,
          apkFile,
          "Atualizacao baixada. Toque em Instalar atualizacao para continuar.")
    }
  }

  /**
   * Clears the store and every in-memory reference to the ready APK; the dismiss runs the dialog's
   * listener, which resets the dialog fields.
   */
  private fun clearReadyUpdate(context: Context) {
    AppUpdateStore.clear(context)
    pendingForegroundInstallUpdate = null
    pendingForegroundInstallApk = null
    pendingUnknownSourcesUpdate = null
    pendingUnknownSourcesApk = null
    downloadedUpdateApk = null
    currentUpdateDialog?.dismiss()
  }

  /**
   * Turns the current or a new dialog into an install prompt. The positive button is rebound to
   * install this APK, and the negative button stays off for mandatory updates.
   */
  private fun showInstallAction(
      activity: AppCompatActivity,
      updateInfo: AppUpdateInfo,
      apkFile: File,
      message: String
  ) {
    val dialog = ensureUpdateDialog(activity, updateInfo) ?: return
    hideDownloadProgressUi(dialog)
    dialog.setTitle("Instalar atualizacao")
    setUpdateDialogMessage(dialog, message)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
      text = "Instalar atualização"
      isEnabled = true
      setOnClickListener { installDownloadedUpdate(activity, updateInfo, apkFile, dialog) }
      requestFocus()
    }
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = !updateInfo.mandatory
  }

  /**
   * A showing dialog gets a retry button that restarts the update through its owner activity.
   * Without one, the message becomes a toast or is kept for the next resume.
   */
  private fun showUpdateDownloadError(
      dialog: AlertDialog?,
      updateInfo: AppUpdateInfo,
      message: String
  ) {
    if (dialog != null && dialog.isShowing) {
      hideDownloadProgressUi(dialog)
      dialog.setTitle("Falha na atualizacao")
      setUpdateDialogMessage(dialog, message)

      dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
        text = "Tentar novamente"
        isEnabled = true
        setOnClickListener {
          val activity = dialog.ownerActivity as? AppCompatActivity
          if (activity != null) {
            startAppUpdate(activity, updateInfo, dialog)
          }
        }
        requestFocus()
      }
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = !updateInfo.mandatory
      return
    }

    val activity = currentActivityRef?.get()
    if (activity != null && isActivityForeground(activity)) {
      showToast(activity, message)
    } else {
      pendingUpdateError = message
    }
  }

  /**
   * With a known APK the user is sent back to the install action; without one, to the download
   * error state with retry.
   */
  private fun showUpdateInstallError(
      dialog: AlertDialog?,
      updateInfo: AppUpdateInfo,
      message: String
  ) {
    val activity = currentActivityRef?.get()
    if (activity != null && isActivityForeground(activity)) {
      val apkFile = downloadedUpdateApk
      if (apkFile != null) {
        showInstallAction(activity, updateInfo, apkFile, message)
      } else {
        showUpdateDownloadError(ensureUpdateDialog(activity, updateInfo), updateInfo, message)
      }
    } else {
      pendingUpdateError = message
    }
  }

  /**
   * Does nothing for a null or hidden dialog, since its buttons exist only while it is showing.
   */
  private fun setDownloadDialogButtonsEnabled(dialog: AlertDialog?, buttonsEnabled: Boolean) {
    if (dialog == null || !dialog.isShowing) {
      return
    }
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = buttonsEnabled
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = buttonsEnabled
  }

  /**
   * Starts hidden and indeterminate with a 0..100 range; updateDownloadProgressUi shows it on the
   * first update.
   */
  private fun createDownloadProgressUi(context: Context): DownloadProgressUi {
    val density = context.resources.displayMetrics.density
    val progressText =
        TextView(context).apply {
          text = "Baixando..."
          setTextColor("#E3EAF3".toColorInt())
          textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
    val progressBar =
        ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
          max = 100
          progressTintList = ColorStateList.valueOf("#00D9F5".toColorInt())
          indeterminateTintList = progressTintList
          progressBackgroundTintList = ColorStateList.valueOf("#263B50".toColorInt())
          isIndeterminate = true
        }
    val container =
        LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          visibility = View.GONE
          setPadding(
              dpToPx(density, 24),
              dpToPx(density, 8),
              dpToPx(density, 24),
              dpToPx(density, 8))
          addView(progressText, LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT))
          addView(
              progressBar,
              LinearLayout.LayoutParams(
                      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                  .apply { topMargin = dpToPx(density, 8) })
        }
    return DownloadProgressUi(container, progressBar, progressText)
  }

  /**
   * Off the main thread it reposts itself. Null switches to indeterminate only on the change from
   * known size; a percentage redraws only when it or the mode changes.
   */
  private fun updateDownloadProgressUi(dialog: AlertDialog?, percentage: Int?) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { updateDownloadProgressUi(dialog, percentage) }
      return
    }
    if (dialog == null || !dialog.isShowing) {
      return
    }
    val ui = downloadProgressUi ?: return
    ui.container.visibility = View.VISIBLE
    if (percentage == null) {
      if (lastProgressHadKnownSize != false) {
        ui.progressBar.isIndeterminate = true
        ui.progressText.text = "Baixando..."
      }
      lastProgressHadKnownSize = false
      lastProgressPercentage = null
      return
    }
    val safePercentage = percentage.coerceIn(0, 100)
    if (lastProgressHadKnownSize != true || lastProgressPercentage != safePercentage) {
      ui.progressBar.isIndeterminate = false
      ui.progressBar.progress = safePercentage
      ui.progressText.text = "Baixando... $safePercentage%"
    }
    lastProgressHadKnownSize = true
    lastProgressPercentage = safePercentage
  }

  /**
   * Hides only the registered progress block, which belongs to the current dialog, not necessarily
   * to the dialog passed in.
   */
  private fun hideDownloadProgressUi(dialog: AlertDialog?) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { hideDownloadProgressUi(dialog) }
      return
    }
    if (dialog == null || !dialog.isShowing) {
      return
    }
    downloadProgressUi?.container?.visibility = View.GONE
  }

  /**
   * Truncates; for example 8 dp at density 1.5 gives 12 px.
   */
  private fun dpToPx(density: Float, value: Int): Int = (value * density).toInt()

  internal fun showToast(activity: Activity, message: String) {
    Toast.makeText(
            activity,
            message,
            Toast.LENGTH_LONG)
            .show()
  }

  /**
   * Deletes the file if present and drops every reference to it and the stored record; a delete
   * error is only logged.
   */
  private fun discardDownloadedUpdateApk(apkFile: File?) {
    try {
      if (apkFile != null && apkFile.isFile) {
        apkFile.delete()
      }
    } catch (e: Exception) {
      Log.w(TAG, "Falha ao remover APK de atualizacao invalido.", e)
    }
    downloadedUpdateApk = null
    pendingForegroundInstallUpdate = null
    pendingForegroundInstallApk = null
    appContext?.let(AppUpdateStore::clear)
  }

  private fun cleanupPartFile(context: Context, updateInfo: AppUpdateInfo) {
    updatePartFile(context, updateInfo).delete()
  }

  /**
   * Updates live in the app cache under "updates"; a failed mkdirs throws IOException, which
   * callers turn into download or install errors.
   */
  private fun prepareUpdateDirectory(context: Context): File {
    val updatesDir = File(context.cacheDir, "updates")
    if (!updatesDir.isDirectory && !updatesDir.mkdirs()) {
      throw IOException("Nao foi possivel criar diretorio de atualizacao.")
    }
    return updatesDir
  }

  /**
   * Example: versionCode 57 gives unitvpro_update_57.apk, and updatePartFile adds ".part".
   */
  private fun updateApkFile(context: Context, updateInfo: AppUpdateInfo): File {
    return File(prepareUpdateDirectory(context), "unitvpro_update_${updateInfo.versionCode}.apk")
  }

  private fun updatePartFile(context: Context, updateInfo: AppUpdateInfo): File {
    return File(prepareUpdateDirectory(context), "unitvpro_update_${updateInfo.versionCode}.apk.part")
  }

  /**
   * Example: with 57 current, unitvpro_update_56.apk is deleted while the 57 .apk and .apk.part
   * names are kept; other files in the folder are left alone.
   */
  private fun cleanupOldUpdateFiles(activity: AppCompatActivity, currentVersionCode: Int) {
    prepareUpdateDirectory(activity).listFiles()?.forEach { file ->
      val isUpdateFile =
          file.name.startsWith("unitvpro_update_") &&
          (file.name.endsWith(".apk") || file.name.endsWith(".apk.part"))
      if (isUpdateFile &&
          file.name != "unitvpro_update_$currentVersionCode.apk" &&
          file.name != "unitvpro_update_$currentVersionCode.apk.part") {
        file.delete()
      }
    }
  }

  /**
   * Returns null when no row matches. Missing columns read as -1 status, reason 0 and -1 byte
   * counts, so an unknown status falls into the error branch of the poller.
   */
  private fun queryDownloadSnapshot(context: Context, downloadId: Long): DownloadSnapshot? {
    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
      if (cursor == null || !cursor.moveToFirst()) {
        return null
      }
      return DownloadSnapshot(
          status = cursor.getIntColumn(DownloadManager.COLUMN_STATUS, -1),
          reason = cursor.getIntColumn(DownloadManager.COLUMN_REASON, 0),
          bytesDownloaded = cursor.getLongColumn(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, -1L),
          totalBytes = cursor.getLongColumn(DownloadManager.COLUMN_TOTAL_SIZE_BYTES, -1L))
    }
  }

  private fun Cursor.getIntColumn(columnName: String, fallback: Int): Int {
    val columnIndex = getColumnIndex(columnName)
    return if (columnIndex >= 0) getInt(columnIndex) else fallback
  }

  private fun Cursor.getLongColumn(columnName: String, fallback: Long): Long {
    val columnIndex = getColumnIndex(columnName)
    return if (columnIndex >= 0) getLong(columnIndex) else fallback
  }

  /**
   * Tears down the DownloadManager entry, the receiver, the stored record and the in-memory state,
   * then reports through the dialog, a toast or a deferred message, in that order of preference.
   */
  private fun finishDownloadWithError(
      dialog: AlertDialog?,
      updateInfo: AppUpdateInfo,
      message: String
  ) {
    val activity = currentActivityRef?.get()
    val appContext = appContext ?: activity?.applicationContext
    activeDownloadId?.let { id -> appContext?.let { removeDownloadManagerDownload(it, id) } }
    appContext?.let(::unregisterDownloadReceiver)
    appContext?.let(AppUpdateStore::clear)
    downloadInFlight = false
    clearDownloadState()
    when {
      dialog != null -> showUpdateDownloadError(dialog, updateInfo, message)
      activity != null && isActivityForeground(activity) -> showToast(activity, message)
      else -> pendingUpdateError = message
    }
  }

  /**
   * Stops monitoring before clearing the id, because stop needs that id to match the monitored
   * one.
   */
  private fun clearDownloadState() {
    activeDownloadId?.let { id -> stopDownloadProgressMonitoring(id, "estado do download limpo") }
    activeDownloadId = null
    resolvingDownloadId = null
    activeDownloadUpdate = null
    activeDownloadDialog = null
  }

  private fun removeDownloadManagerDownload(context: Context, downloadId: Long) {
    runCatching {
      val downloadManager =
          context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      downloadManager.remove(downloadId)
    }.onFailure { error ->
      Log.w(TAG, "Falha ao limpar download temporario do atualizador downloadId=$downloadId.", error)
    }
  }

  /**
   * Registered at most once, on the application context the callers pass. Android 13+ requires an
   * export flag; the completion broadcast comes from the system download provider, which runs in
   * another process.
   */
  private fun registerDownloadReceiver(context: Context) {
    if (downloadReceiverRegistered) return
    val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(downloadCompleteReceiver, filter, Context.RECEIVER_EXPORTED)
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      context.registerReceiver(downloadCompleteReceiver, filter)
    }
    downloadReceiverRegistered = true
  }

  /**
   * The flag is cleared even if unregisterReceiver throws, so a later register attempt is not
   * blocked.
   */
  private fun unregisterDownloadReceiver(context: Context) {
    if (!downloadReceiverRegistered) return
    runCatching { context.unregisterReceiver(downloadCompleteReceiver) }
        .onFailure { error -> Log.w(TAG, "Falha ao remover receiver de download.", error) }
    downloadReceiverRegistered = false
  }

  /**
   * Uses longVersionCode on API 28+, which includes the major part, and the int field on older
   * releases.
   */
  internal fun packageInfoVersionCode(packageInfo: PackageInfo): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.longVersionCode
    } else {
      @Suppress("DEPRECATION")
      packageInfo.versionCode.toLong()
    }
  }

  internal fun currentInstalledVersionCode(activity: AppCompatActivity): Long {
    return packageInfoVersionCode(
        activity.packageManager.getPackageInfoCompat(activity.packageName))
  }

  internal fun isActivityUsable(activity: AppCompatActivity): Boolean {
    return !activity.isFinishing && !activity.isDestroyed
  }

  /**
   * Foreground here means the lifecycle has reached RESUMED on a non-finishing, non-destroyed
   * activity; STARTED alone fails.
   */
  internal fun isActivityForeground(activity: AppCompatActivity): Boolean {
    return isActivityUsable(activity) &&
        activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
  }

  internal fun isValidHttpUrl(value: String): Boolean {
    val uri =
        try {
          URI(value.trim())
        } catch (_: Exception) {
          return false
        }
    val scheme = uri.scheme?.lowercase(Locale.US)
    return !uri.host.isNullOrBlank() && scheme == "https"
  }

  /**
   * One DownloadManager row; -1 marks unknown status and byte counts.
   */
  private data class DownloadSnapshot(val status: Int, val reason: Int, val bytesDownloaded: Long, val totalBytes: Long)
  /**
   * Holds either certificates or the reason they could not be read; a null certificates field
   * makes the signature check UNVERIFIABLE.
   */
  private data class CertificateReadResult(val certificates: CertificateSet? = null, val reason: String? = null)
  private data class CertificateSet(val current: Set<String>, val history: Set<String>, val hasMultipleSigners: Boolean)
  internal data class DownloadProgressUi(val container: LinearLayout, val progressBar: ProgressBar, val progressText: TextView)

  /**
   * UNVERIFIABLE means one side's certificates could not be read; installation still goes ahead in
   * that case.
   */
  private enum class SignatureValidationResult {
    MATCH,
    MISMATCH,
    UNVERIFIABLE
  }

  private data class ValidatedUpdateApk(val packageInfo: PackageInfo, val signatureResult: SignatureValidationResult)

  /**
   * Parsed descriptor shared by every step of the flow and stored with Pending; the version code
   * is the key for file names and all version comparisons.
   */
  data class AppUpdateInfo(val versionCode: Int, val versionName: String, val apkUrl: String, val mandatory: Boolean, val changelog: String, val publishedAt: String)
}
