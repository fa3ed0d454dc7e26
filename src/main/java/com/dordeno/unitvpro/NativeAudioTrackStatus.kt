/*
 * Lists three outcomes for an audio track check; no logic here picks among them.
 */
package com.dordeno.unitvpro

enum class NativeAudioTrackStatus {
    SUPPORTED,
    UNKNOWN_METADATA_NOT_EXPOSED,
    UNSUPPORTED_EXPLICIT
}
