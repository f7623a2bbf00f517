/*
 * Performs one enforcement cycle, and only when the app is device owner. It first ensures the
 * baseline, reconciles suspensions and ticks the watch service and block engine, none of which
 * needs time. Then, only with a trusted timestamp, it grants due promotions, installs a due update
 * and fires a due teardown. Suspensions therefore stay enforced even while every countdown is
 * stalled for lack of time.
 */
package com.calbevex.guardian

import android.content.Context
import android.util.Log

/**
 * The per-cycle pass, run by [CheckWorker].
 */
object Checker {

    private const val TAG = "LBR8.Checker"

    fun run(ctx: Context) {
        val policy = PolicyManager(ctx)
        if (!policy.isDeviceOwner()) return          // nothing for us to enforce
        val store = AllowlistStore(ctx)

        // Apply the baseline if we are device owner but it was never applied.
        if (!store.baselineApplied()) {
            Log.w(TAG, "Owner but baseline never applied — applying trial baseline now")
            // The false argument selects the trial baseline, the same call the admin receiver
            // makes on enable.
            policy.applyBaseline(false)
        }

        // 0. Reconcile app suspensions to the allowlist.
        policy.reconcileSuspensions()

        // 0b. Keep the watch service running and tick the block engine.
        WatchService.start(ctx)
        BlockEngine.tick(ctx, "check")

        // 1. Trusted time. No time → fail closed: no teardown, no promotion this cycle.
        val now = TrustedTime.now()
        if (now == null) {
            Log.w(TAG, "No trusted time — deferring (fail closed)")
            return
        }

        // 2. Grant promotions that are due; reconcile again if any were granted.
        val due = store.grantDue(now)
        due.forEach { SelfLog.add(ctx, "Promotion granted: $it now allowed") }
        // Newly allowed packages stay suspended until this second reconcile, because the first one
        // ran before the grant.
        if (due.isNotEmpty()) policy.reconcileSuspensions()

        // 3. Updater: install a pending update once its delay has elapsed.
        Updater.installIfDue(ctx, now)

        // 4. Teardown deadline reached → tear down now.
        val deadline = store.teardownDeadline()
        // The range excludes zero and negatives, so a deadline of 0 never fires. A deadline of 500
        // with now at 600 tears down, while a deadline of 700 waits. The deadline is cancelled
        // before teardown so it cannot fire again.
        if (deadline in 1..now) {
            store.cancelTeardown()
            policy.teardownNow()
        }
    }
}
