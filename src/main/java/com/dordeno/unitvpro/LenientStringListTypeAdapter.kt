package com.dordeno.unitvpro

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads an image list that panels send either as an array or as one string. Non-string array
 * elements are skipped, a blank string gives an empty list, and anything else is skipped and gives
 * an empty list. Like the other lenient adapters it never throws.
 */
class LenientStringListTypeAdapter : TypeAdapter<List<String>>() {
    override fun write(out: JsonWriter, value: List<String>?) {
        if (value == null) {
            out.nullValue()
            return
        }
        out.beginArray()
        value.forEach { out.value(it) }
        out.endArray()
    }

    override fun read(reader: JsonReader): List<String>? {
        try {
            when (reader.peek()) {
                JsonToken.NULL -> {
                    reader.nextNull()
                    return null
                }
                JsonToken.STRING -> return listOf(reader.nextString()).filter { it.isNotBlank() }
                JsonToken.BEGIN_ARRAY -> {
                    val items = mutableListOf<String>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        if (reader.peek() == JsonToken.STRING) items.add(reader.nextString()) else reader.skipValue()
                    }
                    reader.endArray()
                    return items
                }
                else -> reader.skipValue()
            }
        } catch (e: Exception) { }
        return emptyList()
    }
}
