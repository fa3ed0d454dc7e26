/*
 * Decides whether startup timing is enabled: on for a debug build or when the application info
 * carries the debuggable flag.
 */
package com.dordeno.unitvpro

import android.content.pm.ApplicationInfo

object StartupPerfPolicy {
    fun isEnabled(buildConfigDebug: Boolean, applicationFlags: Int): Boolean =
        buildConfigDebug || (applicationFlags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
