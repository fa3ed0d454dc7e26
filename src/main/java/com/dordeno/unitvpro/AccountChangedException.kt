/*
 * A cancellation-type signal that an account change made in-flight work stale.
 */
package com.dordeno.unitvpro

import java.util.concurrent.CancellationException

class AccountChangedException : CancellationException("account_changed")
