/*
 * Decides whether a stored login snapshot may be used: isValid requires the current version, an
 * age within 14 days, at least one local logo or image file, and a fingerprint matching one
 * recomputed from the snapshot's own URLs. sanitizeUrl screens single URLs separately.
 */
package com.dordeno.unitvpro

/**
 * Accept/reject rules for the login visual snapshot.
 */
object LoginVisualSnapshotPolicy {

    const val VERSION = 1
    const val MAX_POSTERS = 10
    private const val MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000

    fun sanitizeUrl(url: String?): String? {
        val trimmed = url?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        if (trimmed.contains('\n') || trimmed.contains('\r')) return null
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) return null
        return trimmed
    }

    fun fingerprint(backdropUrl: String?, posterUrls: List<String>, logoUrl: String? = null): String {
        val sb = StringBuilder()
        sb.append(VERSION).append('|').append(logoUrl ?: "")
        sb.append('|').append(backdropUrl ?: "")
        for (p in posterUrls) sb.append('|').append(p)
        // Null and empty URLs hash alike; a negative hash gives hex text starting with '-'.
        return sb.toString().hashCode().toString(16)
    }

    fun isFresh(nowMs: Long, updatedAtMs: Long): Boolean {
        // Zero, negative and future timestamps count as stale; a snapshot exactly 14 days old
        // still passes.
        if (updatedAtMs <= 0) return false
        if (updatedAtMs > nowMs) return false
        return (nowMs - updatedAtMs) <= MAX_AGE_MS
    }

    fun isValid(snapshot: LoginVisualSnapshot?, nowMs: Long): Boolean {
        if (snapshot == null) return false
        if (snapshot.version != VERSION) return false
        if (!isFresh(nowMs, snapshot.updatedAtMs)) return false
        if (!snapshot.hasLocalBranding() && !snapshot.hasLocalTmdb()) return false
        if (snapshot.fingerprint != fingerprint(snapshot.backdropUrl, snapshot.posterUrls, snapshot.logoUrl)) {
            return false
        }
        return true
    }
}
