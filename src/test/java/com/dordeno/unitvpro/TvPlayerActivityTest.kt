/*
 * Each test starts from a saved demo account whose catalog was downloaded through the app's own
 * login path, then builds the live TV screen or the player with Robolectric and drives it by
 * clicks. The main looper stays paused, so helpers idle it before they read rows, since adapter
 * updates and posted work land only then. Background work such as the XMLTV download is awaited
 * with idleUntil, which polls a condition against a wall-clock deadline. Catalog data, favourites,
 * saved positions and the EPG cache persist across tests in the same process, so the setup resets
 * the live bridge and the EPG test uses its own user.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The live TV screen and the system engine, on the stand-in's catalog behind the saved account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class TvPlayerActivityTest {
    /**
     * The Robolectric application, used for the login, the preferences and the favourite and
     * progress stores.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var dns: String

    @Before
    fun session() {
        dns = TestSession.loginAndLoadCatalog(context)
        // What the login does when it opens the catalog it prepared.
        OpeningSession.prepared(DataHolder.catalogAccount!!)
        // A fresh process: no live channel was played before (the bridge outlives a test).
        LivePlayerBridge.categoryId = null
        LivePlayerBridge.streamId = -1
    }

    /**
     * Work that finishes on background threads posts its results to the paused main looper, so
     * each round idles it before checking. It polls about every 20 ms for up to 15 s and then
     * fails with an AssertionError that names what it waited for.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * setup() runs create, start and resume and makes the window visible, so lists and the player
     * exist when the test reads them.
     */
    private fun open(): TvPlayerActivity = Robolectric.buildActivity(TvPlayerActivity::class.java).setup().get()

    private fun TvPlayerActivity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Idles first so that pending adapter changes are laid out; the !! fails the test when that
     * position has no bound holder.
     */
    private fun TvPlayerActivity.row(id: Int, position: Int): View {
        shadowOf(Looper.getMainLooper()).idle()
        return list(id).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Reads every adapter position through its view holder, which works only while all rows fit on
     * the 960x540 screen; an off-screen row has no holder and the !! would throw.
     */
    private fun TvPlayerActivity.channelNames(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val rv = list(R.id.rv_live_channels)
        return (0 until rv.adapter!!.itemCount).map {
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_channel_name).text.toString()
        }
    }

    /**
     * Follows the PlayerView's player to the URI of its current media item; a null anywhere in the
     * chain throws.
     */
    private fun TvPlayerActivity.playingUri(): String =
        findViewById<PlayerView>(R.id.live_player_view).player!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test
    fun listsCategoriesAndChannelsAndPlaysTheChosenChannel() {
        val activity = open()
        val categories = activity.list(R.id.rv_live_categories)
        // Six categories with the favourites entry first; position 3 is Esportes and position 5 is
        // Adultos +18, as used below.
        assertEquals(6, categories.adapter!!.itemCount)
        assertEquals("★ FAVORITOS", activity.row(R.id.rv_live_categories, 0).findViewById<TextView>(R.id.tv_category_name).text)
        assertEquals(8, activity.channelNames().size)

        activity.row(R.id.rv_live_categories, 3).performClick() // Esportes
        assertEquals(listOf("Esporte Total", "Arena Sports"), activity.channelNames())
        activity.row(R.id.rv_live_channels, 1).performClick()
        // Live URLs take the form dns/live/user/pass/streamId.ts, and Arena Sports is stream 104.
        assertEquals("$dns/live/demo/demo123/104.ts", activity.playingUri())
        assertEquals("Arena Sports", activity.findViewById<TextView>(R.id.tv_live_channel_name).text)
    }

    @Test
    fun showsNowAndNextOfThePlayingChannel() {
        val activity = open()
        // The screen starts on the first child-safe channel, Canal Notícias 24h (101).
        assertEquals("$dns/live/demo/demo123/101.ts", activity.playingUri())
        val now = activity.findViewById<TextView>(R.id.tv_epg_now)
        val next = activity.findViewById<TextView>(R.id.tv_epg_next)
        idleUntil("now/next") { now.text.startsWith("Agora:") && next.text.startsWith("A seguir:") }
        // The stand-in's one-hour programmes cycle through the channel's titles by the hour.
        val titles = listOf("Jornal da Manhã", "Notícias ao Vivo", "Economia Hoje", "Jornal da Noite", "Debate Político")
        // The number of whole hours since the epoch. For example, hour 480001 gives 480001 % 5 =
        // 1, so Notícias ao Vivo is now, and (480001 + 1) % 5 = 2 makes Economia Hoje next.
        val hour = System.currentTimeMillis() / 3_600_000L
        assertTrue(now.text.toString(), now.text.endsWith(titles[(hour % 5).toInt()]))
        assertTrue(next.text.toString(), next.text.endsWith(titles[((hour + 1) % 5).toInt()]))
    }

    @Test
    fun xmltvSyncStoresTheProgrammesOnDisk() {
        val channel = DataHolder.liveStreams.first { it.streamId == 103 }
        // The EPG cache is process-wide: an account no other test syncs starts it empty.
        val user = "nobulk"
        GlobalEpgRepository.recheck(dns, user, TestSession.PASS, listOf(channel), "test")
        idleUntil("XMLTV sync") {
            // The sync reports its completion only in the log, so the test waits for that tag and
            // message.
            ShadowLog.getLogsForTag("GlobalEpgRepository").any { it.msg.startsWith("EPG XMLTV confirmado") }
        }
        val cached = GlobalEpgRepository.readXmlCachedChannel(dns, user, TestSession.PASS, channel)
        assertEquals(EpgStatus.EPG_VALID, cached.status)
        // 3 h back to 24 h ahead, kept from now-2 h: the current hour's title is airing
        val titles = listOf("Futebol ao Vivo", "Mesa Redonda", "Gols da Rodada", "Tênis Internacional")
        // Four titles cycle by the hour; for example, hour 480002 gives 480002 % 4 = 2, so Gols da
        // Rodada is airing.
        assertEquals(titles[((System.currentTimeMillis() / 3_600_000L) % 4).toInt()], cached.current?.title)
        // the download holds every channel's guide, not only the one that asked for it
        val other = DataHolder.liveStreams.first { it.streamId == 101 }
        assertEquals(EpgStatus.EPG_VALID, GlobalEpgRepository.readXmlCachedChannel(dns, user, TestSession.PASS, other).status)
    }

    @Test
    fun adultCategoryAsksForThePinAndAWrongPinKeepsItLocked() {
        val activity = open()
        // It clicks the adult category on every call, so each attempt opens a new dialog. It then
        // walks the dialog's view tree to collect all EditTexts.
        fun enterPin(pin: String): AlertDialog {
            activity.row(R.id.rv_live_categories, 5).performClick() // Adultos +18
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            val fields = mutableListOf<EditText>()
            fun collect(v: View) {
                if (v is EditText) fields += v
                if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
            }
            collect(dialog.window!!.decorView)
            // The numeric field is the real input and the others only show the digits; single()
            // fails on zero or several numeric fields.
            val input = fields.single { it.inputType and InputType.TYPE_CLASS_NUMBER != 0 }
            input.setText(pin)
            // the four boxes show one dot per digit
            assertEquals(listOf("•", "•", "•", "•"), fields.filter { it !== input }.map { it.text.toString() })
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return dialog
        }

        val before = activity.channelNames()
        enterPin("1234")
        assertEquals("Senha incorreta", ShadowToast.getTextOfLatestToast())
        // A wrong PIN leaves the shown list as it was.
        assertEquals(before, activity.channelNames())

        enterPin("0000")
        assertEquals(listOf("Adult Night"), activity.channelNames())
    }

    @Test
    fun favouriteTogglesAndListsUnderFavourites() {
        val activity = open()
        // In the default list, row 1 is Mundo Notícias, stream 102.
        activity.row(R.id.rv_live_channels, 1).findViewById<View>(R.id.iv_favorite).performClick() // Mundo Notícias
        assertTrue(FavoriteManager.isFavorite(context, 102))

        activity.row(R.id.rv_live_categories, 0).performClick()
        assertEquals(listOf("Mundo Notícias"), activity.channelNames())
        // taking the star away drops it from the open favourites list
        activity.row(R.id.rv_live_channels, 0).findViewById<View>(R.id.iv_favorite).performClick()
        assertFalse(FavoriteManager.isFavorite(context, 102))
        assertEquals(emptyList<String>(), activity.channelNames())
    }

    @Test
    fun systemEnginePlaysThroughNativeSystemPlayer_andASavedPositionAsksFirst() {
        // The engine mode is read when PlayerActivity starts, so it has to be set before play()
        // builds the activity.
        PlaybackEnginePreference.setMode(context, PlaybackEnginePreference.MODE_SYSTEM)
        val url = "$dns/movie/demo/demo123/1001.mp4"
        // The media info gives a duration of 6,300,000 ms (105 min) and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(6_300_000, 0))
        fun play(): PlayerActivity = Robolectric.buildActivity(
            PlayerActivity::class.java,
            Intent(context, PlayerActivity::class.java)
                .putExtra(PlayerActivity.EXTRA_VIDEO_URL, url)
                .putExtra(PlayerActivity.EXTRA_VOD_STREAM_ID, 1001)
                .putExtra(PlayerActivity.EXTRA_CONTENT_TITLE, "Horizonte Perdido")
        ).setup().get()

        val first = play()
        shadowOf(Looper.getMainLooper()).idle()
        // With the system engine the media3 PlayerView gets no player.
        assertNull(first.findViewById<PlayerView>(R.id.player_view).player)
        // Only this URL has media info in the shadow, so any other data source would fail to open.
        assertTrue(first.systemPlayer!!.isPlaying())

        // A saved position: the player waits, paused, for the resume answer.
        PlaybackProgressStore.saveMs(context, PlaybackProgressStore.vodKey(1001), 600_000L)
        val second = play()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(second.systemPlayer!!.isPlaying())
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(second.systemPlayer!!.isPlaying())
        // The resume answer seeks to the saved 600,000 ms (10 min), and playback may already have
        // moved past it, so the check is >=.
        assertTrue(second.systemPlayer!!.getCurrentPosition() >= 600_000L)
    }
}
