/*
 * Drives device-owner enforcement. applyBaseline forces automatic time, adds the baseline user
 * restrictions and, when asked, the lockdown ones. It also blocks uninstall of this app and the
 * browser, pushes the browser policy, reconciles app suspensions and records its flags in
 * AllowlistStore. reapplyRestrictions waits for the baseline flag and uses the lockdown flag to
 * choose its desired set. reconcileSuspensions and applyChromePolicy can run alone to resync with
 * the allowlist and BlockStore. Every public entry point checks ownership first, and teardownNow
 * undoes everything before giving up ownership last.
 */
package com.calbevex.guardian

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.UserManager
import android.provider.Settings
import android.util.Log

/**
 * Applies and removes device-owner policy. All calls go through the Device Owner
 * ComponentName. Restrictions are additive and reversible — [teardownNow] clears
 * them again.
 */
class PolicyManager(private val ctx: Context) {

    private val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    /**
     * Every DevicePolicyManager call here passes this component, and the platform accepts those
     * calls only while this app is Device Owner.
     */
    private val admin = ComponentName(ctx, GuardianAdminReceiver::class.java)
    /**
     * Holds the allowlist plus the baseline and lockdown flags that later calls read.
     */
    private val store = AllowlistStore(ctx)

    /** True only when this app is the Device Owner. */
    fun isDeviceOwner(): Boolean = dpm.isDeviceOwnerApp(ctx.packageName)

    /**
     * Apply the baseline hardening. With [lockdownTraps] true the lockdown
     * restrictions are applied as well and recorded in the store.
     */
    fun applyBaseline(lockdownTraps: Boolean) {
        // Without ownership the policy calls below would throw, so the method exits before
        // changing anything and leaves the stored flags as they were.
        if (!isDeviceOwner()) {
            Log.e(TAG, "Not device owner; skipping")
            return
        }

        // Force automatic date, time and time zone (requires device ownership).
        dpm.setGlobalSetting(admin, Settings.Global.AUTO_TIME, "1")
        dpm.setGlobalSetting(admin, Settings.Global.AUTO_TIME_ZONE, "1")

        // Baseline hardening.
        Config.BASELINE_RESTRICTIONS.forEach { restrict(it, true) }

        // LBR8 itself cannot be uninstalled.
        dpm.setUninstallBlocked(admin, ctx.packageName, true)
        // Chrome can't be uninstalled either — else the URL blocklist dies with it.
        dpm.setUninstallBlocked(admin, CHROME, true)

        // Browser guard: restricts web content/SafeSearch in Chrome.
        applyChromePolicy()
        // Reconcile so newly-allowed apps get un-frozen and vice versa.
        reconcileSuspensions()

        // Optional lockdown restrictions on top of the baseline.
        if (lockdownTraps) {
            // Lockdown keys are only ever added here; the flag saved next keeps them in
            // reapplyRestrictions' desired set later.
            Config.LOCKDOWN_RESTRICTIONS.forEach { restrict(it, true) }
            store.setLockdownApplied(true)
        }

        // Set last, so if an earlier step throws, the flag stays false and reapplyRestrictions
        // keeps doing nothing.
        store.setBaselineApplied(true)
        SelfLog.add(ctx, "Baseline applied (traps=$lockdownTraps)")
    }

    /** Make the user-restriction set EXACTLY the desired baseline: apply the
     *  required keys, clear every other restriction this app knows about. */
    fun reapplyRestrictions() {
        // Until applyBaseline has completed once, this call leaves restrictions untouched.
        if (!isDeviceOwner() || !store.baselineApplied()) return
        // Example: with lockdown applied, desired is the union of both config sets, and a key
        // listed only in KNOWN_RESTRICTIONS is cleared by the loop below.
        val desired = Config.BASELINE_RESTRICTIONS +
            (if (store.lockdownApplied()) Config.LOCKDOWN_RESTRICTIONS else emptySet())
        // Every key we know about, dropped to its desired state.
        (KNOWN_RESTRICTIONS + Config.BASELINE_RESTRICTIONS + Config.LOCKDOWN_RESTRICTIONS).forEach { key ->
            restrict(key, key in desired)
        }
        // Logs the desired keys, not a read-back; restrict swallows per-key failures, so the
        // device may hold a different set.
        Log.i(TAG, "restrictions now: ${desired.sorted().joinToString()}")
    }

    /**
     * Sync app suspension with the allowlist. Only launchable apps are
     * considered; this app and NEVER_SUSPEND are excluded. An app stays
     * un-suspended only if it is allowed and not blocked by the BlockStore.
     * If the current state can't be read, the desired state is applied anyway.
     */
    fun reconcileSuspensions() {
        if (!isDeviceOwner()) return
        val pm = ctx.packageManager
        val toSuspend = mutableListOf<String>()
        val toUnsuspend = mutableListOf<String>()
        // A BlockStore that throws counts as no blocked apps, so the pass then follows the
        // allowlist alone.
        val blocked = runCatching { BlockStore(ctx).appliedApps() }.getOrElse { emptySet() }

        for (info in pm.getInstalledApplications(0)) {
            val pkg = info.packageName
            if (pkg == ctx.packageName) continue            // never suspend LBR8
            if (pkg in Config.NEVER_SUSPEND) continue
            // Apps without a launcher entry are skipped completely: they are neither suspended nor
            // unsuspended here.
            if (pm.getLaunchIntentForPackage(pkg) == null) continue // hidden: not ours to touch
            // Example: an allowed package that is also in blocked gives true, an allowed unblocked
            // one gives false, and a package that is not allowed gives true whatever blocked
            // holds.
            val shouldSuspend = !store.isAllowed(pkg) || pkg in blocked
            // A read that throws yields null, which never equals a Boolean, so the package goes
            // into one of the lists and its desired state is written anyway.
            val isSuspended = runCatching { dpm.isPackageSuspended(admin, pkg) }.getOrNull()
            if (isSuspended != shouldSuspend) {
                if (shouldSuspend) toSuspend += pkg else toUnsuspend += pkg
            }
        }
        // Batches run only after the full scan, one call per direction, and packages already in
        // the right state appear in neither.
        applySuspension(toSuspend, true)
        applySuspension(toUnsuspend, false)
        Log.i(TAG, "reconcile: suspended ${toSuspend.size}, unsuspended ${toUnsuspend.size}")
    }

    /** Suspend/unsuspend a batch; logs the packages that could not be changed
     *  and any failure of the call as a whole. */
    private fun applySuspension(pkgs: List<String>, suspend: Boolean) {
        // Skips the platform call for an empty batch, which is the case whenever nothing changed.
        if (pkgs.isEmpty()) return
        // The returned array names packages the platform could not change; they are only logged
        // here.
        runCatching { dpm.setPackagesSuspended(admin, pkgs.toTypedArray(), suspend) }
            .onSuccess { failed ->
                if (failed.isNotEmpty())
                    Log.w(TAG, "suspend=$suspend failed for: ${failed.joinToString()}")
            }
            .onFailure { Log.w(TAG, "batch suspend=$suspend failed: ${it.message}") }
    }

    /** Suspend a single package; returns failed package names (empty = success). */
    fun suspend(pkg: String): Result<Array<String>> =
        runCatching { dpm.setPackagesSuspended(admin, arrayOf(pkg), true) }

    /**
     * Mirrors suspend: the Result fails if the call throws, and on success holds the packages that
     * could not be unsuspended.
     */
    fun unsuspend(pkg: String): Result<Array<String>> =
        runCatching { dpm.setPackagesSuspended(admin, arrayOf(pkg), false) }

    /**
     * Browser guard: push managed policy to Chrome via its app restrictions,
     * including the `URLBlocklist` built from the configured list plus the
     * sites blocked in the BlockStore. With [quiet] the result is only written
     * to logcat, not to the SelfLog.
     */
    fun applyChromePolicy(quiet: Boolean = false) {
        if (!isDeviceOwner()) return
        // As in reconcileSuspensions, a BlockStore that throws contributes no sites.
        val siteBlocked = runCatching { BlockStore(ctx).appliedSites() }.getOrElse { emptySet() }
        // Configured entries keep their order, then blocked sites follow sorted, and distinct
        // keeps the first copy of a repeat. Example: config [a, b] plus sites {c, a} gives [a, b,
        // c].
        val blocklist = (Config.CHROME_URL_BLOCKLIST + siteBlocked.sorted()).distinct()
        val bundle = Bundle().apply {
            putString("DnsOverHttpsMode", "off")     // Secure DNS on would bypass DNS blocking
            putInt("IncognitoModeAvailability", 1)   // 1 = disabled
            putInt("DeveloperToolsAvailability", 2)  // 2 = disallowed (block DevTools)
            // Managed SafeSearch: 1 = active for Google searches, 2 = YouTube Restricted.
            putInt("SafeSitesFilterBehavior", 1)
            putBoolean("ForceGoogleSafeSearch", true)
            putInt("ForceYouTubeRestrict", 2)
            // Keep content suggestions off the New Tab Page.
            putBoolean("NTPContentSuggestionsEnabled", false)
            putStringArray("URLBlocklist", blocklist.toTypedArray())
        }
        // Replaces the whole restriction bundle for the package, so every key is rebuilt on each
        // call rather than patched.
        dpm.setApplicationRestrictions(admin, CHROME, bundle)
        // Read back to report how many entries actually landed.
        val n = runCatching {
            // Null when the read throws or the key is absent, which the message shows as a
            // question mark.
            dpm.getApplicationRestrictions(admin, CHROME).getStringArray("URLBlocklist")?.size
        }.getOrNull()
        val msg = "Chrome policy applied: URLBlocklist ${n ?: "?"} entries"
        Log.i(TAG, msg)
        if (!quiet) SelfLog.add(ctx, msg)
    }

    /**
     * A failing key is logged and skipped, so one unsupported restriction never stops the rest of
     * a loop.
     */
    private fun restrict(key: String, on: Boolean) {
        try {
            if (on) dpm.addUserRestriction(admin, key) else dpm.clearUserRestriction(admin, key)
        } catch (e: Throwable) {
            Log.w(TAG, "restriction $key failed: ${e.message}")
        }
    }

    /** Remove every restriction and the ownership role. */
    fun teardownNow() {
        if (!isDeviceOwner()) return
        // Everything below needs device ownership, so it runs before clearDeviceOwnerApp.
        SelfLog.add(ctx, "TEARDOWN executed — relinquishing device owner")
        (KNOWN_RESTRICTIONS + Config.BASELINE_RESTRICTIONS + Config.LOCKDOWN_RESTRICTIONS)
            .forEach { restrict(it, false) }
        // Un-suspend everything we may have frozen.
        runCatching {
            @Suppress("DEPRECATION")
            val pkgs = ctx.packageManager.getInstalledApplications(0).map { it.packageName }
            // Covers every installed package, not only launchable ones; a failure is swallowed so
            // teardown goes on.
            dpm.setPackagesSuspended(admin, pkgs.toTypedArray(), false)
        }
        dpm.setUninstallBlocked(admin, ctx.packageName, false)
        // The browser too, and its managed policy bundle goes with the rest.
        dpm.setUninstallBlocked(admin, CHROME, false)
        dpm.setApplicationRestrictions(admin, CHROME, Bundle())
        // Clear the applied app and site blocks.
        runCatching { BlockStore(ctx).setApplied(emptySet(), emptySet()) }
        WatchService.stop(ctx)
        // With the flags cleared, reapplyRestrictions becomes a no-op.
        store.setBaselineApplied(false)
        store.setLockdownApplied(false)
        // After this isDeviceOwner is false, so every public method here returns early.
        dpm.clearDeviceOwnerApp(ctx.packageName)
    }

    companion object {
        private const val TAG = "LBR8.Policy"
        /** The browser whose URL blocklist carries the site blocks. */
        private const val CHROME = "com.android.chrome"

        /** All restrictions this app may set; cleared when not desired so none lingers. */
        private val KNOWN_RESTRICTIONS = setOf(
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_CONFIG_DATE_TIME,
            UserManager.DISALLOW_CONFIG_PRIVATE_DNS,
            UserManager.DISALLOW_DEBUGGING_FEATURES,
            UserManager.DISALLOW_ADD_USER,
            UserManager.DISALLOW_USER_SWITCH,
            UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
            UserManager.ENSURE_VERIFY_APPS,
        )
    }
}
