/*
 * Builds one controller per platform view Flutter requests, sharing the plugin's messenger and
 * passing the decoded creation arguments through.
 */
package com.brilelor.ysm_webview

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class CustomWebViewFactory(private val messenger: BinaryMessenger) : 
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments that are not a map become null, so the controller skips initial loading.
        val creationParams = args as? Map<String?, Any?>
        return CustomWebViewController(context, messenger, viewId, creationParams)
    }
}
