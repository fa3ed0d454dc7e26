/*
 * Keeps a deduplicated list of DNS entries and a current choice that SharedPreferences preserves
 * across restarts. Call setDnsList first; fallback then walks the list in order, skipping tried
 * entries. The tried set lives only in memory, and setDnsList and clear reset it.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.SharedPreferences

class DnsManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("DNS_PREFS", Context.MODE_PRIVATE)

    private var dnsList: List<String> = emptyList()

    private val attempted = mutableSetOf<String>()

    var currentDns: String? = prefs.getString("CURRENT_DNS", null)
        private set

    val dnsCount: Int
        get() = dnsList.size

    fun setDnsList(list: List<String>) {
        dnsList = list.distinct()
        attempted.clear()
        // A saved choice that is still listed is kept; otherwise the first entry is used, or null
        // for an empty list.
        if (currentDns == null || !dnsList.contains(currentDns)) {
            currentDns = dnsList.firstOrNull()
            saveCurrentDns()
        }
    }

    fun fallback(): Boolean {
        if (dnsList.size <= 1) return false

        currentDns?.let { attempted.add(it) }

        // With [A,B,C] and A current, successive calls give B, then C, then false.
        val next = dnsList.firstOrNull { it !in attempted } ?: return false

        currentDns = next
        saveCurrentDns()
        return true
    }

    private fun saveCurrentDns() {
        prefs.edit().putString("CURRENT_DNS", currentDns).apply()
    }

    fun clear() {
        attempted.clear()
        currentDns = null
        prefs.edit().remove("CURRENT_DNS").apply()
    }
}
