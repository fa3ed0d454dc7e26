/*
 * Builds the home-tab showcase rows (recent movies, recent series, anime, kids, highlights and
 * explore picks) from a catalog snapshot and keeps the result as one shared in-memory value.
 * prepare runs each row as a timed stage. publish stores the result and also fills separate
 * per-row movie, series and anime caches, each keyed by a size-based signature. The restore and
 * save methods read and write those per-row caches, falling back to id lists kept in shared
 * preferences. isReady and readySnapshot compare the stored source lists by reference with
 * DataHolder, so any catalog reload that installs new list objects makes the prepared rows stale.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.os.Build
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepares the showcase rows shown on the home tabs and caches them
 * in memory and in shared preferences.
 */
object TabShowcasePreparer {
    /**
     * One full set of showcase rows together with the snapshot they were built from; source is
     * what the readiness checks compare against DataHolder. animeRotationBucket defaults to the
     * current 10-minute window number at construction time.
     */
    data class Prepared(
        val source: DataRepository.CatalogRefreshSnapshot,
        val movies: List<VodStream>,
        val series: List<SeriesStream>,
        val anime: List<SeriesStream>,
        val kids: List<VodStream>,
        val highlights: List<VodStream>,
        val explore: List<VodStream>,
        val exploreSeries: List<SeriesStream> = emptyList(),
        val highlightsSeries: List<SeriesStream> = emptyList(),
        val animeRotationBucket: Long = System.currentTimeMillis() / ANIME_ROTATION_WINDOW_MS
    )

    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000. Both the anime start index and
     * animeRotationBucket divide the clock by this value.
     */
    private const val ANIME_ROTATION_WINDOW_MS = 10L * 60L * 1000L

    /**
     * Preferences file that holds only the per-row signature and id-list keys below; clear wipes
     * the whole file.
     */
    private const val TAB_SHOWCASE_CACHE_PREFS = "TAB_SHOWCASE_CACHE"
    private const val KEY_MOVIES_SHOWCASE_SIGNATURE = "MOVIES_SHOWCASE_SIGNATURE"
    private const val KEY_MOVIES_SHOWCASE_IDS = "MOVIES_SHOWCASE_IDS"
    private const val KEY_SERIES_SHOWCASE_SIGNATURE = "SERIES_SHOWCASE_SIGNATURE"
    private const val KEY_SERIES_SHOWCASE_IDS = "SERIES_SHOWCASE_IDS"
    private const val KEY_ANIME_SHOWCASE_SIGNATURE = "ANIME_SHOWCASE_SIGNATURE"
    private const val KEY_ANIME_SHOWCASE_IDS = "ANIME_SHOWCASE_IDS"

    /**
     * The last published rows. It is read without a lock by the row accessors and by the refresh
     * helpers, and is written by publish and clear.
     */
    @Volatile
    private var current: Prepared? = null

    /**
     * True only while the published rows were built from the exact list objects DataHolder holds
     * now and for the same catalog account. It takes the AccountSession lock so the DataHolder
     * fields are read together with current.
     */
    val isReady: Boolean
        get() = synchronized(AccountSession) {
            val prepared = current ?: return@synchronized false
            // The === checks test reference identity, not contents, so a reload that supplies
            // equal but new lists still counts as not ready.
            prepared.source.vodStreams === DataHolder.allMovies &&
                prepared.source.seriesStreams === DataHolder.allSeries &&
                prepared.source.vodCategories === DataHolder.vodCategories &&
                prepared.source.seriesCategories === DataHolder.seriesCategories &&
                prepared.source.accountTicket?.identity == DataHolder.catalogAccount
        }

    /**
     * Like isReady, but it also requires the live stream list to be the same object, and it
     * returns the rows instead of a flag. It returns null when nothing is published or anything
     * has changed.
     */
    internal fun readySnapshot(): Prepared? = synchronized(AccountSession) {
        val prepared = current ?: return@synchronized null
        // Calling isReady here takes the AccountSession lock again, which is allowed because JVM
        // monitors are reentrant.
        if (!isReady || prepared.source.liveStreams !== DataHolder.liveStreams) null else prepared
    }

    /**
     * This accessor and the four below throw IllegalStateException if nothing has been published
     * or clear has run. Callers must publish first.
     */
    fun kids(): List<VodStream> = checkNotNull(current).kids

    fun highlights(): List<VodStream> = checkNotNull(current).highlights

    fun explore(): List<VodStream> = checkNotNull(current).explore

    fun highlightsSeries(): List<SeriesStream> = checkNotNull(current).highlightsSeries

    fun exploreSeries(): List<SeriesStream> = checkNotNull(current).exploreSeries

    /**
     * Recomputes every row, then, if the previous result belongs to the same account, keeps the
     * previous rows of the section that was not refreshed. seriesOnly = true keeps the old movie
     * rows; false keeps the old series and anime rows and their rotation bucket.
     */
    fun prepareForSectionRefresh(
        snapshot: DataRepository.CatalogRefreshSnapshot,
        seriesOnly: Boolean
    ): Prepared {
        val prepared = prepare(snapshot)
        // If there is no previous result or the account identity differs, the fresh result is
        // returned unchanged.
        val previous = current?.takeIf {
            it.source.accountTicket?.identity == snapshot.accountTicket?.identity
        } ?: return prepared
        // Either way the copy carries the new snapshot as source, so later readiness checks
        // compare against the new lists.
        return if (seriesOnly) {
            prepared.copy(
                kids = previous.kids,
                highlights = previous.highlights,
                explore = previous.explore,
                movies = previous.movies
            )
        } else {
            prepared.copy(
                highlightsSeries = previous.highlightsSeries,
                exploreSeries = previous.exploreSeries,
                series = previous.series,
                anime = previous.anime,
                animeRotationBucket = previous.animeRotationBucket
            )
        }
    }

    /**
     * Used when only live channel data changed. If the movie and series lists and categories are
     * the same objects and the account matches, the previous rows are reused with only source
     * replaced. This skips the full prepare pass.
     */
    fun prepareForChannelRefresh(
        snapshot: DataRepository.CatalogRefreshSnapshot
    ): Prepared {
        val previous = current
        // Live categories and streams are left out of this check because reusing the previous rows
        // does not depend on them.
        val reusePrevious =
            previous != null &&
                previous.source.accountTicket?.identity == snapshot.accountTicket?.identity &&
                previous.source.vodStreams === snapshot.vodStreams &&
                previous.source.seriesStreams === snapshot.seriesStreams &&
                previous.source.vodCategories === snapshot.vodCategories &&
                previous.source.seriesCategories === snapshot.seriesCategories
        StartupPerf.libraryRefresh("showcases source=opening_channels reused=$reusePrevious")
        // Swapping in the new snapshot as source keeps readySnapshot's liveStreams identity check
        // in step with the refreshed channels.
        return if (!reusePrevious) prepare(snapshot) else checkNotNull(previous).copy(source = snapshot)
    }

    /**
     * Builds every row in a fixed order; each stage logs its start, its end, whether it succeeded
     * and the elapsed time. A stage that throws records a failure and rethrows, so one failing row
     * aborts the whole call and nothing is returned or published.
     */
    fun prepare(snapshot: DataRepository.CatalogRefreshSnapshot): Prepared {
        // Adult-named movie categories are excluded from every movie row. Movie ids are compared
        // as they are, while series ids below are trimmed on both sides.
        val restrictedMovieCategoryIds = snapshot.vodCategories
            .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName.orEmpty()) }
            .map { it.categoryId }
            .toSet()

        // Series category ids are trimmed here and stream category ids are trimmed at each lookup,
        // so " 7" and "7" match.
        val restrictedSeriesCategoryIds = snapshot.seriesCategories
            .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName.orEmpty()) }
            .map { it.categoryId.trim() }
            .toSet()

        // Each stage takes its own start time and success flag.
        // The finally block logs success=false whenever the body threw.
        val moviesStartedAt = StartupPerf.elapsedRealtimeSafe()
        StartupPerf.libraryRefresh("stage_start source=showcases stage=movies")
        var moviesSucceeded = false
        // Up to 12 newest movies with a usable poster, found with a bounded insertion pass instead
        // of sorting the whole catalog.
        val movies = try {
            topRecentMoviesForShowcase(snapshot.vodStreams, restrictedMovieCategoryIds, 12)
                .also { moviesSucceeded = true }
        } catch (error: Exception) {
            // The exception is recorded under this stage's name and then rethrown, so prepare
            // stops here.
            StartupPerf.failure("showcases.movies", error)
            throw error
        } finally {
            StartupPerf.libraryRefresh(
                "stage_end source=showcases stage=movies success=$moviesSucceeded" +
                    " elapsedMs=${StartupPerf.elapsedRealtimeSafe() - moviesStartedAt}"
            )
        }
        val seriesStartedAt = StartupPerf.elapsedRealtimeSafe()
        StartupPerf.libraryRefresh("stage_start source=showcases stage=series")
        var seriesSucceeded = false
        val series = try {
            topRecentSeriesForShowcase(snapshot.seriesStreams, restrictedSeriesCategoryIds, 12)
                .also { seriesSucceeded = true }
        } catch (error: Exception) {
            StartupPerf.failure("showcases.series", error)
            throw error
        } finally {
            StartupPerf.libraryRefresh(
                "stage_end source=showcases stage=series success=$seriesSucceeded" +
                    " elapsedMs=${StartupPerf.elapsedRealtimeSafe() - seriesStartedAt}"
            )
        }
        val animeStartedAt = StartupPerf.elapsedRealtimeSafe()
        StartupPerf.libraryRefresh("stage_start source=showcases stage=anime")
        var animeSucceeded = false
        val anime = try {
            selectAnimeShowcase(
                source = buildAnimeCandidatePool(snapshot.seriesCategories, snapshot.seriesStreams),
                count = 4
            ).also { animeSucceeded = true }
        } catch (error: Exception) {
            StartupPerf.failure("showcases.anime", error)
            throw error
        } finally {
            StartupPerf.libraryRefresh(
                "stage_end source=showcases stage=anime success=$animeSucceeded" +
                    " elapsedMs=${StartupPerf.elapsedRealtimeSafe() - animeStartedAt}"
            )
        }
        val kidsStartedAt = StartupPerf.elapsedRealtimeSafe()
        StartupPerf.libraryRefresh("stage_start source=showcases stage=kids")
        var kidsSucceeded = false
        // The kids pool comes from the shared kids selection. Only items with a usable icon are
        // kept, then shuffled, so each prepare can pick a different 6.
        val kids = try {
            CategoryNameUtils.selectKidsVodMovies(
                snapshot.vodStreams,
                snapshot.vodCategories
            )
                .filter { hasUsableMediaImageUrl(it.streamIcon) }
                .shuffled()
                .take(6)
                .also { kidsSucceeded = true }
        } catch (error: Exception) {
            StartupPerf.failure("showcases.kids", error)
            throw error
        } finally {
            StartupPerf.libraryRefresh(
                "stage_end source=showcases stage=kids success=$kidsSucceeded" +
                    " elapsedMs=${StartupPerf.elapsedRealtimeSafe() - kidsStartedAt}"
            )
        }
        val highlightsStartedAt = StartupPerf.elapsedRealtimeSafe()
        StartupPerf.libraryRefresh("stage_start source=showcases stage=recent_movies")
        var highlightsSucceeded = false
        // Recent-movie highlights: non-adult movies in the order given by recentMoviesFirst, cut
        // to 6. No image filter is applied here.
        val highlights = try {
            recentMoviesFirst(
                snapshot.vodStreams
                    .filterNot { stream -> restrictedMovieCategoryIds.contains(stream.categoryId) }
            )
                .take(6)
                .also { highlightsSucceeded = true }
        } catch (error: Exception) {
            StartupPerf.failure("showcases.recent_movies", error)
            throw error
        } finally {
            StartupPerf.libraryRefresh(
                "stage_end source=showcases stage=recent_movies success=$highlightsSucceeded" +
                    " elapsedMs=${StartupPerf.elapsedRealtimeSafe() - highlightsStartedAt}"
            )
        }
        val exploreMoviesStartedAt = StartupPerf.elapsedRealtimeSafe()
        StartupPerf.libraryRefresh("stage_start source=showcases stage=explore_movies")
        var exploreMoviesSucceeded = false
        // Explore takes the first 60 eligible movies in catalog order, then shuffles and keeps 6.
        // The random pick therefore only ever draws from the head of the list.
        val explore = try {
            snapshot.vodStreams
                .asSequence()
                .filterNot { stream -> restrictedMovieCategoryIds.contains(stream.categoryId) }
                .filter { stream -> hasUsableMediaImageUrl(stream.streamIcon) }
                .take(60)
                .toList()
                .shuffled()
                .take(6)
                .also { exploreMoviesSucceeded = true }
        } catch (error: Exception) {
            StartupPerf.failure("showcases.explore_movies", error)
            throw error
        } finally {
            StartupPerf.libraryRefresh(
                "stage_end source=showcases stage=explore_movies success=$exploreMoviesSucceeded" +
                    " elapsedMs=${StartupPerf.elapsedRealtimeSafe() - exploreMoviesStartedAt}"
            )
        }
        val exploreSeriesStartedAt = StartupPerf.elapsedRealtimeSafe()
        StartupPerf.libraryRefresh("stage_start source=showcases stage=explore_series")
        var exploreSeriesSucceeded = false
        // Same 60-then-6 sampling as explore, over series with a usable cover and a non-adult
        // trimmed category id.
        val exploreSeries = try {
            snapshot.seriesStreams
                .asSequence()
                .filterNot { stream -> restrictedSeriesCategoryIds.contains(stream.categoryId?.trim()) }
                .filter { stream -> hasUsableMediaImageUrl(stream.cover) }
                .take(60)
                .toList()
                .shuffled()
                .take(6)
                .also { exploreSeriesSucceeded = true }
        } catch (error: Exception) {
            StartupPerf.failure("showcases.explore_series", error)
            throw error
        } finally {
            StartupPerf.libraryRefresh(
                "stage_end source=showcases stage=explore_series success=$exploreSeriesSucceeded" +
                    " elapsedMs=${StartupPerf.elapsedRealtimeSafe() - exploreSeriesStartedAt}"
            )
        }
        val highlightsSeriesStartedAt = StartupPerf.elapsedRealtimeSafe()
        StartupPerf.libraryRefresh("stage_start source=showcases stage=recent_series")
        var highlightsSeriesSucceeded = false
        // Series highlights follow recentSeriesFirst order after the adult filter, limited to 6
        // and with no cover filter.
        val highlightsSeries = try {
            recentSeriesFirst(
                snapshot.seriesStreams
                    .filterNot { stream -> restrictedSeriesCategoryIds.contains(stream.categoryId?.trim()) }
            )
                .take(6)
                .also { highlightsSeriesSucceeded = true }
        } catch (error: Exception) {
            StartupPerf.failure("showcases.recent_series", error)
            throw error
        } finally {
            StartupPerf.libraryRefresh(
                "stage_end source=showcases stage=recent_series success=$highlightsSeriesSucceeded" +
                    " elapsedMs=${StartupPerf.elapsedRealtimeSafe() - highlightsSeriesStartedAt}"
            )
        }
        // animeRotationBucket is left to its default, so it reflects the moment this object is
        // built.
        return Prepared(
            source = snapshot,
            movies = movies,
            series = series,
            anime = anime,
            kids = kids,
            highlights = highlights,
            explore = explore,
            exploreSeries = exploreSeries,
            highlightsSeries = highlightsSeries
        )
    }

    /**
     * Builds and publishes rows from whatever DataHolder holds now, unless they are already ready.
     * The work runs on the Default dispatcher while holding the AccountSession lock, so readiness
     * checks and DataHolder reads stay consistent with the publish.
     */
    suspend fun prepareForCurrentCatalog(
        context: Context,
        includeMovies: Boolean = DataHolder.isVodLoaded,
        includeSeries: Boolean = DataHolder.isSeriesLoaded,
        includeAnime: Boolean = DataHolder.isSeriesLoaded
    ) {
        withContext(Dispatchers.Default) {
            // The lock is held across prepare, publish and persisting the session, so a concurrent
            // caller waits and then sees isReady and returns early.
            synchronized(AccountSession) {
                if (isReady) return@withContext
                // Pending credentials take priority over saved ones; each falls back to the saved
                // key and then to an empty string. The snapshot creation throws if there is no
                // live startup snapshot.
                val prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                val snapshot = DataRepository.CatalogRefreshSnapshot(
                    DataHolder.liveCategories,
                    DataHolder.vodCategories,
                    DataHolder.seriesCategories,
                    DataHolder.liveStreams,
                    DataHolder.allMovies,
                    DataHolder.allSeries,
                    DataHolder.liveStartupSnapshot
                        ?: error("Required value was null."),
                    AccountSession.ticket(
                        prefs.getString("PENDING_DNS", prefs.getString("DNS", "")).orEmpty(),
                        prefs.getString("PENDING_USER", prefs.getString("USER", "")).orEmpty(),
                        prefs.getString("PENDING_PASS", prefs.getString("PASS", "")).orEmpty()
                    )
                )
                // If prepare throws, nothing is published or persisted and the exception leaves
                // this suspend function.
                val prepared = prepare(snapshot)
                // Publishing before persisting means the in-memory rows are available even if
                // persisting then fails.
                publish(prepared)
                UnitVApp.instance.repository.persistPreparedSession(context, prepared)
            }
        }
    }

    /**
     * Per-row caches that are separate from current. Each holds a signature, a ready flag and the
     * list; restore and save use these without touching current.
     */
    @Volatile
    private var preparedMoviesSignature: Int = 0
    @Volatile
    private var preparedMoviesReady = false
    @Volatile
    private var preparedMoviesPublishedAtMs: Long = 0
    @Volatile
    private var preparedMovies: List<VodStream> = emptyList()
    @Volatile
    private var preparedSeriesSignature: Int = 0
    @Volatile
    private var preparedSeriesReady = false
    @Volatile
    private var preparedSeries: List<SeriesStream> = emptyList()
    @Volatile
    private var preparedAnimeSignature: Int = 0
    @Volatile
    private var preparedAnimeReady = false
    @Volatile
    private var preparedAnime: List<SeriesStream> = emptyList()

    /**
     * Returns the cached movie row for this signature, from memory if possible, otherwise rebuilt
     * from the stored id list against DataHolder.allMovies. It returns null on any mismatch.
     */
    fun restoreMovies(context: Context, signature: Int): List<VodStream>? {
        if (preparedMoviesReady && preparedMoviesSignature == signature) {
            return preparedMovies
        }
        val prefs = context.getSharedPreferences(TAB_SHOWCASE_CACHE_PREFS, Context.MODE_PRIVATE)
        // A missing signature reads as -1, so with no saved data any signature other than -1
        // misses.
        if (prefs.getInt(KEY_MOVIES_SHOWCASE_SIGNATURE, -1) != signature) return null
        val ids = parseCachedIds(prefs.getString(KEY_MOVIES_SHOWCASE_IDS, null))
        if (ids.isEmpty()) return null
        // Each id is a linear search of the whole movie catalog, so the cost is ids × catalog
        // size.
        val restored = ids.mapNotNull { id -> DataHolder.allMovies.firstOrNull { it.streamId == id } }
        // If any stored id is no longer in the catalog, the whole restore fails rather than
        // showing a shorter row. For example, 12 ids with 11 found returns null.
        if (restored.isEmpty() || restored.size != ids.size) return null
        preparedMoviesSignature = signature
        preparedMoviesReady = true
        preparedMovies = restored
        preparedMoviesPublishedAtMs = System.currentTimeMillis()
        return restored
    }

    /**
     * Always updates the in-memory cache. An empty list returns before writing preferences, so the
     * previously stored signature and ids stay on disk.
     */
    fun saveMovies(context: Context, signature: Int, items: List<VodStream>) {
        preparedMoviesSignature = signature
        preparedMoviesReady = true
        preparedMovies = items
        preparedMoviesPublishedAtMs = System.currentTimeMillis()
        // The ids are written as a comma-joined string, which parseCachedIds reads back.
        if (items.isEmpty()) return
        context.getSharedPreferences(TAB_SHOWCASE_CACHE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_MOVIES_SHOWCASE_SIGNATURE, signature)
            .putString(KEY_MOVIES_SHOWCASE_IDS, items.joinToString(",") { it.streamId.toString() })
            .apply()
    }

    /**
     * Same flow as restoreMovies, but it looks ids up by seriesId in DataHolder.allSeries and does
     * not track a publish time.
     */
    fun restoreSeries(context: Context, signature: Int): List<SeriesStream>? {
        if (preparedSeriesReady && preparedSeriesSignature == signature) {
            return preparedSeries
        }
        val prefs = context.getSharedPreferences(TAB_SHOWCASE_CACHE_PREFS, Context.MODE_PRIVATE)
        if (prefs.getInt(KEY_SERIES_SHOWCASE_SIGNATURE, -1) != signature) return null
        val ids = parseCachedIds(prefs.getString(KEY_SERIES_SHOWCASE_IDS, null))
        if (ids.isEmpty()) return null
        val restored = ids.mapNotNull { id -> DataHolder.allSeries.firstOrNull { it.seriesId == id } }
        if (restored.isEmpty() || restored.size != ids.size) return null
        preparedSeriesSignature = signature
        preparedSeriesReady = true
        preparedSeries = restored
        return restored
    }

    /**
     * Same as saveMovies for the series row; an empty list changes memory only.
     */
    fun saveSeries(context: Context, signature: Int, items: List<SeriesStream>) {
        preparedSeriesSignature = signature
        preparedSeriesReady = true
        preparedSeries = items
        if (items.isEmpty()) return
        context.getSharedPreferences(TAB_SHOWCASE_CACHE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_SERIES_SHOWCASE_SIGNATURE, signature)
            .putString(KEY_SERIES_SHOWCASE_IDS, items.joinToString(",") { it.seriesId.toString() })
            .apply()
    }

    /**
     * Anime restore resolves ids against the series catalog, the same way as restoreSeries, under
     * its own keys.
     */
    fun restoreAnime(context: Context, signature: Int): List<SeriesStream>? {
        if (preparedAnimeReady && preparedAnimeSignature == signature) {
            return preparedAnime
        }
        val prefs = context.getSharedPreferences(TAB_SHOWCASE_CACHE_PREFS, Context.MODE_PRIVATE)
        if (prefs.getInt(KEY_ANIME_SHOWCASE_SIGNATURE, -1) != signature) return null
        val ids = parseCachedIds(prefs.getString(KEY_ANIME_SHOWCASE_IDS, null))
        if (ids.isEmpty()) return null
        val restored = ids.mapNotNull { id -> DataHolder.allSeries.firstOrNull { it.seriesId == id } }
        if (restored.isEmpty() || restored.size != ids.size) return null
        preparedAnimeSignature = signature
        preparedAnimeReady = true
        preparedAnime = restored
        return restored
    }

    /**
     * Stores the anime row in memory and, unless it is empty, under the anime keys.
     */
    fun saveAnime(context: Context, signature: Int, items: List<SeriesStream>) {
        preparedAnimeSignature = signature
        preparedAnimeReady = true
        preparedAnime = items
        if (items.isEmpty()) return
        context.getSharedPreferences(TAB_SHOWCASE_CACHE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_ANIME_SHOWCASE_SIGNATURE, signature)
            .putString(KEY_ANIME_SHOWCASE_IDS, items.joinToString(",") { it.seriesId.toString() })
            .apply()
    }

    /**
     * Drops the published rows, resets every per-row cache to its initial state and empties the
     * showcase preferences file. The XTREAM_PREFS file is not touched.
     */
    fun clear(context: Context) {
        current = null
        preparedMoviesSignature = 0
        preparedMoviesReady = false
        preparedMovies = emptyList()
        preparedMoviesPublishedAtMs = 0L
        preparedSeriesSignature = 0
        preparedSeriesReady = false
        preparedSeries = emptyList()
        preparedAnimeSignature = 0
        preparedAnimeReady = false
        preparedAnime = emptyList()
        context.getSharedPreferences(TAB_SHOWCASE_CACHE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    /**
     * Signatures are computed from DataHolder at publish time, not from prepared.source, so they
     * match what later callers compute from the same DataHolder state.
     */
    fun publish(prepared: Prepared) {
        // Each per-row cache is marked ready with its new list, so restore calls with a matching
        // signature return these rows without reading preferences. Each list is written before
        // its signature, so a restore on another thread that sees the new signature also sees
        // the new list.
        preparedMovies = prepared.movies
        preparedMoviesSignature = moviesDataSignature()
        preparedMoviesReady = true
        preparedMoviesPublishedAtMs = System.currentTimeMillis()
        preparedSeries = prepared.series
        preparedSeriesSignature = seriesDataSignature()
        preparedSeriesReady = true
        preparedAnime = prepared.anime
        preparedAnimeSignature = animeDataSignature()
        preparedAnimeReady = true
        // current is written last. Because it is volatile, a thread that reads the new current
        // also sees the per-row writes made before it.
        current = prepared
    }

    /**
     * The key is built from the account hash and the list sizes only. Example: hash 10, 100
     * movies, 5 categories gives 10×31 + 100×31 + 5 = 3415, so a catalog with different items but
     * the same counts gets the same signature.
     */
    fun moviesDataSignature(): Int =
        DataHolder.catalogAccount.hashCode() * 31 + DataHolder.allMovies.size * 31 + DataHolder.vodCategories.size

    /**
     * Milliseconds since the movie row was published or restored, or null if the signature differs
     * or no timestamp was ever set; clear resets the timestamp to 0.
     */
    fun preparedMoviesAgeMs(signature: Int): Long? =
        if (preparedMoviesReady && preparedMoviesSignature == signature && preparedMoviesPublishedAtMs > 0L) {
            System.currentTimeMillis() - preparedMoviesPublishedAtMs
        } else {
            null
        }

    /**
     * Gives the movie row's stream ids only when the signature matches the cached one.
     */
    fun preparedMovieIds(signature: Int): IntArray? =
        if (preparedMoviesReady && preparedMoviesSignature == signature) {
            preparedMovies.map { it.streamId }.toIntArray()
        } else {
            null
        }

    /**
     * Same formula as moviesDataSignature, built from the series list and series categories.
     */
    fun seriesDataSignature(): Int =
        DataHolder.catalogAccount.hashCode() * 31 + DataHolder.allSeries.size * 31 + DataHolder.seriesCategories.size

    /**
     * Anime shares the series signature because its pool is drawn from the same series catalog.
     */
    fun animeDataSignature(): Int =
        seriesDataSignature()

    /**
     * Splits on commas, trims, and keeps only positive integers. Example: "12, x,0,7" gives [12,
     * 7]; null or "" gives an empty list.
     */
    private fun parseCachedIds(value: String?): List<Int> =
        value.orEmpty()
            .split(',')
            .mapNotNull { raw -> raw.trim().toIntOrNull()?.takeIf { it > 0 } }

    /**
     * Single pass that keeps up to limit movies in best, newest first by added. Titles flagged as
     * legend-only, restricted categories and missing posters are skipped.
     */
    private fun topRecentMoviesForShowcase(
        source: List<VodStream>,
        restrictedCategoryIds: Set<String>,
        limit: Int
    ): List<VodStream> {
        val best = ArrayList<VodStream>(limit)
        for (item in source) {
            if (isLegendOnlyMovieTitle(item.name)) continue
            if (restrictedCategoryIds.contains(item.categoryId)) continue
            if (!hasUsableMediaImageUrl(item.streamIcon)) continue
            insertMovieByRecent(best, item, limit)
        }
        return best
    }

    /**
     * Like the movie version, but ranked by the newer of lastModified and added. On legacy low-end
     * devices the cover check is skipped here.
     */
    private fun topRecentSeriesForShowcase(
        source: List<SeriesStream>,
        restrictedCategoryIds: Set<String>,
        limit: Int
    ): List<SeriesStream> {
        val best = ArrayList<SeriesStream>(limit)
        // The device check is computed once per call instead of per item.
        val legacyLowEnd = isLegacyLowEndPlaybackDevice()
        for (item in source) {
            val categoryId = item.categoryId?.trim()
            if (!categoryId.isNullOrEmpty() && restrictedCategoryIds.contains(categoryId)) continue
            if (!legacyLowEnd && !hasUsableMediaImageUrl(item.cover)) continue
            insertSeriesByRecent(best, item, limit)
        }
        // The result is ordered by descending recency; because the sort is stable, ties keep their
        // insertion order.
        return best.sortedByDescending { maxOf(serverTimestamp(it.lastModified), serverTimestamp(it.added)) }
    }

    /**
     * Finds categories whose name matches an anime keyword, then keeps the 4 most recent eligible
     * series that belong to them. It returns empty when no category name matches, even if some
     * stream's own category name would match.
     */
    private fun buildAnimeCandidatePool(
        categories: List<Category>,
        source: List<SeriesStream>
    ): List<SeriesStream> {
        val matchCache = HashMap<String, Boolean>()

        // Memoises each category string so repeated names call the keyword checks only once.
        fun matchesAnime(value: String): Boolean = matchCache.getOrPut(value) {
            CategoryNameUtils.categoryContainsKeyword(value, "anime") ||
                CategoryNameUtils.categoryContainsKeyword(value, "animes") ||
                CategoryNameUtils.categoryContainsKeyword(value, "crunchyroll") ||
                CategoryNameUtils.categoryContainsKeyword(value, "crunchy")
        }

        val animeCategoryIds = categories
            .asSequence()
            .filter { category -> matchesAnime(category.categoryName.orEmpty()) }
            .map { category -> category.categoryId.trim() }
            .toSet()

        // Without an anime category there is no pool, and selectAnimeShowcase then returns an
        // empty row.
        if (animeCategoryIds.isEmpty()) return emptyList()

        val best = ArrayList<SeriesStream>(4)
        val legacyLowEnd = isLegacyLowEndPlaybackDevice()
        for (item in source) {
            val categoryId = item.categoryId?.trim()
            // A series belongs if its trimmed id is in an anime category or its own category name
            // matches a keyword.
            val belongs = (!categoryId.isNullOrEmpty() && animeCategoryIds.contains(categoryId)) ||
                matchesAnime(item.categoryName.orEmpty())
            if (!belongs) continue
            if (isBlockedAnimeShowcaseItem(item)) continue
            if (!legacyLowEnd && !hasUsableMediaImageUrl(item.cover)) continue
            insertSeriesByRecent(best, item, 4)
        }

        return best.sortedByDescending { maxOf(serverTimestamp(it.lastModified), serverTimestamp(it.added)) }
    }

    /**
     * Rotates the starting point through the pool once per 10-minute window and fills count slots.
     * Example: a pool of 3, count 4 and window number 7 gives start 7 mod 3 = 1, so the first loop
     * adds items 1, 2, 0 and the fallback adds item 0 again.
     */
    private fun selectAnimeShowcase(
        source: List<SeriesStream>,
        count: Int
    ): List<SeriesStream> {
        // Duplicates by seriesId are removed first, so the pool size used for the rotation counts
        // distinct series.
        val stablePool = source.distinctBy { it.seriesId }
        if (stablePool.isEmpty()) return emptyList()
        // The starting item moves forward once per rotation window.
        val start = Math.floorMod(
            (System.currentTimeMillis() / ANIME_ROTATION_WINDOW_MS).toInt(),
            stablePool.size
        )
        // The first loop stops once every pool item is used. The second loop repeats items from
        // index 0, so the result always has exactly count items when the pool is non-empty.
        return buildList(count) {
            var index = start
            while (size < count && size < stablePool.size) {
                add(stablePool[index])
                index = (index + 1) % stablePool.size
            }
            // Repetition only happens when the pool is smaller than count.
            var fallback = 0
            while (size < count) {
                add(stablePool[fallback % stablePool.size])
                fallback++
            }
        }
    }

    /**
     * Keeps best sorted newest first, with a higher streamId first on equal timestamps. Example:
     * limit 2, best [A 200, B 100], new C 150 goes to index 1 and B is dropped; a later D 50 gets
     * index 2 ≥ limit and is ignored.
     */
    private fun insertMovieByRecent(best: MutableList<VodStream>, movie: VodStream, limit: Int) {
        var insertAt = 0
        val movieAdded = serverTimestamp(movie.added)
        while (insertAt < best.size) {
            val current = best[insertAt]
            val currentAdded = serverTimestamp(current.added)
            // The scan stops at the first item that is older than the new one.
            if (movieAdded > currentAdded || (movieAdded == currentAdded && movie.streamId > current.streamId)) break
            insertAt++
        }
        // An item that would land past the limit is never inserted, so the list never grows beyond
        // limit + 1 even briefly.
        if (insertAt >= limit) return
        best.add(insertAt, movie)
        // After inserting into a full list, the oldest entry is removed to keep the size at limit.
        if (best.size > limit) best.removeAt(best.lastIndex)
    }

    /**
     * Same bounded insertion as the movie version, but the key is the newer of lastModified and
     * added, with seriesId breaking ties.
     */
    private fun insertSeriesByRecent(best: MutableList<SeriesStream>, series: SeriesStream, limit: Int) {
        var insertAt = 0
        // An item updated recently ranks as new even if it was added long ago.
        val seriesRecent = maxOf(serverTimestamp(series.lastModified), serverTimestamp(series.added))
        while (insertAt < best.size) {
            val current = best[insertAt]
            val currentRecent = maxOf(serverTimestamp(current.lastModified), serverTimestamp(current.added))
            if (seriesRecent > currentRecent || (seriesRecent == currentRecent && series.seriesId > current.seriesId)) break
            insertAt++
        }
        if (insertAt >= limit) return
        best.add(insertAt, series)
        if (best.size > limit) best.removeAt(best.lastIndex)
    }

    /**
     * On most devices any non-blank URL passes. On legacy low-end devices the URL must also be
     * absolute http or https, at least 8 characters long, and free of the placeholder markers
     * below.
     */
    private fun hasUsableMediaImageUrl(url: String?): Boolean {
        val clean = url?.trim().orEmpty()
        // The device check runs for every call, so item loops call it once per item here.
        if (!isLegacyLowEndPlaybackDevice()) return clean.isNotBlank()
        if (clean.length < 8) return false
        val lower = clean.lowercase(Locale.US)
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false
        // Markers are matched as lower-case substrings anywhere in the URL.
        val blockedMarkers = listOf(
            "no_image", "noimage", "no-img", "nopic", "no-pic",
            "placeholder", "default_poster", "defaultposter",
            "sem-capa", "sem_capa", "null.", "/null", "undefined"
        )
        return blockedMarkers.none { lower.contains(it) }
    }

    /**
     * Excludes adult content and drama-style genres from the anime row. The check joins the title
     * and category name and matches keywords case-insensitively anywhere in that text.
     */
    private fun isBlockedAnimeShowcaseItem(item: SeriesStream): Boolean {
        val name = item.name.orEmpty()
        val category = item.categoryName.orEmpty()
        // The space keeps the end of the name from joining the start of the category into a false
        // match.
        val joined = "$name $category"
        val blockedKeywords = listOf("novela", "novelas", "telenovela", "dorama", "doramas", "biblia", "biblia", "turca", "turcas", "mexicana", "mexicanas", "coreana", "coreanas")
        if (CategoryNameUtils.isAdultCategoryName(joined)) return true
        return blockedKeywords.any { joined.contains(it, ignoreCase = true) }
    }

    /**
     * Recognises titles marked as legend-only by a trailing tag, compared in upper case. Example:
     * "Movie - LEG" matches because a separator comes before LEG, while "COLLEG" does not.
     */
    private fun isLegendOnlyMovieTitle(name: String?): Boolean {
        val clean = name?.trim()?.uppercase(Locale.ROOT).orEmpty()
        // Bracketed forms match directly; a bare trailing LEG also needs the regex, which requires
        // LEG to be the whole title or follow whitespace, a hyphen or a dash.
        return clean.endsWith("(L)") ||
            clean.endsWith("(LEG)") ||
            clean.endsWith("[L]") ||
            clean.endsWith("[LEG]") ||
            (clean.endsWith("LEG") && clean.contains(legendSuffix))
    }

    /**
     * The pattern matches the start of the text or a whitespace, hyphen, en dash or em dash
     * character, followed by LEG at the end.
     */
    private val legendSuffix = Regex("(?:^|[\\s\\-\\u2013\\u2014])LEG$")

    /**
     * True only for API level 25 or lower when the lower-cased manufacturer, model, hardware and
     * board string contains one of the listed chipset substrings.
     */
    private fun isLegacyLowEndPlaybackDevice(): Boolean {
        // Newer API levels return before the device strings are built.
        if (Build.VERSION.SDK_INT > 25) return false
        val fingerprint = "${Build.MANUFACTURER} ${Build.MODEL} ${Build.HARDWARE} ${Build.BOARD}".lowercase(Locale.US)
        val knownLowEnd = fingerprint.contains("allwinner") ||
            fingerprint.contains("sun8i") ||
            fingerprint.contains("h3") ||
            fingerprint.contains("rockchip") ||
            fingerprint.contains("rk312") ||
            fingerprint.contains("rk322") ||
            fingerprint.contains("rk328") ||
            fingerprint.contains("rk336") ||
            fingerprint.contains("rk33")
        return Build.VERSION.SDK_INT <= 25 && knownLowEnd
    }

    /**
     * Blank, null or non-numeric values become 0, so such items rank as the oldest. Example:
     * 12345678901 is above the threshold and becomes 12345678, while 1234567890 is kept as it is.
     */
    private fun serverTimestamp(value: String?): Long {
        val ts = value?.trim()?.toLongOrNull() ?: return 0L
        // Aceita tanto epoch em segundos quanto epoch em milissegundos.
        return if (ts > 9_999_999_999L) ts / 1000L else ts
    }
}
