/*
 * Bridges progress notifications between Dart and Android: register stores a method channel for
 * Dart-to-native calls and a basic message channel for native-to-Dart events in companion fields,
 * so it must run before sendProgressClick can deliver anything. Dart calls create the notification
 * and update its progress through XNotificationManager, and MainActivity.onNewIntent calls
 * sendProgressClick when the notification is tapped.
 */
package com.ch.bookboy.bookboy_flutter

import android.app.Activity
import com.ch.bookboy.bookboy_flutter.notification.XNotificationManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec

class NotificationPlugin(private val activity: Activity) : MethodChannel.MethodCallHandler {
    companion object {
        private const val NOTIFICATION_CHANNEL = "com.ch.bookboy/notification_channel"
        private const val NOTIFICATION_BASIC_CHANNEL =
            "com.ch.bookboy/basic_notification_channel"
        var progressNfClick = "progressNfClick"

        var channel: MethodChannel? = null
        var basicMessageChannel: BasicMessageChannel<Any?>? = null

        /**
         * Does nothing until register has run, since the channel is null before that; the message
         * sent is the string progressNfClick.
         */
        fun sendProgressClick() {
            basicMessageChannel?.send(progressNfClick)
        }

        fun register(flutterEngine: FlutterEngine, activity: Activity) {
            channel = MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger, NOTIFICATION_CHANNEL
            )
            basicMessageChannel = BasicMessageChannel<Any?>(
                flutterEngine.dartExecutor, NOTIFICATION_BASIC_CHANNEL, StandardMessageCodec.INSTANCE
            )
            val plugin = NotificationPlugin(activity)
            channel?.setMethodCallHandler(plugin)
        }
    }

    var createProgressNf = "createProgressNf"
    var updataProgressNf = "updataProgressNf"
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The manager is initialised with the activity on every create call, right before the
        // notification is built.
        if (call.method == createProgressNf) { // 唤起后台通知
            XNotificationManager.getInstance().init(activity)
            XNotificationManager.getInstance().createNotificationForProgress()
            result.success(null)
        } else if (call.method == updataProgressNf) {
            // A missing progress value skips the update, yet the call still reports success.
            var progress = call.argument<Int>("progress")
            if (progress != null) {
                XNotificationManager.getInstance().updateNotificationForProgress(progress)
            }
            result.success(null)
        } else {
            result.notImplemented()
        }
    }
}
