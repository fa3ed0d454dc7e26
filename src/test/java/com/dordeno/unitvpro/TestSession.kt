package com.dordeno.unitvpro

import android.content.Context
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Test-only setup of a saved Xtream account and its catalog, done through the app's own login
 * path: the manual attempt and stage (AccountSession), the Xtream login and the full catalog
 * download (DataRepository), then the confirm that saves DNS/USER/PASS in XTREAM_PREFS. The panel
 * (licence) check is not involved and not bypassed: screens behind it still run their own checks.
 */
object TestSession {
    const val USER = "demo"
    const val PASS = "demo123"

    /**
     * Logs in to the Xtream stand-in, downloads the whole catalog (DataHolder, TabShowcasePreparer
     * and the session cache are filled) and saves the account. Returns the saved DNS.
     */
    fun loginAndLoadCatalog(context: Context, user: String = USER, pass: String = PASS): String {
        val dns = AccountSession.base(StubServer.xtreamBase())
        val repository = UnitVApp.instance.repository
        AccountSession.beginManualAttempt(context, listOf(dns), user, pass)
        val ticket = AccountSession.stage(context, dns, user, pass)
        runWithMainLooper {
            repository.authenticate(dns, user, pass)
            repository.preloadAllDataSequentially(dns, user, pass) { _, _ -> }
        }
        AccountSession.confirm(context, ticket, dns, user, pass)
        return dns
    }

    /**
     * Runs block off the main thread under runBlocking while the (paused) Robolectric main looper
     * keeps running, so work that posts to the main thread can finish.
     */
    fun <T> runWithMainLooper(block: suspend () -> T): T = runBlocking {
        val work = async(Dispatchers.IO) { block() }
        while (!work.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            delay(10)
        }
        work.await()
    }
}
