/*
 * Lets anyone with an ADB shell remove enforcement at once. When the app is device owner, a
 * matching broadcast clears any teardown countdown, tears down immediately and records the event
 * in logcat and SelfLog.
 */
package com.calbevex.guardian

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * The clean-teardown escape hatch, triggered by an ADB broadcast:
 *
 *   adb shell am broadcast -a com.calbevex.guardian.ESCAPE \
 *       -n com.calbevex.guardian/.EscapeReceiver
 */
class EscapeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Ignores any other intent delivered to this receiver.
        if (intent.action != ACTION) return
        val policy = PolicyManager(context)
        if (!policy.isDeviceOwner()) {
            Log.i(TAG, "Escape: not device owner — nothing to do")
            return
        }
        Log.w(TAG, "Escape triggered via ADB — clean teardown now")
        SelfLog.add(context, "ESCAPE via ADB — clean teardown")
        // Cancel any pending teardown countdown, then tear down immediately.
        AllowlistStore(context).cancelTeardown()
        policy.teardownNow()
        // Logs the owner state afterwards, showing whether ownership was actually released.
        Log.w(TAG, "Escape complete: device owner = ${policy.isDeviceOwner()}")
    }

    companion object {
        const val ACTION = "com.calbevex.guardian.ESCAPE"
        private const val TAG = "LBR8.Escape"
    }
}
