/*
 * Carries an account failure, an optional provider expiry and a generic-rejection flag.
 */
package com.dordeno.unitvpro

class AccountLoadException(
    val failure: AccountFailure, val providerExpiry: String? = null, val genericRejection: Boolean = false,
    val blockedDns: Boolean = false
) : Exception(failure.name)
