/*
 * Bridges a Flutter method channel to Android file actions: opening the system document picker at
 * a preset folder, sending a local file to another app through a chooser, and copying a file
 * opened through a VIEW intent into the external cache. register builds both channels and installs
 * a FilesPlugin as the method handler. The companion's channel fields are what invokeDocumentPath
 * and invokeExternalSharePath use later, so those calls send nothing until register has run.
 * Incoming content URIs pass through getDocumentFile, uriToFile and write, and end as a map with
 * "path" and "name" keys that is either returned as JSON or pushed to Dart.
 */
package com.ch.bookboy.bookboy_flutter

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import com.ch.bookboy.bookboy_flutter.utils.JsonUtils
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Handles calls on the files channel and keeps the activity used to start intents and to resolve
 * content.
 */
class FilesPlugin(private val activity: Activity) : MethodChannel.MethodCallHandler {

    /**
     * These fields hold the method names that onMethodCall compares with call.method by exact
     * string equality.
     */
    var wxDocuments = "wxDocuments"

    var qqDocuments = "qqDocuments"

    var allDocuments = "allDocuments"

    var shareFile = "shareFile"

    var externalShare = "externalShare"

    /**
     * Each picker branch replies success(null) once the picker has been launched, so this reply
     * never carries the chosen file; the picker's result goes to the activity under
     * MainActivity.REQUEST_OPEN_DIR_CODE.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // "com.tencent.mm/MicroMsg"微信
        if (call.method == wxDocuments) {
            val uri =
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.tencent.mm%2FMicroMsg%2FDownload")
            // Only the uri of the wrapped tree is used, as the picker's starting location.
            val documentFile = DocumentFile.fromTreeUri(activity, uri)!!
            intoDocuments(documentFile.uri)
            result.success(null)
        }
        // 进入qq中转文件夹
        else if (call.method == qqDocuments) {
            val uri =
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.tencent.mobileqq%2FTencent%2FQQfile_recv")
            val documentFile = DocumentFile.fromTreeUri(activity, uri)!!
            intoDocuments(documentFile.uri)
            result.success(null)
        }
        // 进入主目录
        else if (call.method == allDocuments) {
            // A document URI for the primary storage root, passed to the picker without a
            // DocumentFile wrapper.
            val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:")
            intoDocuments(uri)
            result.success(null)
        }
        // 获取分享的文档
        else if (call.method == externalShare) {
            // Reads the activity's current launch intent: null when it was not an ACTION_VIEW
            // intent or the copy failed, otherwise the map serialized to JSON.
            val map = getDocument(activity)
            if (map != null) {
                result.success(JsonUtils.beanToJson(map))
            } else {
                result.success(null)
            }
        }
        // 应用分享文件
        else if (call.method == shareFile) {
            // A missing or empty path shows a toast and replies BAD_ARGUMENTS, then returns before
            // shareFile, so no chooser opens.
            val path = call.argument<String>("path")
            // 空
            if (path.isNullOrEmpty()) {
                Toast.makeText(activity, "分享文件不能为空", Toast.LENGTH_LONG).show()
                result.error("BAD_ARGUMENTS", "分享文件不能为空", null)
                return
            }

            shareFile(path)
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException when the file is not under a path
     * configured for this authority; the wildcard type lets any receiving app appear in the
     * chooser.
     */
    private fun shareFile(filePath: String) {
        val shareInput = File(filePath)
        val contentUri =
            FileProvider.getUriForFile(
                activity.applicationContext,
                "com.ch.bookboy.bookboy_flutter.fileProvider",
                shareInput
            )
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, contentUri)
        intent.type = "*/*"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        activity.startActivity(Intent.createChooser(intent, "选择分享应用"))
    }

    /**
     * The INITIAL_URI extra only sets where the picker starts; any openable file type can be
     * chosen.
     */
    private fun intoDocuments(uri: Uri) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        intent.putExtra("android.provider.extra.INITIAL_URI", uri)
        activity.startActivityForResult(intent, MainActivity.REQUEST_OPEN_DIR_CODE)
    }

    companion object {

        private const val FILES_CHANNEL = "com.ch.bookboy/files_channel"

        private const val FILES_BASIC_CHANNEL = "com.ch.bookboy/basic_files_channel"
        
        var channel: MethodChannel? = null
        
        var basicMessageChannel: BasicMessageChannel<Any?>? = null

        // 用于接收外部应用传递来的路径相关信息
        var externalSharePath = "externalSharePath"

        /**
         * Sends the map as a JSON string; a null map or a channel that was never registered sends
         * nothing.
         */
        fun invokeDocumentPath(pathMap: Map<String, String>?) {
            if (pathMap != null) {
                basicMessageChannel?.send(JsonUtils.beanToJson(pathMap))
            }
        }

        /**
         * Unlike the externalShare branch, this passes the raw map rather than JSON, as the
         * argument of an externalSharePath call to Dart.
         */
        fun invokeExternalSharePath(activity: Activity, data: Uri?) {
            val pathMap = getDocumentFile(activity, data)
            if (pathMap != null) {
                channel?.invokeMethod(externalSharePath, pathMap)
            }
        }

        /**
         * 获取通过 VIEW 意图打开的文件
         */
        fun getDocument(activity: Activity): Map<String, String>? {
            val intent = activity.intent
            val action = intent.action ?: return null
            if (Intent.ACTION_VIEW == action) {
                return getDocumentFile(activity, intent.data)
            }
            return null
        }

        /**
         * The file name is the text after the last "/" of the decoded path, e.g.
         * "/document/primary%3ADownload%2Fa.pdf" decodes to "/document/primary:Download/a.pdf",
         * giving "a.pdf". Any exception, including an I/O failure during the copy, is logged and
         * becomes null.
         */
        private fun getDocumentFile(activity: Activity, uri: Uri?): Map<String, String>? {
            return try {
                val filePath: String =
                    Uri.decode(uri?.encodedPath)
                val fileName = filePath.substring(filePath.lastIndexOf("/") + 1)
                return if (uri != null) {
                    uriToFile(uri, fileName, activity)
                } else {
                    null
                }
            } catch (e: java.lang.Exception) {
                Log.e("com.ch.bookboy.bookboy", e.toString())
                null
            }
        }

        /**
         * 将uri转换为文件
         *
         * @param uri 输入uri
         * @return 文件路径与文件名
         */
        private fun uriToFile(uri: Uri, fileName: String?, activity: Activity): Map<String, String> {
            val resolver: ContentResolver = activity.contentResolver
            // An existing file with the same name is deleted and recreated, so a repeated copy
            // overwrites the earlier one.
            val file = File("${activity.externalCacheDir}/$fileName")
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
            val inputStream = resolver.openInputStream(uri)
            val fileOutputStream =
                FileOutputStream(file.path)
            // When the resolver gives no stream, the empty file stays and its path is still
            // returned.
            if (inputStream != null) {
                write(inputStream, fileOutputStream)
            } else {
                fileOutputStream.close()
            }
            // The reported name drops everything up to the last colon, e.g. "primary:a.pdf"
            // becomes "a.pdf"; a name without a colon is unchanged.
            var name = file.name
            try {
                val index: Int = name.lastIndexOf(":")
                if (index >= 0) {
                    name = file.name.substring(index + 1)
                }
            } catch (e: java.lang.Exception) {
                Log.e("com.ch.bookboy.bookboy", e.toString())
                e.printStackTrace()
            }
            return mapOf(Pair("path", file.absolutePath), Pair("name", name))
        }

        private fun write(
            input: InputStream,
            output: OutputStream
        ) {
            // Copies in 1 MiB chunks until read returns -1; the finally block closes both streams
            // even when a read or write throws, so callers must not reuse them.
            val buffer = ByteArray(1024 * 1024)
            var bytesRead: Int
            try {
                while (input.read(buffer).also { bytesRead = it } >= 0) {
                    output.write(buffer, 0, bytesRead)
                }
                output.flush()
            } finally {
                input.close()
                output.close()
            }
        }

        /**
         * Each call replaces both channels and creates a new handler bound to the given activity;
         * the basic channel's StandardMessageCodec delivers the JSON as a Dart string.
         */
        fun register(flutterEngine: FlutterEngine, activity: Activity) {
            channel = MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger, FILES_CHANNEL
            )
            basicMessageChannel = BasicMessageChannel(flutterEngine.dartExecutor, FILES_BASIC_CHANNEL, StandardMessageCodec.INSTANCE)
            val filesPlugin = FilesPlugin(activity)
            channel?.setMethodCallHandler(filesPlugin)
        }
    }
}
