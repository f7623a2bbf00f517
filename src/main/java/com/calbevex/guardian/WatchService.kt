/*
 * Keeps blocks enforced between checks: while it runs it ticks BlockEngine once a minute, so a
 * window's start or end, the end of an unlock and a used-up limit take effect within a minute.
 * It runs in the foreground with a quiet notification; start is safe to call often and from the
 * background.
 */
package com.calbevex.guardian

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

class WatchService : Service() {

    private val ui = Handler(Looper.getMainLooper())
    private val watch = object : Runnable {
        override fun run() {
            BlockEngine.tick(this@WatchService, "watch")
            ui.postDelayed(this, PERIOD_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Watch", NotificationManager.IMPORTANCE_MIN))
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle("LBR8 is keeping your blocks")
            .setOngoing(true)
            .build()
        startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        ui.post(watch)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        ui.removeCallbacks(watch)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "LBR8.Watch"
        private const val CHANNEL = "watch"
        const val PERIOD_MS = 60_000L

        /** Starts the service, or leaves the running one be; never throws. */
        fun start(ctx: Context) {
            runCatching { ctx.startForegroundService(Intent(ctx, WatchService::class.java)) }
                .onFailure { Log.w(TAG, "start failed: $it") }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, WatchService::class.java))
        }
    }
}
