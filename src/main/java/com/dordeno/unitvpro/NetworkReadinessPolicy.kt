/*
 * Holds the DNS selection rules as pure functions with no shared state. selectDns ranks the
 * panel-supplied, current and saved DNS values. canCheckMac requires a ready result with a
 * non-blank DNS, and retrofitBaseChanged compares two base URLs without their trailing slashes.
 */
package com.dordeno.unitvpro

object NetworkReadinessPolicy {
    fun selectDns(
        panelDns: List<String>,
        savedDns: String?,
        currentDns: String?,
    ): Pair<String?, NetworkReadinessSource> {
        // The inputs are normalized again here, so the ranking holds even when callers pass raw
        // values.
        val panel = panelDns.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        val saved = savedDns?.trim()?.takeIf { it.isNotEmpty() }
        val active = currentDns?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            panel.isNotEmpty() -> {
                // Panel entries win, but an active or saved DNS that is already in the panel list
                // is kept. For panel [x, y] with active y, the result is y. With active z and
                // saved x, it is x. With neither, it is x.
                val fresh = when {
                    active != null && panel.contains(active) -> active
                    saved != null && panel.contains(saved) -> saved
                    else -> panel.first()
                }
                fresh to NetworkReadinessSource.PANEL
            }
            saved != null -> saved to NetworkReadinessSource.SAVED
            // With no panel list and no saved value, the active DNS is still labeled SAVED.
            active != null -> active to NetworkReadinessSource.SAVED
            else -> null to NetworkReadinessSource.FAILED
        }
    }

    fun canCheckMac(result: NetworkReadinessResult): Boolean =
        result.ready && !result.selectedDns.isNullOrBlank()

    /**
     * Trailing slashes are ignored, so "h/" compared with "h" returns false.
     */
    fun retrofitBaseChanged(previousDns: String, nextDns: String): Boolean =
        previousDns.trimEnd('/') != nextDns.trimEnd('/')
}
