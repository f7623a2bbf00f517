/*
 * Reacts to device-admin enable. It always registers the periodic check, then either applies the
 * trial baseline and starts the watch service at once or, if device owner is not yet reported,
 * leaves the baseline to a later Checker pass.
 */
package com.calbevex.guardian

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * The device-admin receiver: schedules the periodic check and, once device owner,
 * applies the baseline.
 */
class GuardianAdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        Log.i(TAG, "Device admin enabled")
        val policy = PolicyManager(context)
        // Scheduled before the owner test so that the check exists on both paths.
        CheckWorker.schedule(context)
        if (policy.isDeviceOwner()) {
            // Apply the trial baseline immediately.
            policy.applyBaseline(false)
            // Start the watch service.
            WatchService.start(context)
        } else {
            // onEnabled can fire before device owner is recorded; arm retries of the
            // check so the baseline still gets applied.
            Log.w(TAG, "Enabled before device-owner was recorded — retrying shortly")
            // Two separate one-shot runs, at 10 and 60 seconds. Each returns early if the app is
            // still not owner, and applies the baseline only if the store shows it was never
            // applied.
            CheckWorker.enqueueOnce(context, delaySeconds = 10)
            CheckWorker.enqueueOnce(context, delaySeconds = 60)
        }
    }

    /**
     * Only logs; disabling reverts nothing here.
     */
    override fun onDisabled(context: Context, intent: Intent) {
        Log.i(TAG, "Device admin disabled")
    }

    companion object { private const val TAG = "LBR8.Admin" }
}
