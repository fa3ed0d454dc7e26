/*
 * Maps a native audio track diagnostic to a support status by checking whether a track is present,
 * then its MIME type, then its format fields.
 */
package com.dordeno.unitvpro

import java.util.Locale

object SystemPlayerAudioDiagnostics {
    fun classify(diagnostic: NativeAudioTrackDiagnostic): NativeAudioTrackStatus {
        if (!diagnostic.hasAudioTrack) {
            return NativeAudioTrackStatus.UNKNOWN_METADATA_NOT_EXPOSED
        }

        // A null, blank or padded MIME is normalised, so " Audio/AAC " becomes "audio/aac".
        val mime = diagnostic.mime?.trim()?.lowercase(Locale.US).orEmpty()
        if (mime.isBlank()) {
            return NativeAudioTrackStatus.UNKNOWN_METADATA_NOT_EXPOSED
        }
        if (mime == "audio/x-unknown") {
            return NativeAudioTrackStatus.UNSUPPORTED_EXPLICIT
        }
        if (!mime.startsWith("audio/")) {
            return NativeAudioTrackStatus.UNSUPPORTED_EXPLICIT
        }

        // Only both fields being zero counts as unsupported, so a track with one known value still
        // passes.
        if (diagnostic.sampleRate == 0 && diagnostic.channelCount == 0) {
            return NativeAudioTrackStatus.UNSUPPORTED_EXPLICIT
        }

        return NativeAudioTrackStatus.SUPPORTED
    }

    fun shouldSwitchPlayerAutomatically(status: NativeAudioTrackStatus): Boolean {
        return false
    }
}
