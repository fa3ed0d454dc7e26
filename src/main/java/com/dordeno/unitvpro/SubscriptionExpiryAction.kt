/*
 * Lists the three outcomes for a stored subscription expiry.
 */
package com.dordeno.unitvpro

internal enum class SubscriptionExpiryAction {
    SAVE,
    PRESERVE,
    CLEAR
}
