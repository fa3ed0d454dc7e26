/*
 * Groups the categories, all and filtered channels, and the chosen category and stream into one
 * value; selectedChannel may be null.
 */
package com.dordeno.unitvpro

data class LiveStartupSnapshot(
    val categories: List<Category>,
    val allChannels: List<LiveStream>,
    val selectedCategoryId: String,
    val selectedCategoryName: String,
    val filteredChannels: List<LiveStream>,
    val selectedStreamId: Int,
    val selectedChannel: LiveStream?
)
