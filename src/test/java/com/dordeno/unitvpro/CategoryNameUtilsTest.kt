package com.dordeno.unitvpro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The category name rules the catalogue screens rest on (labels, adult and kids sets, keywords). */
class CategoryNameUtilsTest {
    @Test
    fun labelsKeywordsAndKidsSelection() {
        // decorations, invisible characters and trailing symbols go; inner punctuation stays
        assertEquals("Lançamentos 2024", CategoryNameUtils.displayCategoryLabel("\uFEFF » ▶ Lançamentos 2024 ★"))
        assertEquals("Filmes | 4K", CategoryNameUtils.displayCategoryLabel("> \u200BFilmes | 4K"))
        assertEquals("★", CategoryNameUtils.displayCategoryLabel(" ★ "))

        // keywords match after normalising case and punctuation; a blank keyword matches nothing
        assertTrue(CategoryNameUtils.categoryContainsKeyword("> ANIMES, Dublados", "animes dublados"))
        assertFalse(CategoryNameUtils.categoryContainsKeyword("Filmes", " - "))
        assertTrue(CategoryNameUtils.isAdultCategoryName("Adultos +18"))
        assertTrue(CategoryNameUtils.isKidsVodCategoryName("Animação"))
        assertFalse(CategoryNameUtils.isKidsVodCategoryName("Ação"))

        // kids titles: kids categories less any adult one, without repeats or uncategorised titles
        val categories = listOf(Category("1", "Infantil"), Category("2", "Desenhos XXX"), Category("3", "Ação"))
        fun movie(id: Int, category: String?) = VodStream(name = "m$id", streamId = id, categoryId = category)
        val kids = CategoryNameUtils.selectKidsVodMovies(
            listOf(movie(1, "1"), movie(2, "2"), movie(3, "3"), movie(1, "1"), movie(4, null)),
            categories
        )
        assertEquals(listOf(1), kids.map { it.streamId })
    }
}
