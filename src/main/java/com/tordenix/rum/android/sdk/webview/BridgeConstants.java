/*
 * Shared constants for the WebView bridge: a DEBUG flag, the bridge package name and a
 * distribution string.
 */
package com.tordenix.rum.android.sdk.webview;

public final class BridgeConstants {

  public static final boolean DEBUG = false;

  // bridge package
  public static final String BRIDGE_PACKAGE = "com.tordenix.rum.capture.webview";

  public static final String DISTRIBUTION = "distribute";
}
