/*
 * Foreground service that keeps the process and CPU running while model requests continue with the
 * app hidden. onCreate builds an ongoing low-importance notification in English or Chinese, based
 * on the stored language. It then promotes the service to the foreground and takes a timed partial
 * wake lock, which onDestroy releases. Start commands do no work, so the service lives until its
 * controller stops it, it stops itself on a timeout, or the system ends it.
 */
package com.nordarel.tt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat

class BackgroundRequestService : Service() {
    companion object {
        private const val CHANNEL = "tera_model_requests"
        private const val NOTIFICATION_ID = 7081
        /**
         * Ten minutes, so 10 * 60 * 1000 = 600000 ms.
         */
        private const val MAX_WAKE_TIME_MS = 10 * 60 * 1000L
        /**
         * Volatile so that test threads see the value written by the service's lifecycle
         * callbacks.
         */
        @Volatile internal var runningForTest = false
    }

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        val language = AppStorage(this).load().selectedLanguage
        val english = UiLanguagePolicy.isEnglish(language)
        createChannel(english)
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(if (english) "tera is completing your response" else "tera 正在完成回复")
            .setContentText(if (english) "Model requests continue while the screen is locked" else "锁屏后模型请求仍会继续")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        // On Q and later, the overload that takes a type declares the service as data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        val lock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tera:model-request")
        // The timed acquire releases the lock by itself after ten minutes, even if onDestroy never
        // runs.
        lock.acquire(MAX_WAKE_TIME_MS)
        wakeLock = lock
        runningForTest = true
    }

    /**
     * The system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        runningForTest = false
        // The timed lock may already have expired, so release is called only while the lock is
        // still held.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        super.onDestroy()
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // Called when the system's foreground-service time limit is reached, and the service stops
        // itself.
        stopSelf(startId)
    }

    private fun createChannel(english: Boolean) {
        // Notification channels exist only on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, if (english) "Background model responses" else "模型后台回复", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }
}
