package lv.welnemex.famipilot.child

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/** Foreground service that repeats the lock and daily-limit checks while the device is enrolled. */
class ProtectionService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            check(this@ProtectionService)
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Защита FamiPilot", NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(NOTIFICATION_ID, Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.famipilot_launcher)
            .setContentTitle("FamiPilot Child")
            .setContentText("Защита включена")
            .setOngoing(true)
            .build())
        handler.post(tick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "protection"
        private const val NOTIFICATION_ID = 1
        private const val CHECK_INTERVAL_MS = 2000L

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, ProtectionService::class.java))
        }

        /** Run by this service and by the accessibility service; a locked device needs no limit check. */
        fun check(ctx: Context) {
            if (FullLockController.enforceCached(ctx)) return
            LimitController.enforceCurrent(ctx, UsageClock.today(ctx))
        }
    }
}
