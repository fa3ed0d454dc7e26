/*
 * Subclasses TypeToken so Gson keeps the List<SeriesStream> element type.
 */
package com.dordeno.unitvpro

import com.google.gson.reflect.TypeToken

class SeriesStreamsTypeToken : TypeToken<List<SeriesStream>>()
