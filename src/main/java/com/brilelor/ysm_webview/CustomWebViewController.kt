/*
 * Hosts a CustomWebView inside a Flutter platform view and drives it from Dart over a method
 * channel that belongs to this view alone. Construction wires the channel both ways: the
 * controller handles incoming calls, and the web view is handed the same channel. Creation
 * parameters may start an initial load. onMethodCall dispatches on the method name, checks
 * required arguments and answers each call, and dispose detaches the channel before destroying the
 * view.
 */
package com.brilelor.ysm_webview

import android.content.Context
import android.view.View

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class CustomWebViewController(
    private val context: Context,
    private val messenger: BinaryMessenger,
    private val viewId: Int,
    creationParams: Map<String?, Any?>?
) : PlatformView, MethodChannel.MethodCallHandler {
    
    /**
     * Created eagerly with the controller; getView returns this same instance for the view's whole
     * lifetime.
     */
    private val webView: CustomWebView = CustomWebView(context)
    /**
     * The name carries viewId, so view 3 listens on "ysm_webview_3" and calls meant for different
     * views never cross.
     */
    private val methodChannel: MethodChannel = MethodChannel(messenger, "ysm_webview_$viewId")
    
    init {
        // Set up method channel
        methodChannel.setMethodCallHandler(this)
        // Done before any initial load, so the web view already holds the channel when content
        // starts loading.
        webView.setMethodChannel(methodChannel)
        
        // Handle creation parameters
        creationParams?.let { params ->
            val initialUrl = params["initialUrl"]
            if (initialUrl is String) {
                webView.loadUrl(initialUrl)
            }
        }

        // If both initialUrl and initialAssetFile are strings, both loads are issued in this order
        // and the asset load comes last; values that are not strings are ignored.
        creationParams?.let { params ->
            val initialAssetFile = params["initialAssetFile"]
            if (initialAssetFile is String) {
                webView.loadAssetFile(initialAssetFile)
            }
        }
    }
    
    override fun getView(): View {
        return webView
    }
    
    override fun dispose() {
        // Clearing the handler first keeps late channel calls from reaching a web view that has
        // been destroyed.
        methodChannel.setMethodCallHandler(null)
        webView.destroy()
    }
    
    /**
     * Each branch answers result once; a missing required argument yields an INVALID_ARGUMENT
     * error instead of throwing.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadUrl" -> {
                val url = call.argument<String>("url")
                if (url != null) {
                    webView.loadUrl(url)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "URL is required", null)
                }
            }
            "loadHtmlData" -> {
                val htmlData = call.argument<String>("htmlData")
                val baseUrl = call.argument<String>("baseUrl")
                if (htmlData != null) {
                    // Without a baseUrl, relative references such as "img/a.png" resolve against
                    // the app's bundled asset folder.
                    webView.loadHtmlData(htmlData, baseUrl ?: "file:///android_asset/")
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "HTML data is required", null)
                }
            }
            "loadAssetFile" -> {
                val assetPath = call.argument<String>("assetPath")
                if (assetPath != null) {
                    webView.loadAssetFile(assetPath)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "Asset path is required", null)
                }
            }
            "registerJsCallableFunctions" -> {
                val functionNames = call.argument<List<String>>("functionNames")
                if (functionNames != null) {
                    webView.registerJsCallableFunctions(functionNames)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "Function names are required", null)
                }
            }
            "evaluateJavascript" -> {
                val script = call.argument<String>("script")
                if (script != null) {
                    // The reply is deferred until the script finishes, and the callback's value is
                    // passed to Dart unchanged.
                    webView.evaluateJavascript(script) { returnValue ->
                        result.success(returnValue)
                    }
                } else {
                    result.error("INVALID_ARGUMENT", "Script is required", null)
                }
            }
            "canGoBack" -> {
                result.success(webView.canGoBack())
            }
            "goBack" -> {
                // Returns false rather than an error when there is no history behind, so Dart
                // learns whether navigation happened.
                if (webView.canGoBack()) {
                    webView.goBack()
                    result.success(true)
                } else {
                    result.success(false)
                }
            }
            "canGoForward" -> {
                result.success(webView.canGoForward())
            }
            "goForward" -> {
                if (webView.canGoForward()) {
                    webView.goForward()
                    result.success(true)
                } else {
                    result.success(false)
                }
            }
            "reload" -> {
                webView.reload()
                result.success(null)
            }
            "getUrl" -> {
                // Null when nothing has loaded yet, and Dart receives null in that case.
                val url = webView.url
                result.success(url)
            }
            else -> {
                // Unknown method names surface on the Dart side as a MissingPluginException.
                result.notImplemented()
            }
        }
    }
}
