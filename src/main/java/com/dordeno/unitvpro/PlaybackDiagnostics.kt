/*
 * Builds one-line debug log records for activity lifecycle, launch intents and player instances,
 * written under two fixed tags so each kind can be filtered on its own. Instance ids join the
 * simple class name with the hex identity hash, so records about the same object carry the same id
 * and a recreated activity or player shows up with a different one. Each record is a
 * space-separated list of key=value pairs, with an optional free-form detail added at the end.
 */
package com.dordeno.unitvpro

import android.app.Activity
import android.content.Intent
import android.os.Process
import android.util.Log
import androidx.media3.exoplayer.ExoPlayer

object PlaybackDiagnostics {
    const val TAG_ACTIVITY = "Diag4GActivity"
    const val TAG_PLAYER = "Diag4GPlayer"

    fun activityId(activity: Activity): String =
        "${activity.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(activity))}"

    /**
     * A null value logs as the literal text null, so a player that has not been created yet still
     * gives playerInstanceId=null.
     */
    fun objectId(value: Any?): String =
        value?.let { "${it.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(it))}" }
            ?: "null"

    fun exoId(player: ExoPlayer?): String = objectId(player)

    fun logActivity(event: String, activity: Activity, detail: String = "") {
        // The detail is added with a leading space only when it is not blank. For example, detail
        // "pos=5" ends the record with "changing=false pos=5", while "" or " " adds nothing.
        Log.d(
            TAG_ACTIVITY,
            "event=$event class=${activity.javaClass.simpleName} activityInstanceId=${activityId(activity)} " +
                "pid=${Process.myPid()} taskId=${activity.taskId} finishing=${activity.isFinishing} " +
                "changing=${activity.isChangingConfigurations}" +
                detail.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
        )
    }

    fun logIntent(activity: Activity, intent: Intent?) {
        // A missing intent or one with no categories logs "none". Several categories are joined
        // with |, and flags print in hex, so 268435456 logs as flags=0x10000000.
        val categories = intent?.categories?.joinToString("|") ?: ""
        val safeCategories = categories.ifBlank { "none" }
        val safeAction = intent?.action ?: "none"
        val flags = intent?.flags ?: 0
        logActivity(
            "intent",
            activity,
            "action=$safeAction categories=$safeCategories flags=0x${flags.toString(16)}"
        )
    }

    /**
     * The player is typed Any? and the engine is a caller-supplied string, so players other than
     * ExoPlayer can be logged in the same format.
     */
    fun logPlayer(
        event: String,
        ownerActivityId: String,
        engine: String,
        player: Any?,
        detail: String = ""
    ) {
        Log.d(
            TAG_PLAYER,
            "event=$event owner=$ownerActivityId engine=$engine " +
                "playerInstanceId=${objectId(player)}" +
                detail.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
        )
    }

    /**
     * The event is prefixed with bridge_, and the LivePlayerBridge fields are read when the call
     * is made, so the record captures the bridge state at that moment.
     */
    fun logBridge(event: String, ownerActivityId: String, player: ExoPlayer?, detail: String = "") {
        Log.d(
            TAG_PLAYER,
            "event=bridge_$event owner=$ownerActivityId playerInstanceId=${exoId(player)} " +
                "streamId=${LivePlayerBridge.streamId} categoryId=${LivePlayerBridge.categoryId ?: "null"} " +
                "handoff=${LivePlayerBridge.isHandingOffToFullscreen} paused=${LivePlayerBridge.pausedForStandby} " +
                "fullscreen=${LivePlayerBridge.fullscreenActive}" +
                detail.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
        )
    }
}
