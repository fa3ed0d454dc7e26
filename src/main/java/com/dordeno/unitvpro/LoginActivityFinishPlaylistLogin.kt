/*
 * Completes a playlist login: optionally saves the playlist remotely, picks the enabled selected
 * entry, stores credentials and authorization, prepares the playlist, then opens MainActivity.
 * Session and activity checks follow each suspending call, so a stale login stops quietly.
 * Failures reset the login with a message unless MainActivity already opened.
 */
package com.dordeno.unitvpro

import android.content.Intent

internal suspend fun LoginActivity.finishPlaylistLogin(
    save: Boolean,
    item: SavedPlaylist,
    ticket: AccountSession.Ticket
) {
    try {
        val reply = if (save) repository.playlists(macAddress, "save", item) else null
        // The save call may suspend, so nothing is stored if the entry, ticket or activity changed
        // meanwhile.
        if (!isLoginEntryCurrent() || !AccountSession.current(ticket) || isFinishing || isDestroyed) return
        // Without saving, the given item is used; with saving, the server list replaces local
        // storage and its selected enabled playlist must exist.
        val candidate = reply?.let { response ->
            PlaylistStore.replace(this, response.playlists)
            response.playlists.firstOrNull { playlist ->
                playlist.id == response.selectedId && playlist.enabled
            } ?: throw PlaylistAccessException("playlist_unavailable")
        } ?: item
        AccountSession.acceptDeviceAuthentication(this, ticket)
        ManualRegistration.prepare(this, candidate.dns, candidate.username, candidate.password, false)
        // Expiry always comes from the given item, even when the reply supplied the candidate.
        MainActivity.saveConfirmedSubscriptionExpiry(
            this,
            candidate.dns,
            candidate.username,
            candidate.password,
            macAddress,
            item.expiryDate
        )
        MainActivity.saveAuthorizationMacAddress(this, macAddress)
        showStartupLoading(LoginStartupState.DOWNLOADING_CATALOG, "Carregando playlist...")
        repository.preparePlaylistForOpening(candidate.dns, candidate.username, candidate.password)
        // Rechecked because preparing the playlist suspends.
        if (!isLoginEntryCurrent() || !AccountSession.current(ticket) || isFinishing || isDestroyed) return
        confirmPreparedAccount(candidate.id)
        PlaylistReturnSession.clear()
        ExpirySyncManager.clear()
        // Set before starting MainActivity so a later exception skips the login reset.
        hasOpenedMainActivity = true
        MainWindowHandoff.retainLogin(this)
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(0, 0)
    } catch (error: Exception) {
        if (isLoginEntryCurrent() && !hasOpenedMainActivity && !isFinishing && !isDestroyed) {
            val message = if (error is PlaylistAccessException) {
                "Não foi possível salvar esta playlist no painel."
            } else {
                accountFailureMessage(error)
            }
            resetLoginState(
                message = message,
                error = error,
                reportReason = "playlist_prepare"
            )
        }
    } finally {
        // Cleared on every exit, including early returns.
        isPreloadingCatalog = false
    }
}
