/*
 * Subclasses TypeToken so Gson keeps the List<Category> element type.
 */
package com.dordeno.unitvpro

import com.google.gson.reflect.TypeToken

class SeriesCategoriesTypeToken : TypeToken<List<Category>>()
