package com.dordeno.unitvpro

import com.google.gson.reflect.TypeToken

/**
 * The subclass keeps List<SeriesEpisodeRef> as a reified type, so Gson deserializes the elements
 * as SeriesEpisodeRef despite erasure.
 */
internal class PlayerActivityOnCreateTypeToken : TypeToken<List<SeriesEpisodeRef>>()
