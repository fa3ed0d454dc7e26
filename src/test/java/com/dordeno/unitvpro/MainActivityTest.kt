/*
 * Opens MainActivity under Robolectric on a catalog downloaded from the local server. It checks
 * the rows each tab shows, the screen and extras each button starts, playing a channel passed in
 * an intent, and how the subscription expiry is saved. session() logs in, loads the catalog and
 * marks it prepared for opening before home is built. Apart from the live tab's fixed counts, the
 * row sizes are compared with what TabShowcasePreparer holds, so they follow the catalog rather
 * than fixed numbers. The expiry test needs no server and works only through
 * MainActivity.saveConfirmedSubscriptionExpiry and XTREAM_PREFS.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home on the stand-in's catalog behind the saved account, and the subscription-expiry rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Returns the dns of the downloaded session, which the playback test uses to build the
     * expected stream URLs.
     */
    private fun session(): String {
        val dns = TestSession.loginAndLoadCatalog(context)
        // What the login does when it opens the catalog it prepared.
        OpeningSession.prepared(DataHolder.catalogAccount!!)
        return dns
    }

    /**
     * Item count of the adapter of the RecyclerView with that id; !! makes a missing adapter fail
     * the test.
     */
    private fun count(activity: MainActivity, id: Int): Int = activity.findViewById<RecyclerView>(id).adapter!!.itemCount

    /**
     * URI of the item the live player has loaded, read through LivePlayerBridge; a null anywhere
     * along the chain fails the test.
     */
    private fun playingUri(): String = LivePlayerBridge.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test
    fun homeOpensWithItsTabsAndRows() {
        session()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Live first: favourites, all channels and the four categories, all eight channels.
        assertEquals(6, count(activity, R.id.rv_live_categories))
        assertEquals(8, count(activity, R.id.rv_live_channels))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.live_layout).visibility)

        activity.findViewById<View>(R.id.tab_movies).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.movies_layout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.live_layout).visibility)
        // The movie row holds exactly the showcase restored for the current movies data signature.
        assertEquals(TabShowcasePreparer.restoreMovies(context, TabShowcasePreparer.moviesDataSignature())!!.size, count(activity, R.id.rv_home_movies))
        assertTrue(count(activity, R.id.rv_home_movies) > 0 && count(activity, R.id.rv_home_series) > 0)
        assertEquals(TabShowcasePreparer.kids().size, count(activity, R.id.rv_home_kids))

        activity.findViewById<View>(R.id.tab_highlights).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.highlights_layout).visibility)
        assertEquals(TabShowcasePreparer.highlights().size, count(activity, R.id.highlights_row))

        activity.findViewById<View>(R.id.tab_explore).performClick()
        // Explore hides the highlights layout; its two rows match the explore showcases for movies
        // and series.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.highlights_layout).visibility)
        assertEquals(TabShowcasePreparer.explore().size, count(activity, R.id.explore_movies))
        assertEquals(TabShowcasePreparer.exploreSeries().size, count(activity, R.id.explore_series))
    }

    @Test
    fun eachEntryOpensItsScreenWithItsExtras() {
        session()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        // Clicks a view and returns the intent the activity started; Robolectric removes it from
        // the queue, so each click is read only once.
        fun open(id: Int): Intent {
            activity.findViewById<View>(id).performClick()
            return shadow.nextStartedActivity
        }
        // The simple class name of the started activity.
        fun Intent.target() = component!!.className.substringAfterLast('.')

        open(R.id.btn_movies).let {
            assertEquals("MovieCategoryActivity", it.target())
            // Movies and series open their category screens with CATEGORY_ID "0" and the section
            // title as CATEGORY_NAME.
            assertEquals("0", it.getStringExtra("CATEGORY_ID"))
            assertEquals("Filmes", it.getStringExtra("CATEGORY_NAME"))
        }
        open(R.id.btn_series).let {
            assertEquals("SeriesCategoryActivity", it.target())
            assertEquals("0", it.getStringExtra("CATEGORY_ID"))
            assertEquals("Séries", it.getStringExtra("CATEGORY_NAME"))
        }
        // The kids entries differ only in KIDS_MODE, all or favorites; the two searches share
        // SearchActivity and differ in search_filter, media or channels.
        open(R.id.btn_kids).let { assertEquals("KidsCategoryActivity" to "all", it.target() to it.getStringExtra("KIDS_MODE")) }
        open(R.id.btn_kids_favorites).let { assertEquals("KidsCategoryActivity" to "favorites", it.target() to it.getStringExtra("KIDS_MODE")) }
        open(R.id.btn_search).let { assertEquals("SearchActivity" to "media", it.target() to it.getStringExtra("search_filter")) }
        open(R.id.btn_live_search).let { assertEquals("SearchActivity" to "channels", it.target() to it.getStringExtra("search_filter")) }
        assertEquals("HistoryActivity", open(R.id.btn_history).target())
        assertEquals("SettingsActivity", open(R.id.btn_settings).target())
        assertEquals("TvPlayerActivity", open(R.id.btn_tv_player).target())
    }

    @Test
    fun playChannelIdPlaysThatChannel() {
        val dns = session()
        // Channel 104 passed at start plays at once, from a URL made of dns, the account path
        // segments and the channel id with .ts.
        val start = Intent(context, MainActivity::class.java).putExtra("PLAY_CHANNEL_ID", 104)
        val controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        assertEquals("$dns/live/demo/demo123/104.ts", playingUri())
        // Without the fullscreen extra, the player stays in the inline view.
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.live_fullscreen).visibility)

        // From search: the running home gets it and plays it fullscreen.
        controller.newIntent(Intent(context, MainActivity::class.java)
            .putExtra("PLAY_CHANNEL_ID", 102).putExtra(SearchActivity.EXTRA_OPEN_FULLSCREEN, true))
        // newIntent delivers the second intent to the running home; idling the looper lets the
        // posted switch run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("$dns/live/demo/demo123/102.ts", playingUri())
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.live_fullscreen).visibility)
    }

    @Test
    fun savedExpiryIsSavedPreservedOrClearedAsThePolicyDecides() {
        val prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        // Saves through saveConfirmedSubscriptionExpiry and reads back what landed in
        // SUBSCRIPTION_EXPIRY.
        fun save(dns: String, user: String, mac: String, expiry: String?): String? {
            MainActivity.saveConfirmedSubscriptionExpiry(context, dns, user, "pw", mac, expiry)
            return prefs.getString("SUBSCRIPTION_EXPIRY", null)
        }
        // A panel value is saved; none keeps it for the same account, even with the server
        // written differently.
        assertEquals("1767225600", save("http://tv.example:8080", "ana", "00:1A:2B:3C:4D:5E", " 1767225600 "))
        // The first save stored the value trimmed. Here the upper-case scheme and host, the
        // trailing slash and a lower-case MAC without colons still count as the same account, so a
        // null expiry keeps the stored value.
        assertEquals("1767225600", save("HTTP://TV.example:8080/", "ana", "001a2b3c4d5e", null))
        // Another user or another device's MAC on the same server clears it, with its identity.
        assertNull(save("http://tv.example:8080", "bia", "00:1A:2B:3C:4D:5E", null))
        // The account identity stored beside the expiry is removed too.
        assertNull(prefs.getString("SUBSCRIPTION_EXPIRY_ACCOUNT", null))
        // Stores an expiry again, so the next case starts from a saved value.
        save("http://tv.example:8080", "ana", "00:1A:2B:3C:4D:5E", "1767225600")
        // Same server and user but a different MAC also clears it.
        assertNull(save("http://tv.example:8080", "ana", "AA:BB:CC:DD:EE:FF", null))
        // Nothing stored and nothing new: stays empty.
        assertNull(save("http://tv.example:8080", "ana", "00:1A:2B:3C:4D:5E", ""))
    }
}
