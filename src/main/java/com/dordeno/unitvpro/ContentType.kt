/*
 * Defines three fixed constants: LIVE, VOD and SERIES.
 */
package com.dordeno.unitvpro

enum class ContentType {
    LIVE, VOD, SERIES
}
