/*
 * Exception with a fixed message that keeps the denial reason in its own field.
 */
package com.dordeno.unitvpro

class PlaylistAccessException(
    val reason: String,
) : Exception("playlist_access_denied")
