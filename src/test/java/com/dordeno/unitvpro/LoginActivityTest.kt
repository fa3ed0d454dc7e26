/*
 * Runs SplashActivity, LoginActivity and MainActivity under Robolectric in a landscape
 * configuration against the local servers. The tests cover the launch form, the manual login, a
 * saved-session start, the preload into home and the return from a playlist switch. The screens
 * change only after asynchronous work, so each test polls with waitUntil, which advances the main
 * looper between checks, and then reads the views. The panel refuses the device wherever it is
 * asked, so home is reached only by calling the preload directly or by returning from the playlist
 * chooser. XTREAM_PREFS and the readiness coordinator are shared across tests, and the coordinator
 * is reset before each one.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The launch, the manual login, the saved-session start and the playlist switch against the stand-ins (the panel always refuses). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class LoginActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun freshReadiness() {
        // The readiness check is shared process-wide; one left in flight by an earlier test's screen never ends.
        NetworkReadinessCoordinator.resetForTests()
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // A 30-second wall-clock limit; past it, check fails with the name of what was awaited
        // instead of hanging the run.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // Advances the paused main looper by 20 ms so posted and delayed work runs, then
            // sleeps 10 ms of real time so other threads can progress before the condition is read
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** The launcher (SplashActivity) and the login screen it opens. */
    private fun launch(): ActivityController<LoginActivity> {
        // Starts SplashActivity with the package's launch intent, as the launcher would; setup
        // takes it through create, start and resume.
        val splash = Robolectric.buildActivity(
            SplashActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName)
        ).setup()
        // Splash must have started LoginActivity, and that same intent builds the login screen, so
        // any extras Splash set reach it.
        val next = shadowOf(splash.get()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(LoginActivity::class.java, next).setup()
    }

    private fun LoginActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Fills the three fields and clicks login as a user would; the outcome is read afterwards from
     * the views.
     */
    private fun submit(activity: LoginActivity, dns: String, user: String, pass: String) {
        activity.findViewById<EditText>(R.id.et_server).setText(dns)
        activity.findViewById<EditText>(R.id.et_username).setText(user)
        activity.findViewById<EditText>(R.id.et_password).setText(pass)
        activity.findViewById<View>(R.id.btn_login).performClick()
    }

    @Test
    fun launcherShowsTheMacAndTheForm() {
        StubServer.xtreamBase()
        val activity = launch().get()
        waitUntil("the form") { activity.visible(R.id.login_form) }
        // The MAC label shows the same address the activity exposes.
        assertEquals("MAC: ${activity.macAddress}", activity.text(R.id.tv_mac))
        assertTrue(activity.visible(R.id.tv_mac) && activity.visible(R.id.et_server) && activity.visible(R.id.et_password))
        // Six upper-case hex pairs separated by colons.
        assertTrue(activity.macAddress.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        // TMDB's now playing (the stand-in) gives the form its backdrop.
        waitUntil("the TMDB backdrop") { activity.findViewById<ImageView>(R.id.iv_login_backdrop).drawable != null }
    }

    @Test
    fun manualLoginIsRefusedForAnEmptyFieldAndThenByThePanel() {
        val activity = launch().get()
        waitUntil("the form") { activity.visible(R.id.login_form) }
        val dns = StubServer.xtreamBase()

        // An empty password is refused with the same message an AUTHENTICATION failure produces.
        submit(activity, dns, TestSession.USER, "")
        waitUntil("the empty-field message") { activity.visible(R.id.tv_login_error) }
        assertEquals(accountFailureMessage(AccountLoadException(AccountFailure.AUTHENTICATION)), activity.text(R.id.tv_login_error))

        // The Xtream login passes; the panel's register_device_login answers an explicit denial.
        submit(activity, dns, TestSession.USER, TestSession.PASS)
        // Done when the form is visible again and shows the panel's denial as its error.
        waitUntil("the panel's refusal") {
            activity.visible(R.id.login_form) && activity.text(R.id.tv_login_error) == "Autorização negada pelo painel."
        }
        // No next screen was started and no DNS was saved, so a refused login leaves no session
        // behind.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).getString("DNS", null))
    }

    @Test
    fun savedSessionWhoseMacCheckIsRefusedReturnsToTheForm() {
        // A full login saves the session first, so this launch takes the saved-session route; its
        // MAC check is refused, so the form comes back with the user name filled in.
        TestSession.loginAndLoadCatalog(context)
        val activity = launch().get()
        waitUntil("the form") { activity.visible(R.id.login_form) }
        assertEquals("Este dispositivo não foi autorizado pelo painel.", activity.text(R.id.tv_login_error))
        assertEquals(TestSession.USER, activity.text(R.id.et_username))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun behindTheCheckThePreloadOpensHome() {
        val dns = TestSession.loginAndLoadCatalog(context)
        // Created only: the start-up (and its MAC check) runs after the first frame, which never comes.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).create().get()
        // preloadEverything is called directly with the saved account, so the MAC check that would
        // follow the first frame never runs.
        activity.preloadEverything(dns, TestSession.USER, TestSession.PASS)
        waitUntil("home") { activity.hasOpenedMainActivity }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Login is not finished when it starts home; it stays alive until home takes over.
        assertTrue(!activity.isFinishing)
        // Home takes the window over and finishes the login it was handed.
        val home = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Idles the looper so the work home posted on start runs, including finishing the login it
        // was handed.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertTrue(!home.isFinishing)
    }

    @Test
    fun homeSwitchesPlaylistAndComesBackWithItsCatalog() {
        val dns = TestSession.loginAndLoadCatalog(context)
        // One saved playlist for the same account is made active, so the chooser marks it.
        PlaylistStore.replace(context, listOf(SavedPlaylist("p1", "Demo", dns, TestSession.USER, TestSession.PASS)))
        PlaylistStore.activate(context, "p1")
        // Kept to check by identity that returning to home does not reload the catalog.
        val catalog = DataHolder.allMovies
        // What home does on "switch playlist".
        val ticket = PlaylistReturnSession.capture(context, dns, TestSession.USER, TestSession.PASS)
        val intent = Intent(context, LoginActivity::class.java).putExtra(PlaylistReturnSession.EXTRA, ticket)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        waitUntil("the chooser") { activity.visible(R.id.playlist_chooser) }
        // The active playlist is listed by name, followed by two spaces and (ativa).
        assertEquals("Demo  (ativa)", (activity.findViewById<ViewGroup>(R.id.playlist_list).getChildAt(0) as TextView).text.toString())
        activity.findViewById<View>(R.id.btn_playlist_return).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The same list object and a prepared opening session for the current account: home
        // reopens on the catalog already in memory.
        assertTrue(DataHolder.allMovies === catalog && OpeningSession.isPrepared(DataHolder.catalogAccount))
    }
}
