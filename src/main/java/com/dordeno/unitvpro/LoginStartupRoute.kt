package com.dordeno.unitvpro

/** Ruta única de inicio del login. */
enum class LoginStartupRoute {
    /**
     * decide() picks these in order: form, memory, cache restore, download.
     */
    SHOW_FORM,
    OPEN_FROM_MEMORY,
    FAST_CACHE_PATH,
    RESTORE_CACHE,
    DOWNLOAD_CATALOG
}
