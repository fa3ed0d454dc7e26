/*
 * Drives DataRepository and the account session under Robolectric against the server from
 * StubServer. It checks that a full download fills DataHolder and the on-disk prepared cache, and
 * that a restore from that cache gives an equal catalog. It also checks that a refused login, an
 * HTTP error or a stale ticket leaves the existing state as it was. Most tests start with
 * TestSession.loginAndLoadCatalog, which returns the dns the account is keyed by through
 * AccountSession.key(dns, user). DataHolder and TabShowcasePreparer hold process-wide state that
 * the assertions read directly, so each check sees what the calls before it left. The last tests
 * cover the lenient Gson adapters and the expiry parsers without the network.
 */
package com.dordeno.unitvpro

import android.content.Context
import com.google.gson.Gson
import java.lang.reflect.Proxy
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import retrofit2.Response

/** The catalog jobs of DataRepository against the Xtream stand-in, and the rules under them. */
@RunWith(RobolectricTestRunner::class)
class DataRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use reads UnitVApp.instance as it is at that
     * moment instead of capturing it when the test object is built.
     */
    private val repository get() = UnitVApp.instance.repository

    /**
     * The six catalog lists in a fixed order, so two results compare element by element with
     * equals; used to check that a restore rebuilds what the download produced.
     */
    private fun catalog() = listOf(
        DataHolder.liveCategories, DataHolder.liveStreams, DataHolder.vodCategories,
        DataHolder.allMovies, DataHolder.seriesCategories, DataHolder.allSeries
    )

    @Test
    fun fullCatalogDownloadFillsDataHolderAndSessionCache_andRestoreGivesTheSameCatalog() {
        // Logs in and downloads the whole catalog; the returned dns is the base that the session
        // is saved under and that the account key is built from.
        val dns = TestSession.loginAndLoadCatalog(context)

        assertEquals(listOf("1", "2", "3", "4"), DataHolder.liveCategories.map { it.categoryId })
        // map keeps the list order, so these ranges also require the repository to keep the ids in
        // the order shown.
        assertEquals((101..108).toList(), DataHolder.liveStreams.map { it.streamId })
        assertEquals((1001..1008).toList(), DataHolder.allMovies.map { it.streamId })
        assertEquals((2001..2004).toList(), DataHolder.allSeries.map { it.seriesId })
        assertTrue(DataHolder.isDataLoaded && DataHolder.isLiveLoaded && DataHolder.isVodLoaded && DataHolder.isSeriesLoaded)
        assertTrue(TabShowcasePreparer.isReady)
        // The prepared cache is found under AccountSession.key(dns, user), the same identity the
        // restore below must set as DataHolder.catalogAccount.
        assertTrue(PreparedCatalogCache.has(context, AccountSession.key(dns, TestSession.USER)))
        // The login also persisted the session in XTREAM_PREFS under DNS and USER; the login
        // screen tests read and check the same file.
        val saved = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        assertEquals(dns, saved.getString("DNS", null))
        assertEquals(TestSession.USER, saved.getString("USER", null))

        // A new process: memory is empty, the catalog comes back from disk without the network.
        val before = catalog()
        // Memory is emptied and the showcase cleared, so the restore can only succeed from disk;
        // isReady is asserted again afterwards, so the restore must rebuild the showcase too.
        DataHolder.clearStreamingData()
        TabShowcasePreparer.clear(context)
        assertTrue(repository.restoreFromSessionCache(context, dns, TestSession.USER, TestSession.PASS))
        // List equality, not identity: the restored lists only need equal elements in the same
        // order.
        assertEquals(before, catalog())
        assertTrue(TabShowcasePreparer.isReady)
        assertEquals(AccountSession.key(dns, TestSession.USER), DataHolder.catalogAccount)
    }

    @Test
    fun seriesFallBackToPerCategoryRequestsWhenTheBulkListIsEmpty() {
        // The stand-in's "nobulk" account answers get_series without category_id with [].
        TestSession.loginAndLoadCatalog(context, user = "nobulk")

        // sorted() makes the check independent of the order in which the per-category answers are
        // merged.
        assertEquals((2001..2004).toList(), DataHolder.allSeries.map { it.seriesId }.sorted())
        // Each series must carry the category it was fetched under: 2001 and 2002 in 20, 2003 in
        // 21, 2004 in 22.
        assertEquals(
            mapOf(2001 to "20", 2002 to "20", 2003 to "21", 2004 to "22"),
            DataHolder.allSeries.associate { it.seriesId to it.categoryId }
        )
        // The fallback still marks series as loaded, even though the bulk answer was empty.
        assertTrue(DataHolder.isSeriesLoaded)
    }

    @Test
    fun wrongPasswordEndsInTheAuthenticationError() {
        // The manual attempt is begun and the account staged before authenticate, the same order
        // the stale-ticket test below uses.
        val dns = AccountSession.base(StubServer.xtreamBase())
        AccountSession.beginManualAttempt(context, listOf(dns), TestSession.USER, "wrong")
        AccountSession.stage(context, dns, TestSession.USER, "wrong")
        try {
            // A wrong password must surface as AccountLoadException; returning normally reaches
            // fail below.
            TestSession.runWithMainLooper { repository.authenticate(dns, TestSession.USER, "wrong") }
            fail("login with a wrong password succeeded")
        } catch (e: AccountLoadException) {
            assertEquals(AccountFailure.AUTHENTICATION, e.failure)
            // accountFailureMessage maps the failure kind to the Portuguese text the login form
            // shows; the login screen test compares against the same mapping.
            assertEquals("A nova conta não foi autenticada. Confira os dados no painel.", accountFailureMessage(e))
        }
        // A refused login leaves the catalog unloaded.
        assertFalse(DataHolder.isDataLoaded)
    }

    @Test
    fun lenientAdaptersReadNumbersStringsAndStrayShapes() {
        val gson = Gson()
        val movie = gson.fromJson(
            """{"name":"A","stream_id":"12","backdrop_path":"http://x/b.png","category_id":3,"added":1700000000}""",
            VodStream::class.java
        )
        // The string "12" becomes the Int 12, the number 3 becomes the string "3", the long added
        // becomes text, and a single backdrop string becomes a one-item list.
        assertEquals(VodStream("A", 12, "", listOf("http://x/b.png"), null, "3", "1700000000"), movie)
        // In an array only string items are kept: the number, the null and the object are dropped,
        // leaving a and c.
        val mixed = gson.fromJson("""{"backdrop_path":["a",1,null,{"u":"b"},"c"]}""", VodStream::class.java)
        assertEquals(listOf("a", "c"), mixed.backdropPath)
        assertEquals(emptyList<String>(), gson.fromJson("""{"backdrop_path":""}""", SeriesStream::class.java).backdropPath)
        // An object backdrop reads as an empty list and a non-numeric series_id as 0, while name
        // still parses.
        val odd = gson.fromJson("""{"backdrop_path":{"u":"b"},"series_id":"x","name":"S"}""", SeriesStream::class.java)
        assertEquals(emptyList<String>(), odd.backdropPath)
        assertEquals(0, odd.seriesId)
        // An explicit JSON null stays null, unlike the empty-string and object cases above.
        assertNull(gson.fromJson("""{"backdrop_path":null}""", VodStream::class.java).backdropPath)
        // a fractional or too large number reads as no value and the rest of the object still parses
        val channel = gson.fromJson("""{"stream_id":3000000000,"epg_channel_id":1.5,"category_id":2.5,"name":"C"}""", LiveStream::class.java)
        // 3000000000 is above Int.MAX_VALUE (2147483647), so stream_id falls back to 0, while the
        // fractional ids become null.
        assertEquals(LiveStream("C", 0, "", null, null), channel)
    }

    @Test
    fun anHttpErrorKeepsTheCachedCategoriesAndChannels() {
        // Values are put into DataHolder first, so the assertions below can check by identity that
        // an error leaves them in place.
        val cached = listOf(Category("1", "Notícias"))
        val channels = listOf(LiveStream("Canal", 1, "", "c.1", "1"))
        DataHolder.liveCategories = cached
        DataHolder.seriesCategories = cached
        DataHolder.liveStreams = channels
        val error = Response.error<List<Category>>(500, "".toResponseBody())
        val got = mutableListOf<List<Any>>()
        // Each callback is driven directly and its lambda records what it hands on: the category
        // callbacks pass the cached list, while the streams callback passes an empty list even
        // though DataHolder keeps its channels.
        LiveCategoriesCallback { got += it }.onResponse(anyCall(), error)
        SeriesCategoriesCallback { got += it }.onResponse(anyCall(), error)
        LiveStreamsCallback { got += it }.onResponse(anyCall(), Response.error(401, "".toResponseBody()))
        assertEquals(listOf(cached, cached, emptyList()), got)
        // assertSame proves the fields were not replaced, not even by equal copies.
        assertSame(cached, DataHolder.liveCategories)
        assertSame(cached, DataHolder.seriesCategories)
        assertSame(channels, DataHolder.liveStreams)
    }

    /**
     * A java.lang.reflect.Proxy implementing Call whose handler returns null for every method; it
     * only fills the Call parameter of onResponse.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> anyCall() = Proxy.newProxyInstance(Call::class.java.classLoader, arrayOf(Call::class.java)) { _, _, _ -> null } as Call<T>

    @Test
    fun aSnapshotUnderAStaleAccountTicketIsNotPublished() {
        val dns = AccountSession.base(StubServer.xtreamBase())
        AccountSession.beginManualAttempt(context, listOf(dns), TestSession.USER, TestSession.PASS)
        // stage returns the ticket of the current account attempt; the snapshot carries it so that
        // publishing can tell whether that attempt is still current.
        val ticket = AccountSession.stage(context, dns, TestSession.USER, TestSession.PASS)
        val live = listOf(LiveStream("Canal", 1, "", "c.1", "1"))
        val categories = listOf(Category("1", "Notícias"))
        // Built by hand: one category and one channel for live, empty lists for the rest, and the
        // start-up snapshot built from the same live data.
        val snapshot = DataRepository.CatalogRefreshSnapshot(
            categories, emptyList(), emptyList(), live, emptyList(), emptyList(),
            LiveStartupSnapshotBuilder.build(categories, live), ticket
        )
        // A new login generation starts (LoginGeneration.begin does this) before the snapshot lands.
        AccountSession.cancelInFlight()
        try {
            // After cancelInFlight the ticket is stale, so publishing must throw
            // AccountChangedException.
            repository.publishCatalogRefreshSnapshot(snapshot)
            fail("a stale snapshot was published")
        } catch (_: AccountChangedException) {
        }
        // Nothing from the snapshot reached DataHolder or the prepared cache, so a rejected
        // publish leaves no partial catalog.
        assertNull(DataHolder.catalogAccount)
        assertTrue(DataHolder.liveStreams.isEmpty())
        assertFalse(DataHolder.isDataLoaded)
        assertFalse(PreparedCatalogCache.has(context, ticket.identity))

        // The same snapshot under the current ticket is installed as it is.
        val current = snapshot.copy(ticket = AccountSession.ticket(dns, TestSession.USER, TestSession.PASS))
        repository.publishCatalogRefreshSnapshot(current)
        assertSame(live, DataHolder.liveStreams)
        assertEquals(ticket.identity, DataHolder.catalogAccount)
    }

    @Test
    fun expiryInThePastIsRecognisedInSecondsAndMilliseconds_andUnsetMeansNoExpiry() {
        // The inputs are built from the current clock, so the past and future cases stay on their
        // side whenever the test runs.
        val now = System.currentTimeMillis()
        // One minute ago, first in seconds and then in milliseconds; both must read as past, so
        // the check must tell the two units apart.
        assertTrue(isPanelExpiryInPast(((now - 60_000) / 1000).toString()))
        assertTrue(isPanelExpiryInPast((now - 60_000).toString()))
        assertFalse(isPanelExpiryInPast(((now + 86_400_000) / 1000).toString()))
        assertFalse(isPanelExpiryInPast((now + 86_400_000).toString()))
        // Null, blank, zero and non-numeric text all mean no expiry.
        listOf(null, "", " ", "0", "never").forEach { assertFalse(it.toString(), isPanelExpiryInPast(it)) }

        // Varies only the expired flag, status and expiry of a MacResponse; the other arguments
        // are fixed.
        fun mac(expired: Boolean?, status: String?, expiry: String?) =
            MacResponse(true, null, null, null, null, status, expired, expiry, null, null)
        // Any one sign is enough: a past expiry, an Expired status or the expired flag each mean
        // expired access, and false with active and a later expiry does not.
        assertTrue(mac(null, "active", "1000000000").isExpiredAccess())
        assertTrue(mac(null, "Expired", null).isExpiredAccess())
        assertTrue(mac(true, "active", null).isExpiredAccess())
        assertFalse(mac(false, "active", "4102444800").isExpiredAccess())

        // The expiry sync stores seconds, whatever unit the provider sends.
        assertEquals("1700000000", ExpirySyncPolicy.seconds("1700000000000"))
        // A value of 0 gives null rather than a stored expiry.
        assertNull(ExpirySyncPolicy.seconds("0"))
    }
}
