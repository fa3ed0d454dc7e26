/*
 * Builds the "AO VIVO" badge state for one EPG row by asking EpgProgramSelection which listing is
 * current.
 */
package com.dordeno.unitvpro

data class EpgLiveMarker(
    val visible: Boolean,
    val text: String,
    val color: Int
) {
    companion object {
        private const val LIVE_COLOR = 0xFFFF1744.toInt()

        fun forRow(
            listings: List<EpgListing>,
            position: Int,
            nowSeconds: Long
        ): EpgLiveMarker {
            val currentIndex = EpgProgramSelection.findCurrentIndex(listings, nowSeconds)
            // A negative index means no listing is current, so no row gets the badge.
            val isLive = currentIndex >= 0 && currentIndex == position
            // The live color is set even when the badge is hidden.
            return EpgLiveMarker(
                visible = isLive,
                text = if (isLive) "AO VIVO" else "",
                color = LIVE_COLOR
            )
        }
    }
}
