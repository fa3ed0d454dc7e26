/*
 * Failure categories that accountFailureMessage turns into user-facing messages.
 */
package com.dordeno.unitvpro

enum class AccountFailure { AUTHENTICATION, EXPIRED, INVALID_RESPONSE, NETWORK, INCOMPLETE_LIBRARY }
