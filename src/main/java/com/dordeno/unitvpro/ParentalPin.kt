/*
 * Resolves the four-digit parental PIN. When the active playlist carries a valid remote PIN, a
 * local override stored per playlist wins until the remote PIN or its revision changes. Otherwise
 * a global preference is used, defaulting to 0000. Both methods synchronize on the object, so
 * reset and write cannot interleave.
 */
package com.dordeno.unitvpro

import android.content.Context

internal object ParentalPin {
    @Synchronized
    fun current(context: Context): String {
        val playlist = PlaylistStore.find(context, PlaylistStore.activeId(context))
        val remote = playlist?.parentalPin?.takeIf { it.matches(Regex("[0-9]{4}")) }
        if (playlist == null || remote == null) {
            return context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
                .getString("ADULT_PASS", "0000") ?: "0000"
        }
        val preferences = context.getSharedPreferences("PLAYLIST_PARENTAL", Context.MODE_PRIVATE)
        val revision = "$remote:${playlist.parentalRevision}"
        val remoteKey = "remote_${playlist.id}"
        // For example, remote 1234 at revision 5 is stored as "1234:5"; when revision 6 arrives
        // the local override is removed. check throws if the commit fails.
        if (preferences.getString(remoteKey, null) != revision) {
            check(
                preferences.edit()
                    .putString(remoteKey, revision)
                    .remove("local_${playlist.id}")
                    .commit()
            )
        }
        return preferences.getString("local_${playlist.id}", remote) ?: remote
    }

    @Synchronized
    fun changeLocally(context: Context, pin: String) {
        // Any pin that is not exactly four digits throws IllegalArgumentException.
        require(pin.matches(Regex("[0-9]{4}")))
        // Running current first clears any override made stale by a revision change before the new
        // pin is written, so the next read cannot wipe it.
        current(context)
        val playlist = PlaylistStore.find(context, PlaylistStore.activeId(context))
        if (playlist?.parentalPin?.matches(Regex("[0-9]{4}")) == true) {
            check(
                context.getSharedPreferences("PLAYLIST_PARENTAL", Context.MODE_PRIVATE)
                    .edit()
                    .putString("local_${playlist.id}", pin)
                    .commit()
            )
        } else {
            check(
                context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
                    .edit()
                    .putString("ADULT_PASS", pin)
                    .commit()
            )
        }
    }
}
