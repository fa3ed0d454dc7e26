package com.dordeno.unitvpro

/** Handle para desregistrar um [EpgSyncObserver]. */
class EpgObserverHandle(private val observer: EpgSyncObserver) {
    /**
     * Delegates to GlobalEpgRepository with the observer given at construction.
     */
    fun remove() {
        GlobalEpgRepository.removeObserver(observer)
    }
}
