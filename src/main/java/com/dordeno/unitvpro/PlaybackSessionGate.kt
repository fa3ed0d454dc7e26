package com.dordeno.unitvpro

/** Identifica a sessão atual para descartar eventos antigos. */
class PlaybackSessionGate {
    /**
     * Each begin() invalidates every earlier token; only the latest one is accepted.
     */
    private var currentToken = 0

    fun begin(): Int {
        currentToken += 1
        return currentToken
    }

    fun accepts(token: Int): Boolean = token == currentToken
}
