/*
 * A capture pipeline with no behavior of its own; ActivityLifecycleIntegration builds one from the
 * same options and otel manager and passes it to its base class.
 */
package com.tordenix.rum.android.sdk.activity;

import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.pipeline.CapturePipeline;

/**
 * @hide
 */
public class ViewIntegration extends CapturePipeline {
  public ViewIntegration(SdkOptions options, OtelManager otel) {
    super(options, otel);
  }
}
