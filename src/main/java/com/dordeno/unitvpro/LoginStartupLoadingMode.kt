package com.dordeno.unitvpro

/** Modos visuales de carga mutuamente excluyentes durante el arranque. */
enum class LoginStartupLoadingMode {
    /**
     * Only HIDDEN keeps the loading animation from starting.
     */
    GENERIC,
    LIBRARY_PROGRESS,
    HIDDEN
}
