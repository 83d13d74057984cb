/*
 * Holds one OtelManager in a static field; register overwrites it, and it stays null before the
 * first call.
 */
package com.tordenix.rum.android.sdk.export;

import com.tordenix.rum.android.sdk.otel.OtelManager;

/**
 * Keeps the manager whose tracer provider owns the exporters.
 */
public class ExporterRegistry {
  public static OtelManager manager;

  public static void register(OtelManager otelManager) {
    manager = otelManager;
  }
}
