/*
 * Enumerates outcomes of a MAC authorization check, from authorized to stale.
 */
package com.dordeno.unitvpro

enum class MacAuthorizationDecision {
    AUTHORIZED,
    UNREGISTERED,
    BLOCKED,
    EXPIRED,
    SERVER_UNAVAILABLE_OR_INVALID,
    VERIFICATION_UNAVAILABLE,
    INVALID_RESPONSE,
    STALE
}
