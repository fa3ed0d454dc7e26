/*
 * Holds optional logo and background image URLs; either may be null.
 */
package com.dordeno.unitvpro

data class BrandingSnapshot(
    val logoUrl: String?,
    val backgroundUrl: String?
)
