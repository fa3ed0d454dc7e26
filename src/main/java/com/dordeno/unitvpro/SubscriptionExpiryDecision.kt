/*
 * Pairs an expiry action with its value; the shown policy sets the value for SAVE and PRESERVE and
 * leaves it null for CLEAR.
 */
package com.dordeno.unitvpro

internal data class SubscriptionExpiryDecision(
    val action: SubscriptionExpiryAction,
    val value: String?
)
