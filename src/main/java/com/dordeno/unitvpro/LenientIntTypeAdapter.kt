/*
 * Gson adapter that reads an Int from a JSON number or numeric string. It returns 0 for other
 * tokens, unparsable text or any read error, and writes the value as a number or null.
 */
package com.dordeno.unitvpro

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class LenientIntTypeAdapter : TypeAdapter<Int>() {
    override fun write(out: JsonWriter, value: Int?) { out.value(value as Number?) }

    override fun read(reader: JsonReader): Int {
        try {
            if (reader.peek() == JsonToken.STRING) {
                return reader.nextString().toIntOrNull() ?: 0
            } else if (reader.peek() == JsonToken.NUMBER) {
                // nextInt throws for fractional or out-of-range numbers, which are skipped and
                // give 0.
                return try { reader.nextInt() } catch (e: NumberFormatException) { reader.skipValue(); 0 }
            } else {
                reader.skipValue()
            }
        } catch (e: Exception) { }
        return 0
    }
}
