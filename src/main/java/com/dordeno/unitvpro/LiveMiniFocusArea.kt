/*
 * Regions from which LiveMiniUiRules.navigationTarget resolves where a key press leads.
 */
package com.dordeno.unitvpro

enum class LiveMiniFocusArea { CHANNEL, CATEGORY, MINI_PLAYER }
