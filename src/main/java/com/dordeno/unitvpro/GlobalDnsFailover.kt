/*
 * Picks a working panel route for the saved account by probing candidate routes in order, caching
 * the answer per login generation and pinning it so it can later be written into preferences.
 * select serializes races on raceLock and either reuses a matching cached answer or runs
 * selectCurrent. selectCurrent stages a ticket, claims a new sequence value, puts the saved route
 * first when allowed, and calls discover with a predicate that fails once the race is superseded
 * or the account changes. The winning route is then kept as the selected Binding, which confirm
 * copies into the GLOBAL_DNS_ keys that bound compares later.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

object GlobalDnsFailover {
    /**
     * The expiry is the panel's expDate string, or null when that value is blank.
     */
    data class Selection(val dns: String, val expiry: String?)
    /**
     * Pinned result of the last finished race: the ticket staged for the winning route plus the
     * panel identity, MAC, epoch and generation read from the V2_ACCOUNT_ preferences.
     */
    private data class Binding(
        val ticket: AccountSession.Ticket,
        val panel: String,
        val local: String,
        val mac: String,
        val epoch: String,
        val generation: Long,
    )
    /**
     * Cache key for select: a cached answer is reused only when the login generation, the route
     * list in its exact order and the credential fingerprint all match, and the stored ticket is
     * still current.
     */
    private data class CompletedRace(
        val login: Long,
        val routes: List<String>,
        val input: String,
        val answer: Selection,
        val ticket: AccountSession.Ticket,
    )

    /**
     * Lets only one race run at a time, so a caller that had to wait can reuse the answer the
     * earlier race just cached.
     */
    private val raceLock = Mutex()
    @Volatile private var completedRace: CompletedRace? = null
    @Volatile private var selected: Binding? = null
    /**
     * Each race claims a new value when it starts and clearSelection increments it too. A running
     * race compares the value it claimed with this one to tell whether it has been superseded.
     */
    @Volatile private var sequence = 0L

    /**
     * Synchronized on the object, the same monitor selectCurrent holds when it claims its sequence
     * value.
     */
    @Synchronized
    fun clearSelection() {
        selected = null
        completedRace = null
        // Any race in progress now fails its current() check and throws AccountChangedException
        // instead of returning a result.
        sequence++
    }

    private fun prefs(c: Context) = c.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
    /**
     * The fingerprint depends only on AccountSession.base(dns), user and pass, because every other
     * candidate field is fixed.
     */
    private fun identity(dns: String, user: String, pass: String): String {
        return DeviceCandidatePolicy.identity(DeviceCandidate(
            "", "", 0, "", AccountSession.base(dns), user, pass, 0, "", "", ""
        ))
    }

    /**
     * Allowed only when no candidate is pending or revoked, both credentials are non-blank and
     * equal the stored USER and PASS, and the stored DNS has the same base as dns. If either base
     * call throws, the answer is false.
     */
    fun canDiscover(context: Context, dns: String, user: String, pass: String): Boolean {
        val p = prefs(context)
        val pending = DeviceCandidateSession.pending(context)
        return !pending &&
            !DeviceCandidateSession.revoked(context) &&
            user.isNotBlank() &&
            pass.isNotBlank() &&
            p.getString("USER", null) == user &&
            p.getString("PASS", null) == pass &&
            runCatching { AccountSession.base(p.getString("DNS", "").orEmpty()) == AccountSession.base(dns) }.getOrDefault(false)
    }

    /**
     * True only when every binding key written by confirm matches the authority, and a null
     * localIdentity never matches.
     */
    fun bound(context: Context, authority: CandidateAuthorityV2, localIdentity: String?): Boolean {
        val p = prefs(context)
        return localIdentity != null &&
            p.getString("GLOBAL_DNS_LOCAL", null) == localIdentity &&
            p.getString("GLOBAL_DNS_PANEL", null) == authority.confirmedIdentity &&
            p.getString("GLOBAL_DNS_MAC", null) == authority.mac &&
            p.getString("GLOBAL_DNS_EPOCH", null) == authority.epoch &&
            p.getLong("GLOBAL_DNS_GENERATION", -1L) == authority.confirmedGeneration
    }

    /** Probes each distinct route in order and returns the first one that authenticates the account. */
    suspend fun discover(
        dnsList: List<String>,
        user: String,
        pass: String,
        current: () -> Boolean,
        timeoutMs: Long = 4_000,
        probe: suspend (String, String, String) -> LoginResponse,
    ): Selection {
        // Entries whose base throws are dropped and repeated bases are removed, keeping first-seen
        // order.
        val routes = dnsList.mapNotNull { runCatching { AccountSession.base(it) }.getOrNull() }.distinct()
        MacSessionGuard.log("DNS_RACE_START count=${routes.size}")
        // Last rejection reported by a panel that accepted the credentials ("expired" or "inactive").
        var failure: String? = null
        for ((index, rawDns) in routes.withIndex()) {
            val candidateIndex = index + 1
            val startedNanos = System.nanoTime()
            AuthReopenAudit.log(
                "stage=probe_start index=$candidateIndex timeoutMs=$timeoutMs " +
                    AuthReopenAudit.credentials(rawDns, user, pass) +
                    " accountGen=${AccountSession.currentGeneration()}"
            )
            // Checked before every probe, so cancellation or an account change stops the loop
            // without another network call.
            currentCoroutineContext().ensureActive()
            if (!current()) throw AccountChangedException()
            try {
                // The timeout applies to each probe separately. When it expires, the route is
                // treated as not authenticated and the loop moves on.
                val profile = withTimeout(timeoutMs) { probe(rawDns, user, pass) }
                val info = profile.userInfo
                AuthReopenAudit.log(
                    "stage=probe_response index=$candidateIndex " +
                        "elapsedMs=${(System.nanoTime() - startedNanos) / 1_000_000} " +
                        "infoPresent=${info != null} authOne=${info?.auth == "1"} " +
                        "active=${info?.status.equals("Active", true)} " +
                        "usernameAbsent=${info?.username.isNullOrBlank()} " +
                        "usernameMatches=${info?.username == user} " +
                        "expired=${isPanelExpiryInPast(info?.expDate) || info?.status.equals("Expired", true)}"
                )
                // Checked again after the response, because the account may have changed while the
                // probe was running.
                if (!current()) throw AccountChangedException()
                // "expired" takes precedence over "inactive". If route one is inactive and route
                // two is expired, the result is "expired". If route one is expired and route two
                // is inactive, it stays "expired".
                if (info?.auth == "1" && (info.username.isNullOrBlank() || info.username == user)) {
                    if (isPanelExpiryInPast(info.expDate) || info.status.equals("Expired", true)) {
                        failure = "expired"
                    } else if (!info.status.equals("Active", true) && failure != "expired") {
                        failure = "inactive"
                    }
                }
                // A route wins only with auth "1", an Active status (any case), a blank or
                // matching username and an expiry that is not in the past.
                val authenticated = info?.auth == "1" &&
                    info.status.equals("Active", true) &&
                    (info.username.isNullOrBlank() || info.username == user) &&
                    !isPanelExpiryInPast(info.expDate)
                if (authenticated) {
                    MacSessionGuard.log("GLOBAL_DNS_RESULT index=$candidateIndex result=authenticated")
                    MacSessionGuard.log("DNS_RACE_SUCCESS index=$candidateIndex")
                    return Selection(rawDns, info?.expDate?.takeIf { it.isNotBlank() })
                }
            } catch (_: TimeoutCancellationException) {
                AuthReopenAudit.log(
                    "stage=probe_timeout index=$candidateIndex " +
                        "elapsedMs=${(System.nanoTime() - startedNanos) / 1_000_000} current=${current()}"
                )
                currentCoroutineContext().ensureActive()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                AuthReopenAudit.log(
                    "stage=probe_exception index=$candidateIndex type=${error.javaClass.simpleName} " +
                        "elapsedMs=${(System.nanoTime() - startedNanos) / 1_000_000}"
                )
            }
            MacSessionGuard.log("GLOBAL_DNS_RESULT index=$candidateIndex result=not_authenticated")
            MacSessionGuard.log("DNS_ATTEMPT_RESULT index=$candidateIndex result=not_authenticated")
        }
        // When every route fails, an account change is reported before unavailability. failure
        // stays null if no panel accepted the credentials.
        if (!current()) throw AccountChangedException()
        throw GlobalDnsUnavailableException(failure)
    }

    suspend fun select(
        context: Context,
        dnsList: List<String>,
        dns: String,
        user: String,
        pass: String,
        probe: suspend (String, String, String) -> LoginResponse,
    ): Selection {
        // The generation is taken before waiting on the lock, so a login that happens during the
        // wait is detected.
        val generation = LoginGeneration.snapshot()
        val routes = dnsList.mapNotNull { runCatching { AccountSession.base(it) }.getOrNull() }.distinct()
        val fingerprint = identity(dns, user, pass)
        return raceLock.withLock {
            if (!LoginGeneration.current(generation)) throw AccountChangedException()
            if (DeviceCandidateSession.pending(context) || DeviceCandidateSession.revoked(context)) {
                throw AccountChangedException()
            }
            // The cached answer is returned without probing only when every part of the cache key
            // still matches.
            completedRace?.takeIf {
                it.login == generation &&
                    it.routes == routes &&
                    it.input == fingerprint &&
                    AccountSession.current(it.ticket)
            }?.let { return@withLock it.answer }
            // The cached ticket is staged for the winning route (answer.dns), not for the dns
            // argument.
            selectCurrent(context, routes, dns, user, pass, probe).also { answer ->
                completedRace = CompletedRace(
                    generation,
                    routes,
                    fingerprint,
                    answer,
                    AccountSession.ticket(answer.dns, user, pass),
                )
            }
        }
    }

    private suspend fun selectCurrent(
        context: Context,
        dnsList: List<String>,
        dns: String,
        user: String,
        pass: String,
        probe: suspend (String, String, String) -> LoginResponse,
    ): Selection {
        if (DeviceCandidateSession.pending(context) || DeviceCandidateSession.revoked(context)) {
            throw AccountChangedException()
        }
        val confirmedPrefs = prefs(context)
        // The MAC comes from V2_ACCOUNT_MAC, then CANDIDATE_MAC, then an empty string.
        ConfirmedAccountGuard.validate(
            context,
            confirmedPrefs.getString("V2_ACCOUNT_MAC", confirmedPrefs.getString("CANDIDATE_MAC", "")).orEmpty(),
            dns,
            user,
            pass,
            true
        )
        // The ticket is staged for the requested dns before the race, and the race's current()
        // check requires it to stay current.
        val ticket = AccountSession.stage(context, dns, user, pass)
        val raceGeneration = synchronized(this) { ++sequence }
        val prefs = prefs(context)
        val panel = prefs.getString("V2_ACCOUNT_IDENTITY", "").orEmpty()
        val mac = prefs.getString("V2_ACCOUNT_MAC", "").orEmpty()
        val epoch = prefs.getString("V2_ACCOUNT_EPOCH", "").orEmpty()
        val confirmedGeneration = prefs.getLong("V2_ACCOUNT_GENERATION", -1L)
        val selectedBase = AccountSession.base(dns)
        // The saved route is tried first only when canDiscover passes and its base is in the list.
        // For example, routes [a, b, c] with saved base b give [b, a, c].
        val savedFirst = selectedBase.takeIf { canDiscover(context, dns, user, pass) && it in dnsList }
        val orderedRoutes = savedFirst?.let { listOf(it) + dnsList.filter { route -> route != it } }
            ?: dnsList
        val routeOrder = orderedRoutes.joinToString("\n")
        AuthReopenAudit.log(
            "stage=route_order saved=${savedFirst != null} routesH=${AuthReopenAudit.hash(routeOrder)} " +
                "firstDnsH=${AuthReopenAudit.hash(orderedRoutes.firstOrNull())} " +
                "panelIdentityH=${AuthReopenAudit.hash(panel)}"
        )
        MacSessionGuard.log(
            "DNS_ORDER savedFirst=${savedFirst != null} " +
                "panelIndex=${savedFirst?.let { dnsList.indexOf(it) + 1 } ?: -1} " +
                "count=${orderedRoutes.size}"
        )
        // The race stops once a newer race started or the account changed.
        val answer = discover(
            orderedRoutes,
            user,
            pass,
            probe = probe,
            current = {
                raceGeneration == sequence &&
                    AccountSession.current(ticket) &&
                    !DeviceCandidateSession.pending(context) &&
                    !DeviceCandidateSession.revoked(context)
            },
        )
        // The supersede check is repeated while holding the AccountSession monitor, so a newer
        // race or an account change throws here instead of overwriting the selection.
        synchronized(AccountSession) {
            if (raceGeneration != sequence || !AccountSession.current(ticket)) {
                throw AccountChangedException()
            }
            val selectedTicket = AccountSession.stage(context, answer.dns, user, pass)
            // A Binding is kept only when the panel, epoch and MAC are non-blank and the
            // generation is not negative. Otherwise the selection is cleared, and confirm falls
            // through to its cleanup branch.
            selected = if (panel.isNotBlank() && epoch.isNotBlank() && mac.isNotBlank() && confirmedGeneration >= 0L) {
                Binding(selectedTicket, panel, identity(answer.dns, user, pass), mac, epoch, confirmedGeneration)
            } else {
                null
            }
        }
        return answer
    }

    /**
     * Changes are only staged on the editor, and the caller must apply or commit them.
     */
    fun confirm(context: Context, ticket: AccountSession.Ticket, editor: SharedPreferences.Editor, dns: String, user: String, pass: String) {
        val pinned = selected
        // The pinned result is used only for the same ticket and the same credential fingerprint
        // as the values being saved.
        if (pinned != null && pinned.ticket == ticket && pinned.local == identity(dns, user, pass)) {
            editor.putString("GLOBAL_DNS_PANEL", pinned.panel)
                .putString("GLOBAL_DNS_LOCAL", pinned.local)
                .putString("GLOBAL_DNS_MAC", pinned.mac)
                .putString("GLOBAL_DNS_EPOCH", pinned.epoch)
                .putLong("GLOBAL_DNS_GENERATION", pinned.generation)
                .putString("V2_LOCAL_IDENTITY", pinned.local)
            return
        }
        // Without a matching pin, every GLOBAL_DNS_ key is removed when the stored local identity
        // differs, which makes bound return false. A matching identity keeps the existing binding.
        if (prefs(context).getString("GLOBAL_DNS_LOCAL", null) != identity(dns, user, pass)) {
            prefs(context).all.keys.filter { it.startsWith("GLOBAL_DNS_") }.forEach(editor::remove)
        }
    }
}
