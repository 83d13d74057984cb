/*
 * Lets Dart start the long-running notification service via the foregroundSetting call on the
 * system channel. On Android 13 and later notification permission comes first: if granted the
 * service starts at once; if denied it asks again only when the last refusal, stored by
 * MainActivity in MyPrefs, is more than two days old, and MainActivity.onRequestPermissionsResult
 * starts the service once the user answers. Older versions start the service directly.
 */
package com.ch.bookboy.bookboy_flutter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.ch.bookboy.bookboy_flutter.service.LongRunningService
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SystemPlugin(private val activity: Activity) : MethodChannel.MethodCallHandler {

    var foregroundSetting = "foregroundSetting"

    companion object {
        private const val SYSTEM_CHANNEL = "com.ch.bookboy/system_channel"

        fun register(binaryMessenger: BinaryMessenger, activity: Activity) {
            MethodChannel(binaryMessenger, SYSTEM_CHANNEL).setMethodCallHandler(
                SystemPlugin(activity)
            )
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == foregroundSetting) { // 唤起后台通知
            foregroundSetting()
            // Success is returned right away; the outcome of any permission prompt is handled
            // later by MainActivity and never reported through this call.
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    private fun foregroundSetting() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // 大于等于 33
            // 检查权限是否已经授予
            if (ActivityCompat.checkSelfPermission(
                    activity, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_DENIED
            ) {
                // 检测是否被拒绝过，拒绝后两天内不再申请
                val sharedPreferences: SharedPreferences =
                    activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                // With no stored refusal the default 0 makes the gap huge, so the first request
                // always goes out. Example: refused at time T, a call at T plus one day gives
                // 86,400,000, not above 172,800,000, so no prompt; at T plus three days the prompt
                // is shown.
                val rejectTime =
                    sharedPreferences.getLong("NOTIFICATION_PERMISSION_REJECT_TIME", 0)
                val twoDaysInMillis = 2L * 24 * 60 * 60 * 1000 // 两天的毫秒数
                val currentTime = System.currentTimeMillis()

                // 检查当前时间戳与之前记录的差距是否超过两天
                if (currentTime - rejectTime > twoDaysInMillis) {
                    // 转准 Activity 去申请
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        MainActivity.REQUEST_POST_NOTIFICATIONS_CODE
                    )
                }
            } else {
                // 权限已经授予，启动前台服务
                val intent = Intent(activity, LongRunningService::class.java)
                intent.setAction("com.ch.bookboy.bookboy_flutter.service")
                activity.startForegroundService(intent)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the service is started as a foreground service, below that with plain
            // startService.
            activity.startForegroundService(Intent(activity, LongRunningService::class.java))
        } else {
            activity.startService(Intent(activity, LongRunningService::class.java))
        }
    }
}
