/*
 * Gson adapter that reads a String from a JSON string, an integer number or null. It returns null
 * for arrays, objects or any read error instead of throwing, and writes the value as a JSON string
 * or null.
 */
package com.dordeno.unitvpro

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class LenientStringTypeAdapter : TypeAdapter<String>() {
    override fun write(out: JsonWriter, value: String?) { out.value(value) }

    /**
     * Numbers become text via `nextLong`, e.g. 42 becomes "42"; a fractional number is skipped and
     * yields null.
     */
    override fun read(reader: JsonReader): String? {
        try {
            if (reader.peek() == JsonToken.NUMBER) {
                return try { reader.nextLong().toString() } catch (e: NumberFormatException) { reader.skipValue(); null }
            } else if (reader.peek() == JsonToken.STRING) {
                return reader.nextString()
            } else if (reader.peek() == JsonToken.NULL) {
                // Consuming the null token moves the reader past it, so the enclosing object or
                // array can keep parsing.
                reader.nextNull()
                return null
            } else {
                reader.skipValue()
                return null // Ignora arrays [] ou objetos {} perdidos
            }
        } catch (e: Exception) { }
        return null
    }
}
