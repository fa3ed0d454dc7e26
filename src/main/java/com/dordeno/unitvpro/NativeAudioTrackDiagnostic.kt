package com.dordeno.unitvpro

/**
 * Resultado da inspeção da faixa de áudio de uma mídia.
 */
data class NativeAudioTrackDiagnostic(
    val hasAudioTrack: Boolean,
    val mime: String?,
    val sampleRate: Int?,
    val channelCount: Int?
)
