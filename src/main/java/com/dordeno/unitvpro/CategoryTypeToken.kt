/*
 * Captures the generic List<Category> type so Gson can deserialize category lists.
 */
package com.dordeno.unitvpro

import com.google.gson.reflect.TypeToken

class CategoryTypeToken : TypeToken<List<Category>>()
