/*
 * Runs a Retrofit catalogue request up to three times. It checks coroutine cancellation and
 * isCurrent around each call, so a switched account aborts with AccountChangedException. 401 or
 * 403 fails at once as AUTHENTICATION. Other non-transient statuses, or the third failure, fail as
 * INCOMPLETE_LIBRARY. IOExceptions are rethrown on the third attempt. wait and report are
 * parameters, so the delay and logging can be replaced.
 */
package com.dordeno.unitvpro

import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import retrofit2.Response

/** Retries catalogue reads after transport errors and transient HTTP statuses, up to three attempts. */
internal object CatalogRequestRetry {
    suspend fun <T> load(
        stage: String,
        isCurrent: () -> Boolean,
        wait: suspend (Long) -> Unit = { delay(it) },
        report: (String) -> Unit = { StartupPerf.libraryRefresh(it) },
        request: suspend () -> Response<List<T>>
    ): List<T> {
        repeat(3) { attempt ->
            currentCoroutineContext().ensureActive()
            checkAccount(isCurrent)
            // Attempt 0 waits 1000 ms and attempt 1 waits 2000 ms. The third attempt's value is
            // never used, because that iteration always returns or throws.
            var waitMilliseconds = (attempt + 1) * 1_000L
            try {
                val response = request()
                checkAccount(isCurrent)
                val code = response.code()
                report("catalog_response stage=$stage attempt=${attempt + 1} http=$code")
                if (response.isSuccessful) {
                    // A successful response with no body fails at once instead of being retried.
                    return response.body() ?: throw AccountLoadException(AccountFailure.INVALID_RESPONSE)
                }
                // The error body is closed before the retry decision, so each failed response
                // frees its resources.
                response.errorBody()?.close()
                if (code == 401 || code == 403) {
                    throw AccountLoadException(AccountFailure.AUTHENTICATION)
                }
                if (code !in listOf(408, 429, 500, 502, 503, 504, 522) || attempt == 2) {
                    throw AccountLoadException(AccountFailure.INCOMPLETE_LIBRARY)
                }
                // Only the numeric seconds form is read; a date value fails toLongOrNull and keeps
                // the default wait. For example, "5" on attempt 0 gives max(1000, 5000) = 5000 ms,
                // while "300" aborts.
                response.headers()["Retry-After"]
                    ?.toLongOrNull()
                    ?.takeIf { it > 0 }
                    ?.let { retryAfterSeconds ->
                        if (retryAfterSeconds > 120) throw AccountLoadException(AccountFailure.INCOMPLETE_LIBRARY)
                        waitMilliseconds = maxOf(waitMilliseconds, retryAfterSeconds * 1_000L)
                    }
            } catch (exception: IOException) {
                // After a transport error, cancellation or an account change wins over a retry.
                currentCoroutineContext().ensureActive()
                checkAccount(isCurrent)
                // Only the exception type is reported.
                report("catalog_transport_error stage=$stage attempt=${attempt + 1} type=${exception.javaClass.simpleName}")
                if (attempt == 2) throw exception
            }
            report("catalog_retry stage=$stage nextAttempt=${attempt + 2} waitMs=$waitMilliseconds")
            wait(waitMilliseconds)
        }
        // Every path in the third iteration returns or throws, so this line is only a terminating
        // statement.
        throw IllegalStateException("Unreachable catalog retry state")
    }

    private fun checkAccount(isCurrent: () -> Boolean) {
        if (!isCurrent()) throw AccountChangedException()
    }
}
