/*
 * Runs the enforcement pass in the background through WorkManager. Both the periodic request and
 * the one-shot request start this worker, and its doWork hands the application context to
 * Checker.run.
 */
package com.calbevex.guardian

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * The 15-minute periodic check (no constraints set), plus a one-shot variant.
 * Actual logic lives in [Checker].
 */
class CheckWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    /**
     * Always returns success, so WorkManager never retries a cycle that completed normally.
     */
    override fun doWork(): Result {
        Checker.run(applicationContext)
        return Result.success()
    }

    companion object {
        private const val PERIODIC = "lbr8_check_periodic"
        private const val ONCE = "lbr8_check_once"

        /** Schedule the 15-minute periodic check (updates any existing one). */
        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequest.Builder(CheckWorker::class.java, 15, TimeUnit.MINUTES).build()
            // The work is unique by name with UPDATE, so calling schedule again from several
            // receivers still leaves a single periodic job.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, req,
            )
        }

        /** One-shot check after [delaySeconds]. */
        fun enqueueOnce(ctx: Context, delaySeconds: Long = 0) {
            val req = OneTimeWorkRequest.Builder(CheckWorker::class.java)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .build()
            // This is not unique work, so each call adds another request; calls with delays of 10
            // and 60 give two separate runs.
            WorkManager.getInstance(ctx).enqueue(req)
        }
    }
}
