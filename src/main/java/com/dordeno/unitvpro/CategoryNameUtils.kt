/*
 * Cleans category and stream names from playlist data into display labels and normalized lowercase
 * keys, then classifies categories as anime, adult, kids, novela or broad showcase topics by
 * substring matching. displayCategoryLabel and normalizeForMatch share one pipeline: trim, drop a
 * leading BOM, remove invisible characters, peel leading decoration, then keep the span from the
 * first to the last letter or digit. Matching helpers normalize both the name and each keyword, so
 * keyword lists may carry decoration or mixed case. Category selectors first collect category ids,
 * then filter streams by those ids.
 */
package com.dordeno.unitvpro

import java.util.Locale

object CategoryNameUtils {

    /**
     * Runs of anything other than Unicode letters or digits; normalizeForMatch turns each run into
     * one space.
     */
    private val nonLetterDigit = Regex("[^\\p{L}\\p{N}]+")
    /** Zero-width / BOM / word-joiner characters. */
    private val stripInvisible =
        Regex("[\\uFEFF\\u200B-\\u200D\\u2060]+")
    /**
     * Leading chevron / bullet / arrow decorations, including their mojibake forms.
     * `×` is *not* stripped.
     */
    private val leadingCategoryDecor =
        Regex(
            "^(?:[\\s>›▶âž¤\\uFF1E\\u25B6\\u25BA]|\\u00BB)+",
        )

    /**
     * Removes one leading decoration match and re-trims each pass, stopping when nothing changes,
     * the string empties, or after 12 passes, which bounds the loop.
     */
    private fun stripLeadingCategoryDecorations(input: String): String {
        var s = input.trimStart()
        var guard = 0
        while (guard++ < 12 && s.isNotEmpty()) {
            val n = leadingCategoryDecor.replaceFirst(s, "").trimStart()
            // An unchanged string means no decoration remains, so the loop ends early.
            if (n == s) break
            s = n
        }
        return s
    }

    /**
     * Label for display. Strips BOM/ZWSP, leading `> ` / bullet / `»` / etc.
     * (see [leadingCategoryDecor]), then keeps the span between the first and last letter/digit.
     * If a span cannot be found, return the *handled* string, not the full raw.
     */
    fun displayCategoryLabel(raw: String): String {
        // Blank input, including whitespace-only input, is returned as is, untrimmed.
        if (raw.isBlank()) return raw
        val trimmed = raw.trim().removePrefix("\uFEFF")
        val visible = stripInvisible.replace(trimmed, "")
        val deco = stripLeadingCategoryDecorations(visible)
        // If stripping decoration left nothing, the span is searched in the text before stripping;
        // for example "> Filmes 2024 :" gives deco "Filmes 2024 :" and span "Filmes 2024".
        val span = extractLetterDigitSpan(deco.ifEmpty { visible })
        if (span.isNotEmpty()) return span
        // Reached only when there is no letter or digit; the result is the decoration-stripped
        // text, which may be empty.
        return deco.trim()
    }

    /**
     * Text between first and last **letter/digit** (Unicode) in [s].
     */
    private fun extractLetterDigitSpan(s: String): String {
        // Walks code points forward to the first letter or digit and backward to the last, so
        // surrogate pairs are never split; "(Série 1)!" yields "Série 1".
        if (s.isEmpty()) return ""
        var start = -1
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            if (Character.isLetterOrDigit(cp)) {
                start = i
                break
            }
            i += Character.charCount(cp)
        }
        // No letter or digit at all yields "", which callers treat as no span.
        if (start < 0) return ""
        var end = s.length
        var j = s.length
        while (j > 0) {
            val cp = s.codePointBefore(j)
            val len = Character.charCount(cp)
            val cs = j - len
            if (Character.isLetterOrDigit(cp)) {
                // end is exclusive: the index just past the last letter or digit, equal to j.
                end = cs + len
                break
            }
            j = cs
        }
        if (end <= start) return ""
        return s.substring(start, end)
    }

    /** Keywords that identify adult/erotic categories (case-insensitive). */
    private val ADULT_CATEGORY_KEYWORDS =
        listOf("Adulto", "Adultos", "XXX", "Onlyfans", "Erotico")

    /** Case-insensitive markers for children’s / animation-for-kids VOD categories. */
    val KIDS_VOD_CATEGORY_KEYWORDS = listOf(
        "INFANTIL",
        "INFANTIS",
        "KIDS",
        "KIDZ",
        "CHILDREN",
        "CHILD",
        "ANIMAÇÃO",
        "ANIMAÇÕES",
        "ANIMACAO",
        "ANIMACOES",
        "ANIMATION",
        "ANIMATIONS",
        "ANIMAÃ‡ÃO",    // mojibake (UTF-8 read as Latin-1)
        "ANIMAÃ‡Ã•ES",  // mojibake
        "ANIMADOS",
        "ANIMADO",
        "DESENHO",
        "DESENHOS",
        "CARTOON",
        "CARTOONS",
        "CRIANÇA",
        "CRIANÇAS",
        "CRIANÃ‡A",     // mojibake
        "CRIANÃ‡AS",    // mojibake
        "CRIANCA",
        "CRIANCAS",
        "PEQUENOS",
        "BABY",
        "BEBÊ",
        "BEBÃŠ",
        "BEBE",
    )

    /** Anime series category keywords. Normalized space-match (see [categoryContainsKeyword]). */
    val ANIME_SERIES_CATEGORY_KEYWORDS =
        listOf(
            "> ANIMES",
            "> ANIMES,",
            "> ANIME",
            "> Animes",
            "> Anime",
            "ANIMES",
            "ANIME",
            "Animes",
            "Anime",
            "Crunchyroll",
            "Crunchy",
            "Dragon Ball",
            "Naruto",
            "One Piece",
        )

    /** Keywords for broad series showcase topics. */
    val BROAD_SERIES_SHOWCASE_KEYWORDS =
        listOf(
            "drama",
            "suspense",
            "ação",
            "acao",
            "action",
            "aventura",
            "adventure",
            "ficção",
            "ficcao",
            "novela",
            "serie",
            "series",
            "série",
            "temporada",
        )

    /**
     * Builds the matching key: the same cleanup as displayCategoryLabel, then lowercase in the
     * default locale, every non-letter/digit run collapsed to one space, and trim. Example: "  >>
     * Ação & Aventura!! " becomes "ação aventura".
     */
    fun normalizeForMatch(name: String): String =
        if (name.isBlank()) ""
        else {
            val trimmed = name.trim().removePrefix("\uFEFF")
            val visible = stripInvisible.replace(trimmed, "")
            val deco = stripLeadingCategoryDecorations(visible)
            val used = deco.ifEmpty { visible }
            // With no letter or digit, falls back to the decoration-stripped text, or the
            // invisible-stripped text if that is empty; the later replace turns such text into
            // spaces that trim away.
            val body = extractLetterDigitSpan(used).ifEmpty {
                if (used.isNotEmpty()) used else visible
            }
            body.lowercase(Locale.getDefault()).replace(nonLetterDigit, " ").trim().replace(
                Regex("\\s+"),
                " ",
            )
        }

    /**
     * True if [categoryName] contains [keyword] after normalization (lowercase, letters/digits only).
     */
    fun categoryContainsKeyword(
        categoryName: String,
        keyword: String,
    ): Boolean {
        // Plain substring test on normalized forms, without word boundaries: keyword "Anime"
        // matches "> ANIMES LEGENDADOS" because "animes legendados" contains "anime".
        val n = normalizeForMatch(categoryName)
        val k = normalizeForMatch(keyword)
        // A keyword that normalizes to empty would be contained in every name, so it never
        // matches.
        if (k.isEmpty()) return false
        return n.contains(k)
    }

    /**
     * Stops at the first matching keyword; an empty keyword list gives false.
     */
    fun categoryContainsAnyKeyword(
        categoryName: String,
        keywords: Iterable<String>,
    ): Boolean = keywords.any {
        categoryContainsKeyword(categoryName, it)
    }

    /** Ids of categories whose name matches an anime keyword. */
    fun animeSeriesCategoryIds(categories: List<Category>): Set<String> =
        categories
            .filter { cat ->
                categoryContainsAnyKeyword(
                    cat.categoryName ?: "",
                    ANIME_SERIES_CATEGORY_KEYWORDS,
                )
            }.map { it.categoryId.trim() }
            .toSet()

    /**
     * Checks in order: category id in the precomputed set, then category name, then the series
     * title itself, so a title containing "Naruto" counts as anime in any category. A null or
     * blank id, name or title skips that step.
     */
    fun isAnimeSeriesStream(
        s: SeriesStream,
        animeCategoryIds: Set<String>,
    ): Boolean {
        val catId = s.categoryId?.trim()?.takeIf { it.isNotEmpty() }
        if (catId != null && catId in animeCategoryIds) return true
        val catName = s.categoryName
        if (!catName.isNullOrBlank() &&
            categoryContainsAnyKeyword(catName, ANIME_SERIES_CATEGORY_KEYWORDS)
        ) {
            return true
        }
        val title = s.name
        return !title.isNullOrBlank() &&
            categoryContainsAnyKeyword(
                title,
                ANIME_SERIES_CATEGORY_KEYWORDS,
            )
    }

    /**
     * Null or blank text is never a showcase topic.
     */
    fun matchesBroadShowcaseTopic(text: String?): Boolean =
        !text.isNullOrBlank() &&
            categoryContainsAnyKeyword(
                text,
                BROAD_SERIES_SHOWCASE_KEYWORDS,
            )

    /**
     * Keyword order sets priority: the first keyword that matches any category wins, and among
     * categories the earliest in the list is returned.
     */
    fun findSeriesCategoryByKeywords(
        categories: List<Category>,
        keywords: Iterable<String>,
    ): Category? {
        for (kw in keywords) {
            categories.firstOrNull { cat ->
                categoryContainsKeyword(cat.categoryName ?: "", kw)
            }?.let { return it }
        }
        return null
    }

    /** True if the normalized name contains "novela". */
    fun categoryNameLooksLikeNovela(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        // Substring test on the normalized name, so "Novelas" and "TELENOVELA" also match.
        return normalizeForMatch(name).contains("novela")
    }

    /** Series category ids whose name indicates novela content. */
    fun novelaSeriesCategoryIds(categories: List<Category>): Set<String> =
        categories
            .filter { cat -> categoryNameLooksLikeNovela(cat.categoryName) }
            .map { it.categoryId.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

    /**
     * VOD that belongs to a children’s / kids catalog in the playlist, after removing
     * any category whose name looks like adult/erotic content.
     */
    fun selectKidsVodMovies(
        allMovies: List<VodStream>,
        vodCategories: List<Category>,
        adultPredicate: (String) -> Boolean = { name ->
            isAdultCategoryName(name)
        },
    ): List<VodStream> {
        // Kids ids come from categories that adultPredicate does not reject and whose name matches
        // a kids keyword; a null name is passed as "".
        val kidsIds = vodCategories
            .filter { cat ->
                val n = cat.categoryName ?: ""
                !adultPredicate(n) && isKidsVodCategoryName(
                    cat.categoryName ?: "",
                )
            }
            .mapNotNull { it.categoryId }
            .toSet()
        // Movies with a null category id are never included.
        val inKids = allMovies.filter { v ->
            v.categoryId?.let { it in kidsIds } == true
        }
        if (inKids.isEmpty()) return emptyList()
        // For duplicate streamId values, the first occurrence is kept.
        return inKids.distinctBy { it.streamId }
    }

    /**
     * Adult keywords match as normalized substrings, so "XXX" also matches "XXX HD".
     */
    fun isAdultCategoryName(name: String): Boolean =
        categoryContainsAnyKeyword(name, ADULT_CATEGORY_KEYWORDS)

    /**
     * Kids keywords also match as substrings, so "CHILD" catches "Children" as well.
     */
    fun isKidsVodCategoryName(name: String): Boolean =
        categoryContainsAnyKeyword(name, KIDS_VOD_CATEGORY_KEYWORDS)
}
