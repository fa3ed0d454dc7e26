/*
 * Process-wide singleton that caches the loaded catalog lists, a startup snapshot, the unavailable
 * sections, global server settings and per-section loaded flags. Only catalogAccount,
 * liveStartupSnapshot and unavailableSections are @Volatile, so only writes to those are
 * guaranteed visible to other threads.
 */
package com.dordeno.unitvpro

object DataHolder {
    // Dados centralizados do catálogo
    @Volatile var catalogAccount: String? = null

    /**
     * Each list starts empty, which is the same state clearStreamingData restores.
     */
    var liveCategories: List<Category> = emptyList()
    var liveStreams: List<LiveStream> = emptyList()
    var vodCategories: List<Category> = emptyList()
    var allMovies: List<VodStream> = emptyList()
    var seriesCategories: List<Category> = emptyList()
    var allSeries: List<SeriesStream> = emptyList()

    /** Recorte inicial da aba AO VIVO. */
    @Volatile var liveStartupSnapshot: LiveStartupSnapshot? = null

    /** Seções indisponíveis no catálogo atual. */
    @Volatile var unavailableSections: Set<String> = emptySet()

    // Configurações Globais
    var supportWhatsapp: String? = null
    /**
     * clearStreamingData never resets these settings, so they survive a catalog reset.
     */
    var globalMessage: String? = null
    var eventsUrl: String? = null
    var gamesUrl: String? = null
    var newsBannerUrl: String? = null
    var appLogoUrl: String? = null
    var appBackgroundUrl: String? = null

    // Flags de Status
    var isDataLoaded: Boolean = false
    var isLiveLoaded: Boolean = false
    var isVodCategoriesLoaded: Boolean = false
    var isVodLoaded: Boolean = false
    var isSeriesCategoriesLoaded: Boolean = false
    var isSeriesLoaded: Boolean = false

    // Limpa todo o catálogo e as flags de carregamento.
    fun clearStreamingData() {
        unavailableSections = emptySet()
        catalogAccount = null
        liveCategories = emptyList()
        liveStreams = emptyList()
        vodCategories = emptyList()
        allMovies = emptyList()
        seriesCategories = emptyList()
        allSeries = emptyList()
        liveStartupSnapshot = null

        // Flags are reset along with the lists, so no flag reports a section as loaded after its
        // data has been emptied.
        isDataLoaded = false
        isLiveLoaded = false
        isVodCategoriesLoaded = false
        isVodLoaded = false
        isSeriesCategoriesLoaded = false
        isSeriesLoaded = false
    }
}
