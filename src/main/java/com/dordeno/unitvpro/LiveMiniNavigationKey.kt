/*
 * Key kinds that navigationTarget distinguishes; OTHER always yields SYSTEM_DEFAULT.
 */
package com.dordeno.unitvpro

enum class LiveMiniNavigationKey { LEFT, RIGHT, OK, OTHER }
