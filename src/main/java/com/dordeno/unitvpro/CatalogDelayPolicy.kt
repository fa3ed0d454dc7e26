/*
 * No pause follows a successful request, and backoff is allowed only for transient, 429 or 5xx
 * failures.
 */
package com.dordeno.unitvpro

object CatalogDelayPolicy {
    fun delayAfterSuccessfulEndpointMs(): Long = 0L

    fun canBackoffAfterFailure(httpCode: Int? = null, transientFailure: Boolean = false): Boolean {
        return transientFailure || httpCode == 429 || httpCode in 500..599
    }
}
