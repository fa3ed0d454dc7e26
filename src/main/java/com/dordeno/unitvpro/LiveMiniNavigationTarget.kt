/*
 * Results of navigationTarget; SYSTEM_DEFAULT covers every pair without an explicit route.
 */
package com.dordeno.unitvpro

enum class LiveMiniNavigationTarget { CATEGORY, CHANNEL, MINI_PLAYER, FULLSCREEN, SYSTEM_DEFAULT }
