/*
 * Decides whether a stored EPG text snapshot can be read, must be rebuilt, or may be published. It
 * compares stored format versions with the expected one and checks batch completion counts.
 */
package com.dordeno.unitvpro

internal object EpgSnapshotPolicy {

    fun readable(
        source: String,
        version: Int,
        xmlVersion: Int
    ): Boolean = when (source) {
        "PER_EPG_ID" -> {
            val readVersion = epgTextCacheFormatVersion(
                source,
                xmlVersion
            )
            // Per-id snapshots from version 3 up to the current read version stay readable. If the
            // read version is below 3, the range is empty and nothing is readable.
            version in 3..readVersion
        }
        else -> version == xmlVersion
    }

    fun needsRefresh(
        source: String,
        version: Int,
        xmlVersion: Int
    ): Boolean {
        // A per-id snapshot can be readable here yet still need a refresh. Other sources never
        // report a refresh.
        return source == "PER_EPG_ID" &&
            version != epgTextCacheFormatVersion(
                source,
                xmlVersion
            )
    }

    /**
     * Zero requested items never publishes, even with nothing failed.
     */
    fun canPublish(
        requested: Int,
        completed: Int,
        failed: Boolean
    ): Boolean = requested > 0 &&
        completed == requested &&
        !failed
}
