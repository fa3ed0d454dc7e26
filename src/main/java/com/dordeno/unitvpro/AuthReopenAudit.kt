/*
 * Debug log lines for the account reopen path. Credentials and routes are only ever written as
 * short SHA-256 prefixes, never as text.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.util.Log
import java.security.MessageDigest

internal object AuthReopenAudit {
    private const val TAG = "AuthReopenAudit"

    fun log(message: String) {
        try {
            Log.d(TAG, message)
        } catch (_: RuntimeException) {
        }
    }

    /** First 8 hex characters of the SHA-256 of the value; null gives "null". */
    fun hash(value: String?): String {
        value ?: return "null"
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }.take(8)
    }

    fun credentials(dns: String, user: String, pass: String): String =
        "dnsH=${hash(dns)} userH=${hash(user)} passH=${hash(pass)}"

    fun snapshot(context: Context, stage: String, dns: String, user: String, pass: String) {
        val prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        log(
            "stage=$stage ${credentials(dns, user, pass)} " +
                "savedDnsH=${hash(prefs.getString("DNS", null))} savedUserH=${hash(prefs.getString("USER", null))} " +
                AccountSession.auditState(dns, user, pass)
        )
    }
}
