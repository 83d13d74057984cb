/*
 * Hosts the Flutter UI and bridges it to Android. configureFlutterEngine must run before Dart can
 * call anything: it wires three inline channels (store detection, store jump, file opening),
 * registers SystemPlugin, FilesPlugin, NotificationPlugin and a platform view factory. Later
 * Android callbacks feed results back into those plugins: onNewIntent forwards notification taps
 * and shared data, while onActivityResult and onRequestPermissionsResult branch on the companion's
 * request codes. A refused notification permission is timestamped in MyPrefs, which SystemPlugin
 * reads to throttle re-requests, and onDestroy stops the LongRunningService that the permission
 * paths start.
 */
package com.ch.bookboy.bookboy_flutter

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.brilelor.ysm_webview.CustomWebViewFactory
import com.ch.bookboy.bookboy_flutter.notification.XNotificationManager
import com.ch.bookboy.bookboy_flutter.service.LongRunningService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {
    /**
     * Request codes matched in the result callbacks below; SystemPlugin passes
     * REQUEST_POST_NOTIFICATIONS_CODE when asking for notification permission, so the values must
     * stay distinct for each branch to recognise its flow.
     */
    companion object {
        val TAG = "com.ch.bookboy.bookboy"
        val REQUEST_PERMISSION_CODE = 101
        val REQUEST_FOR_DIR_CODE = 102
        val REQUEST_OPEN_DIR_CODE = 103
        val REQUEST_POST_NOTIFICATIONS_CODE = 104
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val activity = this@MainActivity
        val GET_MARKET_CHANNEL = "com.ch.bookboy/get_market_channel"
        // Answers get_market with the first installed store package from a fixed priority list
        // checked top to bottom, so a device with several stores reports only the earliest match;
        // an empty string, not an error, means none is installed.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, GET_MARKET_CHANNEL).setMethodCallHandler { call, res ->
            if (call.method == "get_market") {
                if (isAppInstalled(activity, "com.huawei.appmarket")) {
                    // 华为
                    res.success("com.huawei.appmarket");
                } else if (isAppInstalled(activity, "com.xiaomi.market")) {
                    // 小米
                    res.success("com.xiaomi.market");
                } else if (isAppInstalled(activity, "com.oppo.market")) {
                    // oppo
                    res.success("com.oppo.market");
                } else if (isAppInstalled(activity, "com.heytap.market")) {
                    // oppo
                    res.success("com.heytap.market");
                } else if (isAppInstalled(activity, "com.bbk.appstore")) {
                    // vivo
                    res.success("com.bbk.appstore");
                } else if (isAppInstalled(activity, "com.hihonor.appmarket")) {
                    // 荣耀
                    res.success("com.hihonor.appmarket");
                } else {
                    res.success("");
                }
            } else {
                res.notImplemented()
            }
        }

        // 跳转应用市场通道
        val JUMP_MARKET_CHANNEL = "com.ch.bookboy/jump_market_channel"
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, JUMP_MARKET_CHANNEL).setMethodCallHandler { call, res ->
            var packageName = ""
            // The argument picks which store app handles the link, while the market URI always
            // points at this app's own listing; a non-String argument launches nothing, yet any
            // jump_market call still reports success below.
            if (call.method == "jump_market" && call.arguments is String) {
                packageName = call.arguments as String;
                val uri = Uri.parse("market://details?id=com.ch.bookboy.bookboy_flutter")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setPackage(packageName)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
            }
            if (call.method == "jump_market") {
                res.success(null)
            } else {
                res.notImplemented()
            }
        }

        // 文件打开通道
        val FILE_OPENER_CHANNEL = "com.ch.bookboy/file_opener_channel"
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, FILE_OPENER_CHANNEL)
            .setMethodCallHandler { call, result ->
                if (call.method == "openFile") {
                    val filePath = call.argument<String>("filePath")
                    val mimeType = call.argument<String>("mimeType")

                    // Both keys are required; a missing or empty value fails fast with
                    // BAD_ARGUMENTS before the file system is touched.
                    if (filePath.isNullOrEmpty() || mimeType.isNullOrEmpty()) {
                        result.error("BAD_ARGUMENTS", "参数缺失", null)
                        return@setMethodCallHandler
                    }

                    // openFileNative folds every failure, such as a missing file or no app for the
                    // MIME type, into false, which is reported to Dart as OPEN_FAILED.
                    val success = openFileNative(filePath, mimeType)
                    if (success) {
                        result.success(true)
                    } else {
                        result.error("OPEN_FAILED", "无法调用系统程序打开该文件", null)
                    }
                } else {
                    result.notImplemented()
                }
            }

        //配置系统入口
        SystemPlugin.register(flutterEngine.dartExecutor.binaryMessenger, activity)
        //文件操作
        FilesPlugin.register(flutterEngine, activity)
        // 通知栏
        NotificationPlugin.register(flutterEngine, activity)
        // WebView 平台视图
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "ysm_webview", CustomWebViewFactory(flutterEngine.dartExecutor.binaryMessenger))
    }

    /**
     * Shares the file through a content URI whose authority is the package name plus
     * .fileProvider; that authority must match a FileProvider declared in the manifest and the
     * file must lie under one of its configured paths, otherwise getUriForFile throws and the
     * method returns false. The read grant lets the receiving viewer open the URI.
     */
    private fun openFileNative(filePath: String, mimeType: String): Boolean {
        return try {
            val file = File(filePath)
            if (!file.exists()) {
                return false
            }

            val authority = "$packageName.fileProvider"
            val uri = FileProvider.getUriForFile(this, authority, file)

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // 关键
            }
            startActivity(intent)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // 判断是否安装
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        return try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    // 通知交互
    fun enableNotification(context: Context) {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, context.applicationInfo.uid)
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
            context.startActivity(intent)
        } catch (e: Exception) {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri =
                Uri.fromParts("package", context.packageName, null)
            intent.data = uri
            context.startActivity(intent)
        }
    }

    /**
     * A tap on the progress notification is recognised by its action, forwarded to Dart and
     * nothing else is done; any other intent carrying data is treated as shared content.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.e(TAG, "MainActivity.onNewIntent() -> data: ${intent.data}")
        if (XNotificationManager.clickAction == intent.action) {
            NotificationPlugin.sendProgressClick()
            return
        } else {
            // 处理共享通道
            if (intent.data != null) {
                // Replacing the activity's intent before getDocument means anything that reads
                // activity.intent sees this new data rather than the launch intent.
                activity.intent = intent
                val document = FilesPlugin.getDocument(activity);
                FilesPlugin.invokeDocumentPath(document)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission state is re-read with checkSelfPermission instead of grantResults, and the
        // outcome is only logged: from Android 13 the media-images permission counts as storage
        // access, below that both read and write external storage must be granted.
        if (requestCode == REQUEST_PERMISSION_CODE) { // file
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // 针对 Android 13 及以上版本的权限检查
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_MEDIA_IMAGES
                    )
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    Log.i(TAG, "存储/媒体权限获取成功")
                } else {
                    Log.e(TAG, "存储/媒体权限获取失败")
                }
            } else {
                // 针对 Android 12 及以下版本的权限检查
                if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    Log.i(TAG, "存储/媒体权限获取成功")
                } else {
                    Log.e(TAG, "存储/媒体权限获取失败")
                }
            }
        }
        // Granted starts the long-running service, as a foreground service from API 26; denied
        // records the current time so SystemPlugin skips asking again for two days.
        if (requestCode == REQUEST_POST_NOTIFICATIONS_CODE) {
            // 检查权限是否已经授予
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 权限被授予，启动前台服务
                    startForegroundService(
                        Intent(
                            this,
                            LongRunningService::class.java
                        )
                    )
                } else {
                    startService(
                        Intent(
                            this,
                            LongRunningService::class.java
                        )
                    )
                }
            } else {
                // 权限被拒绝，记录当前时间戳
                Log.e(TAG, "通知权限获取失败")
                // File name MyPrefs and key NOTIFICATION_PERMISSION_REJECT_TIME must match what
                // SystemPlugin.foregroundSetting reads; apply() writes in the background but the
                // in-memory value updates at once.
                val sharedPreferences: SharedPreferences =
                    getSharedPreferences("MyPrefs", MODE_PRIVATE)
                val editor: SharedPreferences.Editor = sharedPreferences.edit()
                editor.putLong(
                    "NOTIFICATION_PERMISSION_REJECT_TIME",
                    System.currentTimeMillis()
                )
                editor.apply()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e(TAG, "MainActivity.onActivityResult() -> requestCode: $requestCode, data: ${data?.data}")

        // On Android 11 and later this only logs whether all-files access was granted; on older
        // versions a REQUEST_PERMISSION_CODE result matches no branch of this chain.
        if (requestCode == REQUEST_PERMISSION_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                Log.e(TAG, "存储权限获取成功")
            } else {
                Log.e(TAG, "存储权限获取失败")
            }
        } else if (requestCode == REQUEST_FOR_DIR_CODE) {
            // A cancelled picker returns no data, so nothing is persisted.
            var uri: Uri = data?.data ?: return;
            // Persisting the grant keeps access to the chosen directory across restarts; only the
            // read and write bits the returned intent actually carries are requested, so flags
            // with only read set persist read access alone.
            contentResolver.takePersistableUriPermission(
                uri, data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            ) // 永久保存权限
            Log.e(TAG, "权限保存成功")
        } else if (requestCode == REQUEST_OPEN_DIR_CODE) {
            // The URI may be null when the picker was cancelled; FilesPlugin receives it as is.
            FilesPlugin.invokeExternalSharePath(this, data?.data)
        }
    }

    /**
     * Stops the notification service so that it ends together with the activity.
     */
    override fun onDestroy() {
        stopService(Intent(this, LongRunningService::class.java)) // 结束通知
        super.onDestroy()
    }

}
