@file:JvmName("SystemPlayerSurfaceCompatibilityKt")

package com.dordeno.unitvpro

import java.util.Locale

/**
 * Locale.US keeps the case mapping the same on every device locale.
 */
internal fun String.normForSurfaceCompat(): String = trim().lowercase(Locale.US)

internal fun String.safeLogValue(): String {
    // A blank value becomes "unknown", and the result is capped at 40 characters.
    return ifBlank { "unknown" }.take(40)
}
