/*
 * Subclasses TypeToken so Gson keeps the List<LiveStream> element type.
 */
package com.dordeno.unitvpro

import com.google.gson.reflect.TypeToken

class LiveStreamsTypeToken : TypeToken<List<LiveStream>>()
