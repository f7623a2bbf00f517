/*
 * Gives the rest of the app one place to read delays, the resolver hostname and package and
 * restriction sets. Each value is a getter over Policy.current, so a change to the active policy
 * shows on the next read without any caching. Only NTP_SERVERS is fixed when the object
 * initialises.
 */
package com.calbevex.guardian

/**
 * Shared constants. Apart from the NTP pool, every value is read live from the active [Policy].
 */
object Config {
    /** Active policy. */
    private val policy get() = Policy.current

    // --- Delays (trusted-time countdowns) ---
    val PROMOTION_DELAY_MS: Long get() = policy.promoteDelayMs
    /**
     * Like the other delays, this is in milliseconds and is re-read from the policy on every
     * access, so countdowns compared against trusted time use the current value.
     */
    val TEARDOWN_DELAY_MS: Long get() = policy.teardownDelayMs

    val UPDATE_DELAY_MS: Long get() = policy.fullUpdateDelayMs           // full update
    val SAFE_UPDATE_DELAY_MS: Long get() = policy.safeUpdateDelayMs      // safe update
    val BLOCK_LOOSEN_DELAY_MS: Long get() = policy.blockLoosenDelayMs    // block loosening

    // --- NTP pool ---
    // -Dlbr8.ntp=host[:port],… asks those servers instead (the stubs/ SNTP stand-in on this
    // machine) and turns the HTTPS fallback off, so nothing reaches the outside hosts.
    private val NTP_SETTING: String? = System.getProperty("lbr8.ntp")
    val NTP_SERVERS: List<String> = NTP_SETTING?.split(',')?.map { it.trim() } ?:
        listOf("time.google.com", "pool.ntp.org", "time.cloudflare.com")
    val HTTPS_TIME_URLS: List<String> =
        if (NTP_SETTING != null) emptyList() else listOf("https://www.google.com", "https://cloudflare.com")

    // --- Resolver: NextDNS hostname from the policy ---
    val NEXTDNS_HOSTNAME: String get() = policy.nextdnsHostname

    // --- Package and restriction sets from the policy ---
    /** Core allowlist. */
    val CORE_ALLOWLIST: Set<String> get() = policy.coreAllowlist

    /** Permanent denylist. */
    val PERMANENT_DENYLIST: Set<String> get() = policy.permanentDenylist

    /** Packages that are never suspended. */
    val NEVER_SUSPEND: Set<String> get() = policy.neverSuspend

    /** Chrome URL blocklist. */
    val CHROME_URL_BLOCKLIST: List<String> get() = policy.chromeUrlBlocklist

    /** Baseline user restrictions. */
    val BASELINE_RESTRICTIONS: Set<String> get() = policy.baselineRestrictions

    /** Lockdown user restrictions. */
    val LOCKDOWN_RESTRICTIONS: Set<String> get() = policy.lockdownRestrictions
}
