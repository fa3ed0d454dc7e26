/*
 * Gson model for one category entry, with category_id read through LenientStringTypeAdapter.
 */
package com.dordeno.unitvpro

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class Category(
    @JsonAdapter(LenientStringTypeAdapter::class)
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("category_name") val categoryName: String? = ""
)
