/*
 * Captures the generic List<LiveStream> type so Gson can deserialize stream lists.
 */
package com.dordeno.unitvpro

import com.google.gson.reflect.TypeToken

class LiveStreamTypeToken : TypeToken<List<LiveStream>>()
