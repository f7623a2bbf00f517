/*
 * Holds the delay timers, DNS pin and package, restriction and site lists that govern the app, and
 * reads them from a JSON resource inside an APK. The companion loads the running build's policy
 * once from its own classpath, and can also pull the policy out of another APK file. Callers
 * compare the current policy (the receiver) against a candidate (the argument) to get readable
 * lists of changes that loosen or tighten the rules. A separate check rejects values that could
 * not be meant.
 */
package com.calbevex.guardian

import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject

/**
 * Everything an LBR8 software update may change about the rules, baked into
 * the APK from policy.json. Each APK carries its own policy, so an update can
 * be compared against the current app's policy.
 */
data class Policy(
    /** Minutes a freshly updated build must run before it may promote. */
    val promoteDelayMinutes: Long,
    /** Minutes the lockdown jobs wait before running. */
    val teardownDelayMinutes: Long,
    /** Minutes the "SAFE layer updated" step waits. */
    val safeUpdateDelayMinutes: Long,
    /** Minutes an unlock (and site-list removal) waits. */
    val blockLoosenDelayMinutes: Long,
    /** The NextDNS hostname Guardian pins. */
    val nextdnsHostname: String,
    /** User restrictions kept on through the trial. */
    val baselineRestrictions: Set<String>,
    /** User restrictions that may only exist during lockdown. */
    val lockdownRestrictions: Set<String>,
    /** LBR8 packages that never get suspended. */
    val coreAllowlist: Set<String>,
    /** Packages that stay blocked. */
    val permanentDenylist: Set<String>,
    /** Packages that must never be suspended. */
    val neverSuspend: Set<String>,
    /** Plain-domain patterns pushed to Chrome's URLBlocklist. */
    val chromeUrlBlocklist: List<String>,
) {
    /**
     * Minutes are converted with Long arithmetic, so 1440 minutes becomes 86_400_000 ms with no
     * Int overflow.
     */
    val promoteDelayMs get() = promoteDelayMinutes * 60_000
    val teardownDelayMs get() = teardownDelayMinutes * 60_000
    val safeUpdateDelayMs get() = safeUpdateDelayMinutes * 60_000
    val blockLoosenDelayMs get() = blockLoosenDelayMinutes * 60_000
    /**
     * This has no field of its own and always equals the teardown delay, so changing
     * teardownDelayMinutes changes it too.
     */
    val fullUpdateDelayMs get() = teardownDelayMs

    /**
     * True weakening between two policies: a SHORTENED delay, a changed DNS
     * pin, a REMOVED restriction/denylist/site entry, or a NEW allowlist or
     * never-suspend entry. Adding restrictions is tightening, never weakening.
     */
    fun weakeningsIn(new: Policy): List<String> {
        // The receiver is the old policy and the argument is the new one. An empty result means
        // nothing loosened, and lines always appear in the order of the checks below.
        val out = mutableListOf<String>()
        fun timerWeakening(name: String, old: Long, now: Long) {
            // Only a strict decrease counts, so 60 → 30 is reported and 60 → 60 is not.
            if (now < old) out += "$name delay shortened (${fmt(old)} → ${fmt(now)})"
        }
        fun removedWeakening(name: String, old: Collection<String>, now: Collection<String>) {
            // Both sides become sets before subtracting, so reordering or duplicating entries in
            // chromeUrlBlocklist is never reported. Sorting keeps the message the same whatever
            // the set order is.
            val lost = old.toSet() - now.toSet()
            if (lost.isNotEmpty()) out += "$name removed: ${lost.sorted().joinToString()}"
        }
        fun addedWeakening(name: String, old: Collection<String>, now: Collection<String>) {
            val gained = now.toSet() - old.toSet()
            if (gained.isNotEmpty()) out += "$name added: ${gained.sorted().joinToString()}"
        }
        timerWeakening("Promote", promoteDelayMinutes, new.promoteDelayMinutes)
        timerWeakening("Teardown", teardownDelayMinutes, new.teardownDelayMinutes)
        timerWeakening("Safe-update", safeUpdateDelayMinutes, new.safeUpdateDelayMinutes)
        timerWeakening("Block-loosen", blockLoosenDelayMinutes, new.blockLoosenDelayMinutes)
        // Any difference counts as weakening, including a hostname that only differs in case.
        if (new.nextdnsHostname != nextdnsHostname) out += "NextDNS hostname changed"
        removedWeakening("Blocked app", permanentDenylist, new.permanentDenylist)
        removedWeakening("Blocked site", chromeUrlBlocklist, new.chromeUrlBlocklist)
        removedWeakening("Restriction", baselineRestrictions, new.baselineRestrictions)
        removedWeakening("Lockdown restriction", lockdownRestrictions, new.lockdownRestrictions)
        // These two lists work the other way round from the rest: adding to them exempts more
        // apps, so only growth is flagged.
        addedWeakening("Allowed app", coreAllowlist, new.coreAllowlist)
        addedWeakening("Never-suspend app", neverSuspend, new.neverSuspend)
        return out
    }

    /**
     * The same old-vs-new comparison from the tightening side
     * ("+N blocked apps" style).
     */
    fun tighteningsIn(new: Policy): List<String> {
        // This mirrors weakeningsIn but reports counts instead of names. It has no line for the
        // hostname, so a changed pin shows up only among weakenings.
        val out = mutableListOf<String>()
        fun timerTightening(name: String, old: Long, now: Long) {
            if (now > old) out += "$name delay ${fmt(old)} → ${fmt(now)}"
        }
        fun countTightening(label: String, added: Int) {
            if (added > 0) out += "+$added $label"
        }
        timerTightening("Promote", promoteDelayMinutes, new.promoteDelayMinutes)
        timerTightening("Teardown", teardownDelayMinutes, new.teardownDelayMinutes)
        timerTightening("Safe-update", safeUpdateDelayMinutes, new.safeUpdateDelayMinutes)
        timerTightening("Block-loosen", blockLoosenDelayMinutes, new.blockLoosenDelayMinutes)
        countTightening("blocked app(s)", (new.permanentDenylist - permanentDenylist).size)
        countTightening("blocked site(s)", (new.chromeUrlBlocklist.toSet() - chromeUrlBlocklist.toSet()).size)
        // Baseline and lockdown additions share one line; two new baseline entries plus one new
        // lockdown entry give "+3 restriction(s)".
        countTightening(
            "restriction(s)",
            (new.baselineRestrictions - baselineRestrictions).size +
                (new.lockdownRestrictions - lockdownRestrictions).size,
        )
        // Removals from the allowlist and never-suspend lists count as tightening, the inverse of
        // addedWeakening.
        countTightening("app(s) taken off the allowlist", (coreAllowlist - new.coreAllowlist).size)
        countTightening("app(s) taken off never-suspend", (neverSuspend - new.neverSuspend).size)
        return out
    }

    /**
     * Impossible inputs a bad JSON edit could introduce: delays over
     * MAX_DELAY_MINUTES, and TRAP_RESTRICTIONS in baselineRestrictions.
     */
    fun sanityProblems(): List<String> {
        // This checks only this policy, with no comparison against another one.
        val out = mutableListOf<String>()
        for ((name, minutes) in listOf(
            "promote" to promoteDelayMinutes,
            "teardown" to teardownDelayMinutes,
            "safe-update" to safeUpdateDelayMinutes,
            "block-loosen" to blockLoosenDelayMinutes,
        )) {
            // The test is strictly greater, so 43_200 passes. A value of 43_201 is refused and
            // printed as "(720h)" because of integer division.
            if (minutes > MAX_DELAY_MINUTES) out += "$name delay is over 30 days (${minutes / 60}h) — refused as a likely mistake"
        }
        // Any trap restriction in the baseline set is reported here, and one message lists all of
        // them.
        val trapped = baselineRestrictions.intersect(TRAP_RESTRICTIONS)
        if (trapped.isNotEmpty()) out += "${trapped.joinToString()} must only be in lockdownRestrictions (it would cut off the ADB escape during the trial)"
        return out
    }

    companion object {
        /** 30 days in minutes — beyond this a delay is a mistake, not a policy. */
        const val MAX_DELAY_MINUTES = 43_200L

        /** Path of the baked policy inside the APK. */
        const val ENTRY = "lbr8/policy.json"

        /**
         * Restrictions that would cut off the ADB escape during the trial;
         * they may only sit in lockdownRestrictions.
         */
        val TRAP_RESTRICTIONS = setOf(
            "no_debugging_features",
            "no_safe_boot",
            "no_factory_reset",
            "no_config_private_dns",
        )

        /**
         * The policy is built on first access, and the value is then shared for the life of the
         * process. A missing resource makes checkNotNull throw IllegalStateException with the
         * message below.
         */
        val current: Policy by lazy {
            val json = checkNotNull(Policy::class.java.classLoader!!.getResourceAsStream(ENTRY)) {
                "LBR8 policy file $ENTRY missing from this build"
            }.use { it.readBytes().decodeToString() }
            parse(json)
        }

        /**
         * Every key except blockLoosenDelayMinutes is read with a get* call, so a missing key or a
         * wrong type throws JSONException instead of falling back to a default.
         */
        fun parse(text: String): Policy {
            val o = JSONObject(text)
            fun list(key: String): List<String> {
                val arr = o.getJSONArray(key)
                // Entries are trimmed and blanks are dropped, so [" a ", ""] becomes ["a"]. Only
                // the chromeUrlBlocklist result keeps its order and duplicates; the other lists
                // become sets.
                return (0 until arr.length()).map { arr.getString(it).trim() }.filter { it.isNotEmpty() }
            }
            return Policy(
                promoteDelayMinutes = o.getLong("promoteDelayMinutes"),
                teardownDelayMinutes = o.getLong("teardownDelayMinutes"),
                safeUpdateDelayMinutes = o.getLong("safeUpdateDelayMinutes"),
                // optional key: absent → the 1440 default
                blockLoosenDelayMinutes = o.optLong("blockLoosenDelayMinutes", 1_440),
                nextdnsHostname = o.getString("nextdnsHostname").trim(),
                baselineRestrictions = list("baselineRestrictions").toSet(),
                lockdownRestrictions = list("lockdownRestrictions").toSet(),
                coreAllowlist = list("coreAllowlist").toSet(),
                permanentDenylist = list("permanentDenylist").toSet(),
                neverSuspend = list("neverSuspend").toSet(),
                chromeUrlBlocklist = list("chromeUrlBlocklist"),
            )
        }

        /** The embedded policy from an APK file (null = no policy entry or unreadable). */
        fun fromApk(apk: File): Policy? = runCatching {
            // runCatching turns every failure into null, including a policy entry that exists but
            // holds bad JSON. Callers therefore cannot tell a malformed policy from a missing one.
            // The ZipFile and the entry stream are both closed by use.
            ZipFile(apk).use { z ->
                z.getEntry(ENTRY)?.let { z.getInputStream(it).use { s -> parse(s.readBytes().decodeToString()) } }
            }
        }.getOrNull()
    }
}

/*
 * Formats a minute count; for example, 150 gives h=2 and m=30, producing "2h 30m".
 */
/** Formats minutes as "25 min", "2h" or "2h 30m". */
private fun fmt(min: Long): String {
    val h = min / 60
    val m = min % 60
    return if (h == 0L) "$min min" else if (m == 0L) "${h}h" else "${h}h ${m}m"
}
