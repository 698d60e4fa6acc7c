/*
 * Keeps the process in the foreground while system-app displays are in use: onCreate registers a
 * low-importance channel and posts an ongoing notification whose tap reopens ArlinuxActivity, and
 * onDestroy closes SystemDisplayRegistry before the service stops.
 */
package io.nortevo.arlinux

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Foreground service for system-app displays; closes the display registry when destroyed.
 */
class SystemDisplayBroker : Service() {
    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on it.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                "system-apps", getString(R.string.system_apps_service),
                NotificationManager.IMPORTANCE_LOW,
            )
        )
        val launch = PendingIntent.getActivity(
            this, 0, Intent(this, ArlinuxActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        startForeground(
            74,
            Notification.Builder(this, "system-apps")
                .setSmallIcon(R.drawable.ic_display_controls)
                .setContentTitle(getString(R.string.system_apps_service))
                .setContentText(getString(R.string.system_apps_service_detail))
                .setContentIntent(launch)
                .setOngoing(true)
                .build(),
        )
    }

    /**
     * START_STICKY asks the system to recreate the service after its process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        SystemDisplayRegistry.close()
        super.onDestroy()
    }
}
