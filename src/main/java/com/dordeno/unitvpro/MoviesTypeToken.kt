/*
 * Subclasses TypeToken so Gson keeps the List<VodStream> element type.
 */
package com.dordeno.unitvpro

import com.google.gson.reflect.TypeToken

class MoviesTypeToken : TypeToken<List<VodStream>>()
