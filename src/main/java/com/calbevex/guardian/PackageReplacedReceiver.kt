/*
 * Handles replacement of this app's own package. It records the new version, tells Updater the
 * update landed and, when device owner, reapplies suspensions, user restrictions and Chrome policy
 * before restarting the watch service and the periodic check.
 */
package com.calbevex.guardian

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Fires on every update of this package: logs the now-running version to logcat and the
 * SelfLog, notifies [Updater], and re-establishes enforcement when device owner.
 */
class PackageReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        val version = runCatching {
            val p = context.packageManager.getPackageInfo(context.packageName, 0)
            "${p.versionName} (build ${p.longVersionCode})"
        }.getOrDefault("?")
        Log.i("LBR8.Update", "updated to $version")
        SelfLog.add(context, "Updated to $version")

        // Runs even when not device owner, before the owner test.
        Updater.onUpdated(context)

        val policy = PolicyManager(context)
        if (!policy.isDeviceOwner()) return
        // Re-establish enforcement, then restart the watch service and the periodic check.
        policy.reconcileSuspensions()
        policy.reapplyRestrictions()
        policy.applyChromePolicy()
        WatchService.start(context)
        // Restores the unique periodic work right away rather than waiting for another trigger.
        CheckWorker.schedule(context)
    }
}
