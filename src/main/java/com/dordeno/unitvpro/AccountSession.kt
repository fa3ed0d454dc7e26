/*
 * Keeps one process-wide account session made of an identity, a password hash and a generation
 * counter. The identity is a SHA-256 key over the normalized server and the user. The generation
 * advances whenever the account changes or tracked work is cancelled. Callers stage credentials to
 * get a Ticket, then check it through current or publish before committing results. They register
 * their HTTP calls and coroutine jobs so that a change of account cancels them. A manual login
 * attempt can get past a revoked device-candidate state only while its routes and credential
 * hashes match and its ticket stays current. Saved and pending credentials live in the
 * XTREAM_PREFS shared preferences.
 */
package com.dordeno.unitvpro

import android.content.Context
import com.google.gson.JsonParseException
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * More specific types must come first. AccountChangedException and TimeoutCancellationException
 * are both CancellationExceptions and would otherwise get the generic cancellation message.
 */
fun accountFailureMessage(error: Throwable): String = when (error) {
    is SessionRevokedException -> "A sessão anterior foi revogada. Informe os dados e inicie uma nova tentativa de login."
    is AccountChangedException -> "A conta mudou durante o carregamento. Tente novamente."
    is TimeoutCancellationException -> "Tempo limite ao carregar a conta. Tente novamente."
    is CancellationException -> "Carregamento cancelado. Tente novamente."
    is AccountLoadException -> when (error.failure) {
        AccountFailure.EXPIRED -> "Acesso expirado, entre em contato e recarregue sua lista!"
        AccountFailure.AUTHENTICATION -> "A nova conta não foi autenticada. Confira os dados no painel."
        AccountFailure.INVALID_RESPONSE -> "O servidor retornou uma resposta vazia ou inválida."
        AccountFailure.NETWORK -> "Falha de rede ou tempo limite. Tente novamente."
        AccountFailure.INCOMPLETE_LIBRARY -> "Biblioteca incompleta. Tente atualizar novamente."
    }
    is JsonParseException -> "O servidor retornou uma resposta vazia ou inválida."
    is GlobalDnsUnavailableException -> if (error.accountReason == "expired") {
        "Acesso expirado, entre em contato e recarregue sua lista!"
    } else {
        "Falha na conexão com todos os servidores. Tente novamente."
    }
    is IOException -> "Falha de rede ou tempo limite. Tente novamente."
    else -> "Não foi possível preparar as bibliotecas. Tente novamente."
}

object AccountSession {
    /**
     * A snapshot of identity and generation taken at staging. It stays valid only while both still
     * equal the session's live values.
     */
    data class Ticket(val identity: String, val generation: Long)
    /**
     * Holds only hashes of the user and password plus the normalized route set, so stage can
     * recognize the same manual login. The ticket is set once stage succeeds for these
     * credentials.
     */
    private data class ManualAttempt(
        val owner: Context,
        val routes: Set<String>,
        val userHash: String,
        val passHash: String,
        @Volatile var ticket: Ticket? = null,
    )

    /**
     * Calls and jobs registered under the current generation. Both are guarded by this object's
     * monitor and emptied whenever the generation advances.
     */
    private val calls = LinkedHashSet<Call>()

    private val jobs = LinkedHashSet<Job>()

    /**
     * Incremented by stage when the account changes and by cancelTracked. Tickets and tracked
     * calls are compared against it.
     */
    private var generation = 0L
    private var identity: String? = null
    private var credentialVersion: String? = null
    @Volatile private var manualAttempt: ManualAttempt? = null

    /**
     * Returns lower-case hex of SHA-256 over the UTF-8 bytes, always 64 characters long.
     */
    private fun hash(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    // Accepts only a bare server base URL: no query, fragment, embedded credentials or API endpoint paths.
    fun base(value: String): String {
        // An unparsable value and any rejected component both surface as INVALID_RESPONSE.
        val url = value.trim().toHttpUrlOrNull()
            ?: throw AccountLoadException(AccountFailure.INVALID_RESPONSE)
        val credentialCarrier = url.pathSegments.any { segment ->
            segment.equals("get.php", ignoreCase = true) ||
                segment.equals("player_api.php", ignoreCase = true)
        }
        if (url.query != null || url.fragment != null || url.username.isNotEmpty() || url.password.isNotEmpty() || credentialCarrier) {
            throw AccountLoadException(AccountFailure.INVALID_RESPONSE)
        }
        return url.toString().trimEnd('/')
    }

    fun key(dns: String, user: String): String {
        val server = base(dns)
        return hash("${server.length}:$server${user.length}:$user")
    }

    @Synchronized
    internal fun auditState(dns: String, user: String, pass: String): String {
        // A dns that base rejects counts as a non-match instead of throwing.
        val identityMatches = runCatching { identity == key(dns, user) }.getOrDefault(false)
        // Only booleans and counts are emitted, never credentials or hashes.
        return "accountGen=$generation identityPresent=${identity != null} " +
            "identityMatches=$identityMatches " +
            "credentialMatches=${credentialVersion == hash(pass)} calls=${calls.size} jobs=${jobs.size}"
    }

    @Synchronized
    @Throws(AccountLoadException::class, SessionRevokedException::class, IOException::class)
    internal fun beginManualAttempt(
        context: Context,
        routes: List<String>,
        user: String,
        pass: String,
        explicitManual: Boolean = false,
    ) {
        // An explicit manual start is recorded before the pending check. A candidate that is still
        // pending then refuses the attempt with SessionRevokedException.
        if (explicitManual) DeviceCandidateSession.startExplicitManual(context)
        if (DeviceCandidateSession.pending(context)) throw SessionRevokedException()
        if (user.isBlank() || pass.isBlank() || routes.isEmpty()) {
            throw AccountLoadException(AccountFailure.AUTHENTICATION)
        }
        // Every route is normalized before invalidate runs, so one bad route throws without
        // touching the current session.
        val normalizedRoutes = routes.mapTo(linkedSetOf()) { base(it) }
        val revoked = DeviceCandidateSession.revoked(context)
        // invalidate also clears manualAttempt through cancelTracked, so the new attempt must be
        // assigned after this call.
        invalidate()
        manualAttempt = ManualAttempt(
            owner = context,
            routes = normalizedRoutes,
            userHash = hash(user),
            passHash = hash(pass),
        )
        MacSessionGuard.log("MANUAL_ATTEMPT_STARTED generation=$generation snapshotPresent=false comparison=${if (revoked) "empty_revoked_state" else "explicit_new_attempt"}")
    }

    private fun manualMatches(dns: String, user: String, pass: String): Boolean {
        // When an attempt exists, an invalid dns makes base throw here. Because stage calls this
        // first, that happens before stage's own handling of bad input.
        val attempt = manualAttempt ?: return false
        return base(dns) in attempt.routes &&
            hash(user) == attempt.userHash &&
            hash(pass) == attempt.passHash
    }

    @Synchronized
    internal fun endManualAttempt(context: Context) {
        val attempt = manualAttempt
        // Only the context that began the attempt may end it, compared by reference. When no
        // attempt exists, the null owner also returns early.
        if (attempt?.owner !== context) return
        invalidate()
        context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
            .remove("PENDING_DNS")
            .remove("PENDING_USER")
            .remove("PENDING_PASS")
            .commit()
    }

    /**
     * Runs inside publish, so the ticket must be current and must also be the one stage gave this
     * manual attempt. The attempt ends only if the revocation flags are removed with a successful
     * commit.
     */
    internal fun acceptDeviceAuthentication(context: Context, ticket: Ticket) = publish(ticket) {
        if (manualAttempt?.ticket != ticket) throw AccountChangedException()
        if (!context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .remove("CANDIDATE_REVOKED")
                .remove("CANDIDATE_REVOCATION_EVENT")
                .commit()
        ) throw IOException("manual_auth_persistence_failed")
        manualAttempt = null
    }

    internal fun acceptManualRegistration(context: Context, ticket: Ticket) = publish(ticket) {
        if (manualAttempt?.ticket != ticket) throw AccountChangedException()
        // Unlike device acceptance, a pending device candidate also fails registration as an
        // account change.
        if (DeviceCandidateSession.pending(context)) throw AccountChangedException()
        if (!context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .remove("CANDIDATE_REVOKED")
                .remove("CANDIDATE_REVOCATION_EVENT")
                .commit()
        ) throw IOException("manual_registration_persistence_failed")
        manualAttempt = null
    }

    @Synchronized
    fun stage(context: Context, dns: String, user: String, pass: String): Ticket {
        // A matching manual attempt is the only way past a revoked candidate state.
        val manual = manualMatches(dns, user, pass)
        if (DeviceCandidateSession.revoked(context) && !manual) throw SessionRevokedException()
        // With a pending candidate, it must exist, be authorized and match these credentials. A
        // match check that throws counts as a mismatch.
        if (DeviceCandidateSession.pending(context)) {
            val candidate = DeviceCandidateSession.current(context) ?: throw AccountChangedException()
            DeviceCandidateSession.requireAuthorized(context, candidate)
            if (!runCatching { DeviceCandidateSession.matches(candidate, dns, user, pass) }.getOrDefault(false)) {
                throw AccountChangedException()
            }
        }
        // An unusable dns tears down the session and its caches. The raw input is still saved as
        // pending before the error is rethrown.
        val normalizedDns = try {
            base(dns)
        } catch (error: Exception) {
            invalidate()
            TabShowcasePreparer.clear(context)
            MacAuthorizationReceipt.clear()
            context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit().putString("PENDING_DNS", dns).putString("PENDING_USER", user).putString("PENDING_PASS", pass).commit()
            throw error
        }

        val nextIdentity = key(normalizedDns, user)
        val nextCredentialVersion = hash(pass)

        val prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        // A saved server that base rejects yields false. False never equals a key string, so
        // sameSaved is then false.
        val savedIdentity = runCatching {
            key(prefs.getString("DNS", "").orEmpty(), prefs.getString("USER", "").orEmpty())
        }.getOrDefault(false)
        val savedCredentialVersion = prefs.getString("PASS", "").orEmpty()
        // The saved PASS is stored as plain text, so it is compared with pass and not with its
        // hash.
        val sameSaved = savedIdentity == nextIdentity && savedCredentialVersion == pass

        // Staging the same identity and password hash again skips this block. The generation and
        // tracked work are left alone, so earlier tickets stay valid.
        if (identity != nextIdentity || credentialVersion != nextCredentialVersion) {
            val currentAccountGeneration = generation
            val hadIdentity = identity != null
            AuthReopenAudit.log("stage=session_stage_changed accountGen=$currentAccountGeneration identityPresent=$hadIdentity identityChanged=${identity != nextIdentity} credentialChanged=${credentialVersion != nextCredentialVersion} sameSaved=$sameSaved")
            // Reopening the already saved account keeps the loaded catalog; any other change drops it.
            val firstSession = identity == null && sameSaved
            // The bump makes every earlier ticket stale. The calls and jobs of the previous
            // account are then cancelled from copies of the sets.
            generation++
            identity = nextIdentity
            credentialVersion = nextCredentialVersion
            calls.toList().forEach { it.cancel() }
            calls.clear()
            jobs.toList().forEach { it.cancel(AccountChangedException()) }
            jobs.clear()
            if (!firstSession) {
                DataHolder.clearStreamingData()
                TabShowcasePreparer.clear(context)
                MacAuthorizationReceipt.clear()
            }
        }
        // The staged but unconfirmed account is kept as pending. confirm and capture remove these
        // entries once it is saved.
        prefs.edit()
            .putString("PENDING_DNS", normalizedDns)
            .putString("PENDING_USER", user)
            .putString("PENDING_PASS", pass)
            .commit()
        val ticket = Ticket(nextIdentity, generation)
        // A manual login binds its ticket to the attempt. Any other staging discards the attempt.
        if (manual) manualAttempt?.ticket = ticket else manualAttempt = null
        return ticket
    }

    /**
     * Not synchronized, and AccountCallFactory calls it for each new call. While the candidate
     * state is revoked, only a manual attempt whose ticket is still current may use the network.
     */
    fun requireNetworkAuthorization(context: Context) {
        if (DeviceCandidateSession.revoked(context)) {
            val attempt = manualAttempt?.ticket
            if (attempt == null || !current(attempt)) throw SessionRevokedException()
        }
        if (!DeviceCandidateSession.pending(context)) return
        val candidate = DeviceCandidateSession.current(context) ?: throw AccountChangedException()
        DeviceCandidateSession.requireAuthorized(context, candidate)
    }

    @Synchronized
    fun capture(context: Context, dns: String, user: String, pass: String): Ticket {
        requireNetworkAuthorization(context)
        // Once a session exists, this only checks the credentials against it, and ticket throws
        // AccountChangedException on a mismatch.
        if (identity != null) return ticket(dns, user, pass)
        val prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        val pendingDns = prefs.getString("PENDING_DNS", null)
        // Pending credentials left by an earlier stage pin which account may be captured. base
        // throws if either dns is invalid.
        if (pendingDns != null && (base(pendingDns) != base(dns) ||
                prefs.getString("PENDING_USER", "") != user ||
                prefs.getString("PENDING_PASS", "") != pass)
        ) throw AccountChangedException()
        val ticket = stage(context, dns, user, pass)
        val prepared = confirmed(context, dns, user, pass)
        // Pending entries are dropped only when these credentials already equal the saved ones.
        if (prepared) prefs.edit().remove("PENDING_DNS").remove("PENDING_USER").remove("PENDING_PASS").commit()
        return ticket
    }

    @Synchronized
    fun cancelInFlight() {
        AuthReopenAudit.log("stage=cancel_in_flight accountGen=${generation} identityPresent=${identity != null} calls=${calls.size} jobs=${jobs.size}")
        cancelTracked()
    }

    @Synchronized
    fun invalidate() {
        AuthReopenAudit.log("stage=invalidate accountGen=${generation} identityPresent=${identity != null}")
        cancelTracked()
        identity = null
        credentialVersion = null
        DataHolder.clearStreamingData()
    }

    /** A new generation: the manual attempt is dropped and every tracked call and job is cancelled. */
    private fun cancelTracked() {
        manualAttempt = null
        generation++
        calls.toList().forEach { it.cancel() }
        calls.clear()
        jobs.toList().forEach { it.cancel(AccountChangedException()) }
        jobs.clear()
    }

    /**
     * Not synchronized. It compares against the saved DNS, USER and PASS, and any base failure
     * yields false.
     */
    fun confirmed(context: Context, dns: String, user: String, pass: String): Boolean {
        val prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        return runCatching {
            key(prefs.getString("DNS", "").orEmpty(), prefs.getString("USER", "").orEmpty()) == key(dns, user) &&
                prefs.getString("PASS", "") == pass
        }.getOrDefault(false)
    }

    @Synchronized
    fun ticket(dns: String, user: String, pass: String): Ticket {
        // Both the identity and the password hash must match the live session. The returned Ticket
        // then carries the current generation.
        if (identity != key(dns, user) || credentialVersion != hash(pass)) {
            throw AccountChangedException()
        }
        return Ticket(identity!!, generation)
    }

    @Synchronized
    fun current(ticket: Ticket): Boolean =
        ticket.identity == identity && ticket.generation == generation

    @Synchronized
    fun <T> publish(ticket: Ticket, block: () -> T): T {
        // The block runs while the session lock is held, so no stage or invalidate can advance the
        // generation between this check and the block's work.
        if (!current(ticket)) throw AccountChangedException()
        return block()
    }

    suspend fun trackPreparation(ticket: Ticket) {
        // Does nothing outside a Job. Otherwise the job is registered after the ticket check and
        // removes itself from jobs on completion.
        val job = coroutineContext[Job] ?: return
        synchronized(this) {
            if (!current(ticket)) throw AccountChangedException()
            jobs += job
            job.invokeOnCompletion {
                synchronized(this) { jobs -= job }
            }
        }
    }

    @Synchronized
    fun track(call: Call): Long {
        // The returned generation is what AccountCallFactory later compares with
        // currentGeneration.
        calls += call
        return generation
    }

    @Synchronized
    fun untrack(call: Call) {
        calls.remove(call)
    }

    @Synchronized
    fun currentGeneration(): Long = generation

    @Synchronized
    fun ownsCatalog(dns: String, user: String): Boolean =
        runCatching { DataHolder.catalogAccount == key(dns, user) && identity == key(dns, user) }.getOrDefault(false)

    fun confirm(context: Context, ticket: Ticket, dns: String, user: String, pass: String) {
        // The whole check-and-save runs inside publish, so a stale ticket throws
        // AccountChangedException before anything is written.
        publish(ticket) {
            if (DeviceCandidateSession.revoked(context)) throw SessionRevokedException()
            if (DeviceCandidateSession.pending(context)) throw AccountLoadException(AccountFailure.INCOMPLETE_LIBRARY)
            // The catalog must be fully loaded, and loaded for this ticket's identity.
            if (DataHolder.catalogAccount != ticket.identity || !DataHolder.isDataLoaded) throw AccountLoadException(
                AccountFailure.INCOMPLETE_LIBRARY
            )
            // ManualRegistration and GlobalDnsFailover receive this same editor. Nothing is
            // written until the single commit below, which throws if it fails.
            val editor = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", base(dns))
                .putString("USER", user)
                .putString("PASS", pass)
                .remove("PENDING_DNS")
                .remove("PENDING_USER")
                .remove("PENDING_PASS")
                .putString("LOGIN_MODE", "USER")
            ManualRegistration.commit(context, editor, dns, user, pass)
            GlobalDnsFailover.confirm(context, ticket, editor, dns, user, pass)
            if (!editor.commit()) throw IOException("session_persistence_failed")
        }
    }
}
