/*
 * Runs as a started foreground service. Every start command makes sure its channel exists, posts
 * an ongoing notification under its own id, and promotes the service to the foreground as a data
 * sync task.
 */
package com.ch.bookboy.bookboy_flutter.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.ch.bookboy.bookboy_flutter.R

/**
 * Keeps the app's process in the foreground with an ongoing notification while it runs.
 */
class LongRunningService : Service() {
    companion object {
        private const val CHANNEL_ID = "long_running_channel"
        private const val NOTIFICATION_ID = 1002
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.service_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_running))
            .setOngoing(true)
            .build()
        // Must run soon after the service is started as a foreground service; recent Android also
        // requires the manifest to declare the data sync type for this service.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
        // After the system kills the process, the service is recreated and onStartCommand runs
        // again with a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
