/*
 * Tracks the MediaPlayer state by hand and answers whether stopping is allowed.
 */
package com.dordeno.unitvpro

/**
 * Rastreia o ciclo de vida esperado do MediaPlayer manualmente.
 *
 * O Android não fornece um getter público para mediaPlayer.state, então este enum mantém
 * uma máquina de estados local.
 */
enum class NativeMediaPlayerState {
    IDLE,
    INITIALIZED,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    STOPPED,
    ERROR,
    RELEASED;

    /**
     * Only PREPARED, STARTED, PAUSED and STOPPED allow stop; IDLE, INITIALIZED, PREPARING, ERROR
     * and RELEASED return false.
     */
    fun canStop(): Boolean = this == PREPARED ||
        this == STARTED ||
        this == PAUSED ||
        this == STOPPED
}
