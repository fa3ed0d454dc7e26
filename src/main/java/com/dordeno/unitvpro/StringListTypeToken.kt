/*
 * Subclasses TypeToken so Gson keeps the List<String> element type.
 */
package com.dordeno.unitvpro

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<List<String>>()
