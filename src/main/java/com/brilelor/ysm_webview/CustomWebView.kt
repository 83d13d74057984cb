/*
 * Hosts web content for a Flutter platform view and carries messages from page script to Dart.
 * Construction turns on JavaScript and installs the RUM client and bridge. setMethodChannel
 * supplies the channel. Each name given to registerJsCallableFunctions becomes a page object whose
 * postMessage is handed to the main thread and invoked on that channel. Messages that arrive while
 * no channel is set are dropped.
 */
package com.brilelor.ysm_webview

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.tordenix.rum.android.sdk.options.SdkOptions
import com.tordenix.rum.android.sdk.webview.JsBridge
import com.tordenix.rum.android.sdk.webview.RumWebViewClient
import com.tordenix.rum.android.sdk.webview.RumWebViewDelegate
import io.flutter.plugin.common.MethodChannel

/**
 * The WebView behind one platform view. Page script reaches Dart through the functions registered
 * with registerJsCallableFunctions, on the view's method channel. Its pages are monitored: the RUM
 * client fetches http(s) pages and injects the web SDK, which reports through the RUM bridge.
 */
@SuppressLint("SetJavaScriptEnabled")
class CustomWebView(context: Context) : WebView(context), RumWebViewDelegate {

    private var methodChannel: MethodChannel? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        settings.javaScriptEnabled = true
        webViewClient = RumWebViewClient(this)
        addJavascriptInterface(JsBridge(SdkOptions.getInstance(), this), JsBridge.TAG)
    }

    fun setMethodChannel(channel: MethodChannel) {
        methodChannel = channel
    }

    /**
     * Loads a file from the app's assets, e.g. "web/index.html".
     */
    fun loadAssetFile(path: String) {
        loadUrl("file:///android_asset/$path")
    }

    /**
     * Relative links in html resolve against baseUrl, and no history URL is given.
     */
    fun loadHtmlData(html: String, baseUrl: String) {
        loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
    }

    /**
     * Exposes each name to page script as window.<name>; the page calls
     * <name>.postMessage(message) and Dart receives invokeMethod(name, message). Like every
     * JavaScript interface, the names are there from the next page load on.
     */
    fun registerJsCallableFunctions(names: List<String>) {
        for (name in names) {
            // A repeated name replaces the object registered earlier under that name.
            addJavascriptInterface(JsCallableFunction(name), name)
        }
    }

    inner class JsCallableFunction(private val name: String) {
        /**
         * Called on the WebView's JavaScript thread; the channel is used on the main thread.
         */
        @JavascriptInterface
        fun postMessage(message: String?) {
            // The channel is read when the post runs, so a channel set after the page loaded still
            // gets later messages; a null message reaches Dart as null.
            mainHandler.post { methodChannel?.invokeMethod(name, message) }
        }
    }
}
