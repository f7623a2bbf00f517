/*
 * Keeps the guardian's persisted state in one private SharedPreferences file: an allowlist of
 * package names, timed promotions waiting to join it, a teardown deadline, two applied flags and a
 * staged update record. The allowlist in effect is a fixed core set plus the stored entries, and
 * the permanent denylist overrides both. Promotions are stored as "pkg|deadline" strings, and
 * grantDue later moves each due one into the stored allowlist. So callers request a promotion
 * first and grant it afterwards with a time they supply. Every write uses apply(), so it is saved
 * in the background after the in-memory values are updated.
 */
package com.calbevex.guardian

import android.content.Context
import android.content.SharedPreferences

/** Persisted allowlist + timed promotions, update and teardown state. */
class AllowlistStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("lbr8_state", Context.MODE_PRIVATE)

    // ---- allowlist ----
    fun allowed(): Set<String> = Config.CORE_ALLOWLIST + (prefs.getStringSet(K_ALLOW, emptySet()) ?: emptySet())
    fun isAllowed(pkg: String): Boolean {
        // The denylist is checked first, so a package in both the denylist and the core allowlist
        // is still refused.
        if (pkg in Config.PERMANENT_DENYLIST) return false
        return pkg in allowed()
    }
    private fun addAllowed(pkg: String) {
        if (pkg in Config.PERMANENT_DENYLIST) return
        // The stored set is copied before it is changed, because the set that getStringSet returns
        // must not be modified in place.
        val s = (prefs.getStringSet(K_ALLOW, emptySet()) ?: emptySet()).toMutableSet(); s.add(pkg)
        prefs.edit().putStringSet(K_ALLOW, s).apply()
    }
    fun removeAllowed(pkg: String) {
        val s = (prefs.getStringSet(K_ALLOW, emptySet()) ?: emptySet()).toMutableSet()
        // Only stored entries can be removed, so a core-allowlist package stays allowed, and
        // nothing is written when the package was absent.
        if (s.remove(pkg)) prefs.edit().putStringSet(K_ALLOW, s).apply()
    }

    // ---- pending promotions: pkg -> earliest trusted time it may be granted ----
    fun pendingPromotions(): Map<String, Long> =
        (prefs.getStringSet(K_PENDING, emptySet()) ?: emptySet()).mapNotNull {
            // Each entry is split at its last '|'. For example, "com.a.b|500" gives ("com.a.b",
            // 500), and entries with no '|' or a non-numeric tail are dropped.
            val i = it.lastIndexOf('|'); if (i < 0) null else it.substring(0, i) to (it.substring(i + 1).toLongOrNull() ?: return@mapNotNull null)
        }.toMap()
    fun requestPromotion(pkg: String, deadline: Long): Boolean {
        if (pkg in Config.PERMANENT_DENYLIST) return false
        val m = pendingPromotions().toMutableMap()
        val existing = m[pkg]
        // If the package already has a deadline, a second request can only bring it forward:
        // existing 500 with a new 300 gives 300, and a new 900 leaves 500.
        m[pkg] = if (existing == null) deadline else minOf(existing, deadline) // keep the earliest deadline
        writePending(m); return true
    }
    fun cancelPromotion(pkg: String) { val m = pendingPromotions().toMutableMap(); if (m.remove(pkg) != null) writePending(m) }
    /** Grant any promotions whose deadline has passed; returns granted pkgs. */
    fun grantDue(trustedNow: Long): List<String> {
        val due = mutableListOf<String>()
        val m = pendingPromotions().toMutableMap()
        val entries = m.iterator()
        // The test is inclusive, so a deadline of 500 is granted when trustedNow is 500. Entries
        // are removed through the iterator so the loop does not change the map it is walking.
        while (entries.hasNext()) { val e = entries.next(); if (trustedNow >= e.value) { addAllowed(e.key); due.add(e.key); entries.remove() } }
        // Pending promotions are rewritten only when at least one was granted.
        if (due.isNotEmpty()) writePending(m)
        return due
    }
    private fun writePending(m: Map<String, Long>) = prefs.edit().putStringSet(K_PENDING, m.map { "${it.key}|${it.value}" }.toSet()).apply()

    // ---- teardown countdown ----
    fun teardownDeadline(): Long = prefs.getLong(K_TEARDOWN, 0L)
    /**
     * teardownDeadline reads 0 when none has been set.
     */
    fun setTeardown(deadline: Long) = prefs.edit().putLong(K_TEARDOWN, deadline).apply()
    /**
     * After the key is removed, teardownDeadline falls back to 0.
     */
    fun cancelTeardown() = prefs.edit().remove(K_TEARDOWN).apply()

    // ---- state flags ----
    fun baselineApplied(): Boolean = prefs.getBoolean(K_BASELINE, false)
    fun setBaselineApplied(v: Boolean) = prefs.edit().putBoolean(K_BASELINE, v).apply()
    fun lockdownApplied(): Boolean = prefs.getBoolean(K_LOCKDOWN, false)
    fun setLockdownApplied(v: Boolean) = prefs.edit().putBoolean(K_LOCKDOWN, v).apply()

    // ---- staged update ----
    fun updateDeadline(): Long = prefs.getLong(K_UPDATE, 0L)
    fun updateVersion(): String = prefs.getString(K_UPDATE_VER, "") ?: ""
    fun updateSafe(): Boolean = prefs.getBoolean(K_UPDATE_SAFE, false)
    fun updateReason(): String = prefs.getString(K_UPDATE_WHY, "") ?: ""
    /**
     * All four update keys go into a single edit, so they are saved together.
     */
    fun setUpdate(deadline: Long, versionLabel: String, safe: Boolean, reason: String) =
        prefs.edit().putLong(K_UPDATE, deadline).putString(K_UPDATE_VER, versionLabel)
            .putBoolean(K_UPDATE_SAFE, safe).putString(K_UPDATE_WHY, reason).apply()
    /**
     * Removes all four keys together, so the getters return to 0, "" and false.
     */
    fun cancelUpdate() =
        prefs.edit().remove(K_UPDATE).remove(K_UPDATE_VER).remove(K_UPDATE_SAFE).remove(K_UPDATE_WHY).apply()

    companion object {
        // These strings are the stored key names, so changing any of them leaves the data saved
        // under the old key unread.
        private const val K_ALLOW = "allow"; private const val K_PENDING = "pending"
        private const val K_TEARDOWN = "teardown_deadline"
        private const val K_BASELINE = "baseline_applied"; private const val K_LOCKDOWN = "lockdown_applied"
        private const val K_UPDATE = "update_deadline"; private const val K_UPDATE_VER = "update_version"
        private const val K_UPDATE_SAFE = "update_safe"; private const val K_UPDATE_WHY = "update_reason"
    }
}
