package com.dordeno.unitvpro

/** Ruta de arranque usada por el flujo de login. */
enum class LoginStartupPath {
    /**
     * The fast path needs usable cache, a compatible manifest and a visual snapshot.
     */
    FAST_CACHE_PATH,
    FULL_LOAD_PATH,
    MANUAL_LOGIN_PATH
}
