/*
 * Posts and updates one progress notification from a process-wide singleton. init must run first:
 * it keeps the application context, gets the notification service and, on Android 8 and up,
 * creates the low-importance channel. createNotificationForProgress then posts the notification at
 * 0% and keeps its builder. updateNotificationForProgress reuses that builder, so each update
 * keeps the title, icon and click intent and changes only the bar and the text.
 */
package com.ch.bookboy.bookboy_flutter.notification

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.ch.bookboy.bookboy_flutter.MainActivity
import com.ch.bookboy.bookboy_flutter.R

/**
 * Shows one progress notification. Clicking it reopens MainActivity with [clickAction], which
 * MainActivity.onNewIntent forwards to Dart.
 */
class XNotificationManager private constructor() {
    companion object {
        const val clickAction = "com.ch.bookboy.bookboy_flutter.PROGRESS_NOTIFICATION_CLICK"
        private const val CHANNEL_ID = "progress_channel"
        private const val NOTIFICATION_ID = 1001
        private const val MAX_PROGRESS = 100

        private val instance = XNotificationManager()

        fun getInstance(): XNotificationManager {
            return instance
        }
    }

    /**
     * The application context, so the singleton holds no activity; calling another method before
     * init throws, because these lateinit fields are still unset.
     */
    private lateinit var context: Context
    private lateinit var notificationManager: NotificationManager
    private var builder: NotificationCompat.Builder? = null

    fun init(activity: Activity) {
        context = activity.applicationContext
        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.progress_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun createNotificationForProgress() {
        val intent = Intent(context, MainActivity::class.java)
        intent.action = clickAction
        // SINGLE_TOP lets a MainActivity that is already on top receive the intent, instead of a
        // new one being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Request code 0 with UPDATE_CURRENT makes every call reuse one PendingIntent; Android 12
        // and up demand a mutability flag, here IMMUTABLE.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Only-alert-once makes later notify calls with the same id update silently instead of
        // alerting again.
        builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.progress_title))
            .setContentText("0%")
            .setProgress(MAX_PROGRESS, 0, false)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
        notificationManager.notify(NOTIFICATION_ID, builder!!.build())
    }

    /**
     * Does nothing until createNotificationForProgress has run.
     */
    fun updateNotificationForProgress(progress: Int) {
        val builder = builder ?: return
        // progress is taken out of MAX_PROGRESS, so 42 draws the bar at 42 of 100 and shows "42%";
        // the fixed id makes this replace the posted notification.
        builder.setProgress(MAX_PROGRESS, progress, false).setContentText("$progress%")
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }
}
