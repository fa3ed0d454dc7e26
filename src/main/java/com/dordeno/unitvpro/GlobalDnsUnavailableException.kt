/*
 * An IOException with a fixed message and an optional accountReason, which defaults to null.
 */
package com.dordeno.unitvpro

import java.io.IOException

class GlobalDnsUnavailableException(val accountReason: String? = null) : IOException("global_dns_exhausted")
