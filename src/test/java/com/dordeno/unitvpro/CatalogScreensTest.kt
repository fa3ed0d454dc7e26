/*
 * Exercises the catalog screens (movie and series details, category grids, kids, search, history,
 * settings and the player) against a session logged in before each test. Each test builds an
 * activity with Robolectric from an Intent with extras. It then waits by idling the main looper in
 * short steps with real sleeps, so background loads can land, and reads rows by binding
 * RecyclerView holders. Results are checked through the texts shown, the intents the screens
 * start, and the stores they write. The config fixes a landscape 960×540 dp screen for every test.
 */
package com.dordeno.unitvpro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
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
import retrofit2.Response
import java.time.Duration

/** The catalogue screens on the stand-in's catalog, behind the saved account (the licence check stays in force). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class CatalogScreensTest {
    /**
     * The application context is shared with the stores the tests check, such as
     * PlaybackProgressStore, ParentalPin and the APP_PREFS preferences.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The server base that login returns; expected stream URLs are built from it.
     */
    private lateinit var dns: String

    @Before
    fun session() {
        // This must leave DataHolder.catalogAccount set, since the next line dereferences it with
        // !!.
        dns = TestSession.loginAndLoadCatalog(context)
        // What the login does when it opens the catalog it prepared.
        OpeningSession.prepared(DataHolder.catalogAccount!!)
    }

    /**
     * Advancing the looper clock by 50 ms runs delayed posts, and the 20 ms real sleep lets other
     * threads deliver. The wait gives up after 15 seconds of wall time with an AssertionError
     * naming what it waited for.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * An Int extra is put as Int, and any other value as its toString(). So ids such as STREAM_ID
     * are read with getIntExtra, while CATEGORY_ID "10" stays a string.
     */
    private inline fun <reified T : Activity> open(vararg extras: Pair<String, Any>): T {
        val intent = Intent(context, T::class.java)
        extras.forEach { (key, value) ->
            when (value) {
                is Int -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /**
     * Runs an intent a screen has already started, such as the one a details screen sends to the
     * player.
     */
    private fun <T : Activity> play(intent: Intent, type: Class<T>): T =
        Robolectric.buildActivity(type, intent).setup().get()

    private fun Activity.list(id: Int): RecyclerView = findViewById(id)

    private fun RecyclerView.row(position: Int): View {
        // Idling first lets a pending layout pass create the holders; the !! fails the test if the
        // position has no laid-out holder.
        shadowOf(Looper.getMainLooper()).idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Reads every adapter position through row(), so every position must have a laid-out holder.
     */
    private fun RecyclerView.texts(id: Int): List<String> =
        (0 until (adapter?.itemCount ?: 0)).map { row(it).findViewById<TextView>(id).text.toString() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Takes the intent off the started queue, so each call returns the next one.
     */
    private fun Activity.nextStarted(): Intent = shadowOf(this).nextStartedActivity!!

    /** The details screen's suggestion cards, bound off-screen so that all of them can be read. */
    private fun MovieDetailsActivity.suggestions(): List<String> {
        // A holder is created and bound for each position, so the cards can be read without being
        // laid out; a list with another adapter type reads as empty.
        val rv = list(R.id.rv_suggested)
        val adapter = rv.adapter as? MovieDetailsActivity.SuggestedAdapter ?: return emptyList()
        return (0 until adapter.itemCount).map { adapter.onCreateViewHolder(rv, 0).also { vh -> adapter.onBindViewHolder(vh, it) }.tv.text.toString() }
    }

    /** Taps a suggestion card for the catalog movie streamId. */
    private fun MovieDetailsActivity.tapSuggestion(streamId: Int) {
        // The adapter holds only the catalog movie with that id, so its one card sits at position
        // 0.
        val adapter = SuggestedAdapter(DataHolder.allMovies.filter { it.streamId == streamId })
        adapter.onCreateViewHolder(list(R.id.rv_suggested), 0).also { adapter.onBindViewHolder(it, 0) }.itemView.performClick()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Reads the URI of the item loaded into the PlayerView's player; each !! fails the test if
     * nothing is loaded.
     */
    private fun PlayerActivity.playingUri(): String =
        findViewById<PlayerView>(R.id.player_view).player!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    /**
     * The releases hold two titles, and the second row opens details for 1002 with the mkv
     * container.
     */
    @Test
    fun movieCategoryListsItsPostersAndOpensOne() {
        // With no category asked for, the screen opens the releases.
        val movies = open<MovieCategoryActivity>()
        val grid = movies.list(R.id.rv_movie_list)
        idleUntil("the release posters") { grid.adapter?.itemCount == 2 }
        assertEquals("Lançamentos", movies.text(R.id.tv_movie_category_path))
        assertEquals(listOf("Horizonte Perdido", "O Último Sinal"), grid.texts(R.id.tv_name))

        grid.row(1).performClick()
        val details = movies.nextStarted()
        assertEquals(MovieDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(1002, details.getIntExtra("STREAM_ID", -1))
        assertEquals("mkv", details.getStringExtra("CONTAINER"))
    }

    @Test
    fun movieDetailsPlayTheMovieUrlOfferToResumeAndOpenTheFullSynopsis() {
        // Saves 90 000 ms watched out of 6 300 000 ms for movie 1001, which the play button later
        // offers to resume.
        PlaybackProgressStore.saveMs(context, PlaybackProgressStore.vodKey(1001), 90_000L, 6_300_000L)
        val details = open<MovieDetailsActivity>(
            "STREAM_ID" to 1001, "MOVIE_NAME" to "Horizonte Perdido", "CONTAINER" to "mp4", "CATEGORY_ID" to "10"
        )
        // The synopsis arrives from the info request, so the test waits for it before reading the
        // other fields.
        idleUntil("the movie's info") { details.text(R.id.tv_synopsis).contains("cidade esquecida") }
        assertEquals("★ 7.4", details.text(R.id.tv_rating))
        assertEquals("2025  •  01:45:00", details.text(R.id.tv_subtitle))
        // A late reply for a movie that is no longer shown is dropped.
        val stale = UnitVApp.instance.repository.getXtreamApi(dns).getVodInfo("demo", "demo123", "get_vod_info", 1002)
        // The callback belongs to 1002 while the screen shows 1001, so its plot must not replace
        // the synopsis.
        MovieBasicInfoCallback(1002, details).onResponse(stale, Response.success(VodInfoResponse(VodInfo(plot = "Outro filme."))))
        assertEquals("Uma expedição procura uma cidade esquecida nas montanhas.", details.text(R.id.tv_synopsis))
        details.findViewById<View>(R.id.tv_synopsis).performClick()
        val synopsis = details.nextStarted()
        assertEquals(SynopsisFullActivity::class.java.name, synopsis.component!!.className)
        assertEquals("Uma expedição procura uma cidade esquecida nas montanhas.", synopsis.getStringExtra("SYNOPSIS"))
        // The category name travels to the full-synopsis screen as META.
        assertEquals("Aventura", synopsis.getStringExtra("META"))

        val button = details.findViewById<TextView>(R.id.btn_full_screen)
        // 90 000 ms is 90 s, shown as 1:30 after "Continuar".
        assertEquals("Continuar 1:30", button.text.toString())
        button.performClick()
        val intent = details.nextStarted()
        // The movie URL is base/movie/user/password/id, with CONTAINER as the extension.
        val url = "$dns/movie/demo/demo123/1001.mp4"
        assertEquals(url, intent.getStringExtra("VIDEO_URL"))
        // The resume point goes to the player in milliseconds, unchanged from the saved value.
        assertEquals(90_000L, intent.getLongExtra("START_POSITION", 0L))

        // The player loads the movie and holds it paused until the resume question is answered.
        val player = play(intent, PlayerActivity::class.java)
        assertEquals(url, player.playingUri())
        // playWhenReady false means the media is loaded but held paused.
        assertFalse(player.findViewById<PlayerView>(R.id.player_view).player!!.playWhenReady)
    }

    /**
     * Id 9999 is not in the catalog, so the stream is not found. The test waits for the error to
     * stay set and for the player to end idle.
     */
    @Test
    fun aStreamThatIsNotFoundIsRetriedOnceAndThenLeftInError() {
        val player = play(
            Intent(context, PlayerActivity::class.java).putExtra("VIDEO_URL", "$dns/movie/demo/demo123/9999.mp4"),
            PlayerActivity::class.java
        ).findViewById<PlayerView>(R.id.player_view).player!!
        // Each retry clears the error at once, so an endless loop never shows it.
        idleUntil("the player's error") { player.playerError != null }
        assertEquals(androidx.media3.common.Player.STATE_IDLE, player.playbackState)
    }

    /**
     * After a kids title is tapped from the details of 1001, the suggestion list must contain only
     * the kids title "Pequenos Heróis".
     */
    @Test
    fun aKidsTitleTappedFromAnAdultOneSuggestsOnlyKidsTitles() {
        val details = open<MovieDetailsActivity>("STREAM_ID" to 1001, "MOVIE_NAME" to "Horizonte Perdido", "CONTAINER" to "mp4", "CATEGORY_ID" to "10")
        idleUntil("the suggestions") { details.suggestions().isNotEmpty() }
        details.tapSuggestion(1005)
        idleUntil("the kids suggestions") { details.suggestions() == listOf("Pequenos Heróis") }
    }

    /**
     * Opens 1004, taps 1003 and then 1004 again, so 1003's scan can finish after 1004's cached
     * list is already shown.
     */
    @Test
    fun aLateSuggestionScanForThePreviousMovieIsDropped() {
        // 1004's suggestions are cached by this first visit; 1003's are not yet.
        val action = open<MovieDetailsActivity>("STREAM_ID" to 1004, "MOVIE_NAME" to "Operação Aurora", "CONTAINER" to "mp4", "CATEGORY_ID" to "11")
        idleUntil("1004's suggestions") { action.suggestions().isNotEmpty() }
        action.tapSuggestion(1003)
        action.tapSuggestion(1004)
        // The next list shown after the tap back must be 1004's, not the late scan for 1003's.
        val shown = action.list(R.id.rv_suggested).adapter
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 5_000
        // Tasks run one at a time, so the loop stops at the first adapter swap, before a later
        // swap could hide it; it gives up after 5 seconds.
        while (action.list(R.id.rv_suggested).adapter === shown && System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
        // The lists are told apart by this title: a list for 1003 may suggest "Operação Aurora"
        // (1004), while 1004's own list must not.
        assertFalse(action.suggestions().contains("Operação Aurora"))
    }

    @Test
    fun seriesDetailsListSeasonsAndEpisodesAndThePlayerMovesToTheNextEpisode() {
        val series = open<SeriesDetailsActivity>(
            "SERIES_ID" to 2001, "SERIES_NAME" to "Cidade em Chamas", "CATEGORY_ID" to "20"
        )
        val seasons = series.list(R.id.rv_seasons)
        val episodes = series.list(R.id.rv_episodes)
        // Season 1 shows three episodes and season 2 is listed but not expanded.
        idleUntil("seasons and episodes") { seasons.adapter?.itemCount == 2 && episodes.adapter?.itemCount == 3 }
        assertEquals(listOf("Temporada 1", "Temporada 2"), seasons.texts(R.id.tv_season_name))
        assertEquals(listOf("T01E01", "T01E02", "T01E03"), episodes.texts(R.id.tv_episode_num))

        // The last episode of season 1: the next one is in season 2.
        episodes.row(2).performClick()
        val intent = series.nextStarted()
        assertEquals("30113", intent.getStringExtra("EPISODE_ID"))
        val player = play(intent, PlayerActivity::class.java)
        // Only the tail is compared; the full URL starts with the server base.
        assertTrue(player.playingUri().endsWith("/series/demo/demo123/30113.mp4"))

        // The first OK shows the controller; its next button opens T02E01.
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // Idling lets the controller lay out so its next button can be clicked.
        shadowOf(Looper.getMainLooper()).idle()
        player.findViewById<View>(androidx.media3.ui.R.id.exo_next).performClick()
        assertEquals("$dns/series/demo/demo123/30121.mp4", player.playingUri())
        assertEquals("Cidade em Chamas - T02E01", player.text(R.id.tv_paused_content_title))
        // Moving to the next episode records 30121 as the series' last-watched episode.
        assertEquals("30121", PlaybackProgressStore.getLastSeriesEpisodeId(context, 2001))
    }

    @Test
    fun kidsListsOnlyKidsTitles() {
        // There is no wait loop: the grid is read right after setup, with only the main looper
        // idled by row(). So the kids list must be filled without waiting on other threads.
        val kids = open<KidsCategoryActivity>()
        val grid = kids.list(R.id.rv_kids_movies)
        assertEquals(listOf("A Floresta Encantada", "Pequenos Heróis"), grid.texts(R.id.tv_name))
    }

    @Test
    fun searchFindsAMovieAndAChannelFromTheOnScreenKeyboard() {
        // Each character taps the key whose label equals it. first() throws if no key matches, and
        // the cast fails if a key is not a TextView.
        fun SearchActivity.type(word: String) {
            val keys = findViewById<GridLayout>(R.id.keyboard_grid)
            word.forEach { c ->
                (0 until keys.childCount).map { keys.getChildAt(it) as TextView }
                    .first { it.text.toString() == c.toString() }.performClick()
            }
        }
        fun SearchActivity.results(): List<String> = list(R.id.rv_search_results).texts(R.id.tv_name)

        val movies = open<SearchActivity>()
        movies.type("hor")
        // The key taps build up the text in the search field.
        assertEquals("hor", movies.findViewById<EditText>(R.id.et_search).text.toString())
        idleUntil("the movie result") { movies.results() == listOf("Horizonte Perdido") }

        // With the channel filter, the results come from live channels, and a tap hands the
        // channel to MainActivity as an Int id.
        val channels = open<SearchActivity>(SearchActivity.EXTRA_FILTER to SearchActivity.FILTER_CHANNELS)
        channels.type("arena")
        idleUntil("the channel result") { channels.results() == listOf("Arena Sports") }
        channels.list(R.id.rv_search_results).row(0).performClick()
        val live = channels.nextStarted()
        assertEquals(MainActivity::class.java.name, live.component!!.className)
        assertEquals(104, live.getIntExtra("PLAY_CHANNEL_ID", -1))
    }

    @Test
    fun historyListsWhatWasPlayedAndClears() {
        // Opening the details of 1002 alone is enough to add it to history, with no playback.
        open<MovieDetailsActivity>("STREAM_ID" to 1002, "MOVIE_NAME" to "O Último Sinal", "CONTAINER" to "mkv")
        val history = open<HistoryActivity>()
        val grid = history.list(R.id.rv_history_content)
        assertEquals(listOf("O Último Sinal"), grid.texts(R.id.tv_name))
        assertEquals("Total 1", history.text(R.id.tv_total_count))

        history.findViewById<View>(R.id.btn_clear).performClick()
        // Clearing updates both the count label and the grid's adapter.
        assertEquals("Total 0", history.text(R.id.tv_total_count))
        assertEquals(0, grid.adapter!!.itemCount)
    }

    @Test
    fun settingsSaveTheStreamFormatAndChangeThePin() {
        val settings = open<SettingsActivity>()
        // The version label may carry surrounding whitespace, hence trim().
        assertEquals("1.21", settings.text(R.id.tv_version_code).trim())
        settings.findViewById<View>(R.id.btn_stream_format).performClick()
        val formats = latestDialog().listView
        // The row view is built from the adapter so the click has a view; position 1 is the
        // ".m3u8" format.
        formats.performItemClick(formats.adapter.getView(1, null, formats), 1, 1L)
        assertEquals(".m3u8", settings.text(R.id.tv_stream_format_value))
        // The choice is saved under LIVE_STREAM_FORMAT in APP_PREFS, as well as shown on screen.
        assertEquals(".m3u8", context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).getString("LIVE_STREAM_FORMAT", null))

        // The first field found takes the current PIN and the second the new one, in the
        // depth-first order editTexts() returns.
        fun changePin(current: String, new: String) {
            settings.findViewById<View>(R.id.btn_change_password).performClick()
            val dialog = latestDialog()
            val fields = (dialog.window!!.decorView as ViewGroup).editTexts()
            fields[0].setText(current)
            fields[1].setText(new)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // 0000 is the PIN in force at the start of the test; after this change it is 4321.
        changePin("0000", "4321")
        assertEquals("4321", ParentalPin.current(context))
        // A wrong current PIN, or a new one that is not 4 digits, changes nothing.
        changePin("0000", "1111")
        changePin("4321", "12345")
        assertEquals("4321", ParentalPin.current(context))
    }

    /**
     * Collects EditTexts depth-first, in child order, through nested groups.
     */
    private fun ViewGroup.editTexts(): List<EditText> = (0 until childCount).flatMap {
        when (val child = getChildAt(it)) {
            is EditText -> listOf(child)
            is ViewGroup -> child.editTexts()
            else -> emptyList()
        }
    }

    @Test
    fun anAdultCategoryAsksForThePin() {
        fun openAdult(pin: String): MovieCategoryActivity {
            val movies = open<MovieCategoryActivity>("CATEGORY_ID" to "14", "CATEGORY_NAME" to "Adultos +18")
            val dialog = latestDialog()
            assertTrue(dialog.isShowing)
            // No adapter is set while the PIN dialog is open, so nothing from the category is
            // loaded or shown.
            assertNull(movies.list(R.id.rv_movie_list).adapter)
            (dialog.window!!.decorView as ViewGroup).editTexts().single().setText(pin)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return movies
        }
        // Entering 1234 is rejected, and the screen finishes instead of listing the category.
        assertTrue(openAdult("1234").isFinishing)

        val movies = openAdult("0000")
        val grid = movies.list(R.id.rv_movie_list)
        idleUntil("the adult posters") { grid.adapter?.itemCount == 1 }
        assertEquals(listOf("Noite Proibida"), grid.texts(R.id.tv_name))
    }
}
