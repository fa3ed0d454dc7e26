/*
 * Builds the Live screen's start state. It puts the synthetic Favorites and All Channels entries
 * in front of the real categories, picks a starting category and lists that category's channels.
 * It then picks a starting channel from a list with adult channels removed. A saved category is
 * kept only when it exists and its name is not adult; otherwise "0" is used. Channel choice falls
 * back from the saved stream, to the first non-adult channel of the category, to the first
 * non-adult channel overall.
 */
package com.dordeno.unitvpro

/**
 * Consolida categorias e canais Live no snapshot de inicialização.
 *
 * A seleção inválida ou ausente recai em "Todos os Canais".
 */
object LiveStartupSnapshotBuilder {

    fun build(
        liveCategories: List<Category>,
        liveStreams: List<LiveStream>,
        savedCategoryId: String? = null,
        savedStreamId: Int = -1
    ): LiveStartupSnapshot {
        // Ids "-1" and "0" are reserved for these synthetic entries, and both channelsForCategory
        // and the fallback in selectInitialCategory depend on them.
        val displayedCategories = listOf(
            Category(categoryId = "-1", categoryName = "★ Favoritos"),
            Category(categoryId = "0", categoryName = "Todos os Canais")
        ) + liveCategories
        val displayedStreams = liveStreams.toList()
        val selectedCategory = selectInitialCategory(
            categories = displayedCategories,
            channels = displayedStreams,
            savedCategoryId = savedCategoryId
        )
        // The displayed list keeps every channel of the category, adult or not; only the channel
        // selection below uses the child-safe list.
        val filteredChannels = channelsForCategory(
            categoryId = selectedCategory.categoryId,
            channels = displayedStreams
        )
        // Collects the ids of categories with adult names. A stream is left out of
        // childSafeChannels when its own name is adult or its categoryId is in this set.
        val adultCategoryIds = liveCategories
            .distinctBy { category -> category.categoryId }
            .filter { category -> CategoryNameUtils.isAdultCategoryName(category.categoryName.orEmpty()) }
            .map { category -> category.categoryId }
            .toHashSet()
        val childSafeChannels = displayedStreams.filter { stream ->
            !CategoryNameUtils.isAdultCategoryName(stream.name.orEmpty()) &&
                stream.categoryId !in adultCategoryIds
        }
        val selectedChannel = selectInitialChannel(
            filteredChannels = channelsForCategory(
                categoryId = selectedCategory.categoryId,
                channels = childSafeChannels
            ),
            allChannels = childSafeChannels,
            selectedCategoryId = selectedCategory.categoryId,
            savedStreamId = savedStreamId
        )

        return LiveStartupSnapshot(
            categories = displayedCategories,
            allChannels = displayedStreams,
            selectedCategoryId = selectedCategory.categoryId,
            selectedCategoryName = selectedCategory.categoryName ?: "Todos os Canais",
            filteredChannels = filteredChannels,
            selectedStreamId = selectedChannel?.streamId ?: -1,
            selectedChannel = selectedChannel
        )
    }

    fun selectInitialCategory(
        categories: List<Category>,
        channels: List<LiveStream>,
        savedCategoryId: String? = null
    ): Category {
        // Null, empty, unknown and adult-named ids are rejected, so a saved "5" is used only if a
        // category "5" with a non-adult name is in the list.
        val savedId = savedCategoryId.takeIf { id -> id != null && keepIdValid(categories, id) }
        if (savedId != null) {
            categories.find { category -> category.categoryId == savedId }?.let { return it }
        }

        // If the list has no "0" entry, a new All Channels category is returned, so the result is
        // never null.
        val fallbackCategory = categories.find { category ->
            category.categoryId == "0"
        } ?: Category(categoryId = "0", categoryName = "Todos os Canais")

        return fallbackCategory
    }

    fun channelsForCategory(
        categoryId: String,
        channels: List<LiveStream>
    ): List<LiveStream> = when (categoryId) {
        "0" -> channels.toList()
        "-1" -> emptyList()
        else -> channels.filter { channel -> channel.categoryId == categoryId }
    }

    fun selectInitialChannel(
        filteredChannels: List<LiveStream>,
        allChannels: List<LiveStream>,
        selectedCategoryId: String,
        savedStreamId: Int = -1
    ): LiveStream? {
        // First step: restore the saved stream, but only from the filtered list and only when it
        // is not judged adult against the selected category.
        val restored = if (savedStreamId != -1) {
            filteredChannels.firstOrNull { channel -> channel.streamId == savedStreamId }
                ?.takeIf { channel -> !isAdultLiveChannel(channel, selectedCategoryId) }
        } else {
            null
        }
        if (restored != null) return restored

        val childSafeCurrentChannel = filteredChannels.firstOrNull { channel ->
            !isAdultLiveChannel(channel, selectedCategoryId)
        }
        if (childSafeCurrentChannel != null) return childSafeCurrentChannel

        // Last resort: searches every channel and judges each by its own category instead of the
        // selected one. Returns null when all are adult or the list is empty.
        return allChannels.firstOrNull { channel ->
            !isAdultLiveChannel(channel, channel.categoryId.orEmpty())
        }
    }

    fun keepIdValid(categories: List<Category>, categoryId: String): Boolean =
        categoryId.isNotEmpty() && categories.any { category ->
            category.categoryId == categoryId &&
                !CategoryNameUtils.isAdultCategoryName(category.categoryName.orEmpty())
        }

    /** Canal é adulto quando a categoria selecionada ou o próprio nome do canal são adultos. */
    private fun isAdultLiveChannel(channel: LiveStream?, selectedCategoryId: String): Boolean {
        if (channel == null) return false
        // Category names are looked up in DataHolder.liveCategories, not in the categories passed
        // to build.
        val categoryName = DataHolder.liveCategories.find { category ->
            category.categoryId == selectedCategoryId
        }?.categoryName.orEmpty()

        return CategoryNameUtils.isAdultCategoryName(categoryName) ||
            CategoryNameUtils.isAdultCategoryName(channel.name.orEmpty())
    }
}
