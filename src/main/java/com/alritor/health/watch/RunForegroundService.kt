/*
 * Each start command creates the notification channel, builds the ongoing notification and
 * promotes the service with startForeground. The location type is requested only when the intent
 * asks for it.
 */
package com.alritor.health.watch

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/**
 * Keeps the app in the foreground during a run with an ongoing notification. Started by
 * WatchSessionModule.setRunActive; the boolean extra "location" adds the location type.
 */
class RunForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The channel is created on every start. Creating a channel that already exists leaves it in
     * place, so repeated starts are harmless.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "러닝", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("러닝 중")
            .setOngoing(true)
            .build()
        // A null intent or a missing extra both give type 0, so no location type is requested.
        val type = if (intent?.getBooleanExtra("location", false) == true) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
            0
        }
        startForeground(NOTIFICATION_ID, notification, type)
        // The service is not recreated by the system after its process is killed.
        return START_NOT_STICKY
    }

    private companion object {
        const val CHANNEL_ID = "runway_run"
        /**
         * A fixed id means a later start replaces the same notification instead of adding a second
         * one.
         */
        const val NOTIFICATION_ID = 1001
    }
}
