package com.dordeno.unitvpro

/** Estados máquina del login durante inicio rápido y manual. */
enum class LoginStartupState {
    /**
     * Only DOWNLOADING_CATALOG shows library progress, and terminal and form states hide loading.
     */
    SHOWING_FORM,
    VALIDATING_SESSION,
    RESTORING_CACHE,
    DOWNLOADING_CATALOG,
    READY,
    BLOCKED,
    ERROR
}
