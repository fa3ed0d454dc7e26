/*
 * Gives the source of a readiness result: panel, saved, or failed.
 */
package com.dordeno.unitvpro

enum class NetworkReadinessSource {
    PANEL,
    SAVED,
    FAILED
}
