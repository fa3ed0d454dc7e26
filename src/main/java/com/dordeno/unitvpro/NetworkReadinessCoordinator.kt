/*
 * Settles network readiness at startup and installs the chosen DNS into the app's dnsManager.
 * ensureReady wraps resolveNetwork, which checks connectivity, fetches the panel config through a
 * callback bridged into a coroutine, and then asks NetworkReadinessPolicy to pick a DNS. Each path
 * through resolveNetwork emits StartupPerf marks and returns a NetworkReadinessResult. ensureReady
 * rethrows rate-limit and cancellation errors and turns any other failure into a FAILED result.
 */
package com.dordeno.unitvpro

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object NetworkReadinessCoordinator {
    /**
     * Held by the object, so this one instance is shared by every ensureReady call in the process.
     */
    private val singleFlight = SingleFlightTask<NetworkReadinessResult>()

    suspend fun ensureReady(
        savedDns: String? = null,
        hasInternet: () -> Boolean,
    ): NetworkReadinessResult = singleFlight.run {
        runCatching {
            // The hasInternet lambda runs here on Dispatchers.IO, so it must be callable off the
            // main thread.
            withContext(Dispatchers.IO) { resolveNetwork(savedDns, hasInternet) }
        }.getOrElse { error ->
            if (error is PanelConfigRateLimitException || error is CancellationException) throw error
            StartupPerf.mark("network_ready_failed")
            NetworkReadinessResult(
                ready = false,
                selectedDns = null,
                source = NetworkReadinessSource.FAILED,
                message = error.message,
            )
        }
    }

    internal suspend fun resolveNetwork(
        savedDns: String?,
        hasInternet: () -> Boolean,
    ): NetworkReadinessResult {
        StartupPerf.mark("network_readiness_start")
        StartupPerf.mark("network_ready_start")
        if (!hasInternet()) {
            StartupPerf.mark("network_ready_failed reason=offline")
            StartupPerf.mark("network_readiness_end ready=false")
            return NetworkReadinessResult(false, null, NetworkReadinessSource.FAILED, "offline")
        }

        StartupPerf.mark("dns_ready_start")
        val app = UnitVApp.instance
        val dnsManager = app.dnsManager

        // A null or blank savedDns falls through to dnsManager.currentDns, so cachedDns can be the
        // same value that is passed below as currentDns.
        val cachedDns = savedDns?.trim()?.takeIf { it.isNotEmpty() }
            ?: dnsManager.currentDns?.trim()?.takeIf { it.isNotEmpty() }
        StartupPerf.mark("network_saved_dns_checked hasSaved=${cachedDns != null}")

        StartupPerf.mark("panel_config_start")
        val configResponse = fetchPanelConfig()
        StartupPerf.mark("panel_config_end success=${configResponse != null}")

        // A null response or a null dns list gives an empty list, which lets the policy fall back
        // to the saved or current DNS.
        val panelDns = configResponse?.dns
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.distinct()
            .orEmpty()
        StartupPerf.mark("network_panel_dns_received count=${panelDns.size}")

        val (selectedDns, source) = NetworkReadinessPolicy.selectDns(
            panelDns = panelDns,
            savedDns = cachedDns,
            currentDns = dnsManager.currentDns,
        )

        when {
            source == NetworkReadinessSource.PANEL && selectedDns != null -> {
                // Installs the whole deduplicated panel list, not only the selected entry.
                dnsManager.setDnsList(panelDns)
                // Only the first 8 characters of accountHash's output are logged, never the DNS
                // string itself.
                StartupPerf.mark("network_dns_selected source=panel hash=${MacAuthorizationReceipt.accountHash(selectedDns, "", "").take(8)}")
                StartupPerf.mark("dns_ready_end source=panel")
                StartupPerf.mark("network_ready_end source=panel")
                StartupPerf.mark("network_readiness_end ready=true")
                return NetworkReadinessResult(true, selectedDns, NetworkReadinessSource.PANEL)
            }
            source == NetworkReadinessSource.SAVED && selectedDns != null -> {
                // Without a panel list, the manager is narrowed to the single selected DNS.
                dnsManager.setDnsList(listOf(selectedDns))
                StartupPerf.mark("network_dns_selected source=saved hash=${MacAuthorizationReceipt.accountHash(selectedDns, "", "").take(8)}")
                StartupPerf.mark("dns_ready_end source=saved")
                StartupPerf.mark("network_ready_end source=saved")
                StartupPerf.mark("network_readiness_end ready=true")
                return NetworkReadinessResult(true, selectedDns, NetworkReadinessSource.SAVED)
            }
        }

        StartupPerf.mark("network_ready_failed reason=no_dns")
        StartupPerf.mark("dns_ready_end source=failed")
        StartupPerf.mark("network_readiness_end ready=false")
        return NetworkReadinessResult(false, null, NetworkReadinessSource.FAILED, "no_dns")
    }

    /**
     * Bridges the repository's callback API into a suspend call. The isActive checks skip resuming
     * a continuation that was cancelled or already resumed, because resuming it twice would throw.
     */
    private suspend fun fetchPanelConfig(): ConfigResponse? = suspendCancellableCoroutine { cont ->
        UnitVApp.instance.repository.getPanelConfig(
            onResult = { response ->
                if (cont.isActive) cont.resume(response)
            },
            onError = { error ->
                if (cont.isActive) cont.resumeWithException(error)
            },
        )
    }

    /**
     * Calls clear on the shared singleFlight so each test starts from it afresh.
     */
    fun resetForTests() {
        singleFlight.clear()
    }
}
