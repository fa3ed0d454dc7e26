/*
 * Turns the result of a MAC authorization check into a LoginActivity.StartupAuthorization and
 * resumes the waiting coroutine with it. The handler is a function value, so the transport layer
 * calls it directly with a MacCheckTransportResult. A result for a request generation that is no
 * longer current is answered as STALE without being evaluated. Otherwise the activity evaluates
 * the transport, and the decision sets whether the MAC is registered, the receipt is cleared or
 * the session is invalidated. Panel credentials from the response then replace the saved ones
 * field by field.
 */
package com.dordeno.unitvpro

import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * dns, user and pass are the caller's saved credentials: they are returned unchanged for a stale
 * result, and each one is the fallback when the panel gives a blank value.
 */
class MacCheckResultHandler(
    private val continuation:
        CancellableContinuation<LoginActivity.StartupAuthorization>,
    private val requestId: String,
    private val requestGeneration: Long,
    private val dns: String,
    private val user: String,
    private val pass: String,
    private val activity: LoginActivity,
    private val authorizationMac: String
) : (MacCheckTransportResult) -> Unit {
    override fun invoke(transport: MacCheckTransportResult) {
        // If the continuation was cancelled or already resumed, nothing is logged or resumed.
        if (!continuation.isActive) return
        // A missing HTTP code or body length is logged as -1, so the log line always has the same
        // fields.
        MacSessionGuard.log(
            "AUTH_SERVER_RESOLVED requestId=$requestId " +
                "httpCode=${transport.httpCode ?: -1} " +
                "bodyLength=${transport.bodyLength ?: -1L} " +
                "schemaValid=${transport.schemaValid} " +
                "signatureValid=${transport.signatureValid}"
        )
        // A newer request generation replaces this one, so the result is reported as STALE with
        // allowed false and the caller's own credentials.
        if (!MacSessionGuard.isCurrent(requestGeneration)) {
            MacSessionGuard.log("AUTH_STALE_RESULT_IGNORED requestId=$requestId")
            continuation.resume(
                LoginActivity.StartupAuthorization(
                    allowed = false,
                    expired = false,
                    supportContact = null,
                    dns = dns,
                    user = user,
                    pass = pass,
                    decision = MacAuthorizationDecision.STALE
                )
            )
            return
        }

        val evaluation = activity.evaluateStartupMac(transport)
        val response = evaluation.response
        // Each panel value is trimmed and null becomes empty, so absent and whitespace-only values
        // both count as blank.
        val panelDns = response?.dns?.trim().orEmpty()
        val panelUser = response?.username?.trim().orEmpty()
        val panelPass = response?.password?.trim().orEmpty()
        val decision = evaluation.decision
        val expired = decision == MacAuthorizationDecision.EXPIRED
        val allowed = decision == MacAuthorizationDecision.AUTHORIZED
        // credentialsReady is true only if all three panel values are present. If the panel sends
        // dns and user but a blank password, this is false, while outDns and outUser still take
        // the panel values and outPass falls back to pass.
        val panelCredentials =
            panelDns.isNotBlank() && panelUser.isNotBlank() && panelPass.isNotBlank()
        val outDns = panelDns.ifBlank { dns }
        val outUser = panelUser.ifBlank { user }
        val outPass = panelPass.ifBlank { pass }
        AuthReopenAudit.log(
            "stage=panel_resolved dnsFromPanel=${panelDns.isNotBlank()} " +
                "userFromPanel=${panelUser.isNotBlank()} passFromPanel=${panelPass.isNotBlank()}"
        )
        AuthReopenAudit.snapshot(activity, "panel_resolved", outDns, outUser, outPass)
        StartupPerf.mark("mac_check_end active=$allowed expired=$expired")
        StartupPerf.mark1C8("authorization_result result=$decision")
        MacSessionGuard.log("AUTH_CHECK_RESULT requestId=$requestId result=$decision")
        // Only AUTHORIZED records the MAC registration; every other decision clears the
        // authorization receipt.
        if (allowed) {
            MacSessionGuard.recordRegistered(activity, authorizationMac)
            MacSessionGuard.log("AUTH_ACCESS_GRANTED requestId=$requestId")
        } else {
            MacAuthorizationReceipt.clear()
            if (MacSessionGuard.isDefinitiveDenial(decision)) {
                activity.invalidateRejectedMacSession(
                    "mac_authorization_${decision.name.lowercase(Locale.US)}"
                )
                MacSessionGuard.log("AUTH_ACCESS_DENIED requestId=$requestId result=$decision")
            } else {
                MacSessionGuard.log(
                    "AUTH_VERIFICATION_UNAVAILABLE requestId=$requestId result=$decision"
                )
                MacSessionGuard.log("AUTH_SESSION_PRESERVED result=$decision")
            }
        }
        // retryAvailable is true only for VERIFICATION_UNAVAILABLE. The support contact and expiry
        // date come from the response when one exists.
        continuation.resume(
            LoginActivity.StartupAuthorization(
                allowed = allowed,
                expired = expired,
                supportContact = supportContactOrDefault(response),
                dns = outDns,
                user = outUser,
                pass = outPass,
                retryAvailable = decision == MacAuthorizationDecision.VERIFICATION_UNAVAILABLE,
                decision = decision,
                credentialsReady = panelCredentials,
                expiryDate = response?.expiryDate
            )
        )
    }
}
