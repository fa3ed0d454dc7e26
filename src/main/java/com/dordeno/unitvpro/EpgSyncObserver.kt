package com.dordeno.unitvpro

/**
 * Recebe eventos emitidos quando uma geração de EPG é publicada.
 */
fun interface EpgSyncObserver {
    /**
     * Single abstract method, so a lambda can serve as the observer.
     */
    fun onEpgGenerationPublished(event: EpgGenerationEvent)
}
