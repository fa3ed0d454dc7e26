package com.dordeno.unitvpro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start-up route rules the login screen rests on. */
class LoginStartupPolicyTest {
    @Test
    fun routeOrder() {
        // no saved session: always the form, even with a catalog in memory
        assertEquals(LoginStartupRoute.SHOW_FORM, LoginStartupPolicy.decide(false, true, true, true))
        assertEquals(LoginStartupRoute.OPEN_FROM_MEMORY, LoginStartupPolicy.decide(true, true, true, true))
        assertEquals(LoginStartupRoute.RESTORE_CACHE, LoginStartupPolicy.decide(true, false, true, true))
        // a cache that is not allowed or not valid means a download
        assertEquals(LoginStartupRoute.DOWNLOAD_CATALOG, LoginStartupPolicy.decide(true, false, false, true))
        assertEquals(LoginStartupRoute.DOWNLOAD_CATALOG, LoginStartupPolicy.decide(true, false, true, false))
    }

    @Test
    fun startupPathAndMainGate() {
        assertEquals(LoginStartupPath.MANUAL_LOGIN_PATH, LoginStartupPolicy.decideStartupPath(true, true, true, true, true))
        assertEquals(LoginStartupPath.FAST_CACHE_PATH, LoginStartupPolicy.decideStartupPath(true, true, true, true, false))
        assertEquals(LoginStartupPath.FULL_LOAD_PATH, LoginStartupPolicy.decideStartupPath(true, true, true, false, false))
        assertTrue(LoginStartupPolicy.canOpenMain(true, true, true))
        // the MAC authorisation is required whatever the catalog says
        assertFalse(LoginStartupPolicy.canOpenMain(false, true, true))
    }

    @Test
    fun progressText() {
        assertEquals("Sincronizando... (3/6)", LoginStartupPolicy.libraryProgressText(LoginStartupState.DOWNLOADING_CATALOG, 3, 6))
        assertEquals(null, LoginStartupPolicy.libraryProgressText(LoginStartupState.DOWNLOADING_CATALOG, 0, 6))
        assertEquals(null, LoginStartupPolicy.libraryProgressText(LoginStartupState.READY, 3, 6))
    }
}
