/*
 * Specializes CapturePipeline without adding behavior; the constructor only forwards the SDK
 * options and OtelManager to it.
 */
package com.tordenix.rum.android.sdk.webview;

import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.pipeline.CapturePipeline;
import com.tordenix.rum.android.sdk.otel.OtelManager;

public class WebViewSession extends CapturePipeline {
  public WebViewSession(
      SdkOptions sdk, OtelManager otelManager) {
    super(sdk, otelManager);
  }
}
