package com.tordenix.rum.android.sdk.webview;

/**
 * Marks the owner of a WebView that RumWebViewClient serves; the client keeps it and needs nothing
 * from it.
 */
public interface RumWebViewDelegate {
}
