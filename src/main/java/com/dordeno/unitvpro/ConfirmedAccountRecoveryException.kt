/*
 * Carries the same short reason code that ConfirmedAccountGuard writes to its log.
 */
package com.dordeno.unitvpro

class ConfirmedAccountRecoveryException(val reason: String) :
    Exception("confirmed_account_recovery_required")
