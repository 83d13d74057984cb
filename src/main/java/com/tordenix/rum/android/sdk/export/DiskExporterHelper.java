/*
 * Keeps one exporter in a static field for other code to read; setExporter replaces any earlier
 * one, and the field is null until it is called.
 */
package com.tordenix.rum.android.sdk.export;

import io.opentelemetry.sdk.trace.export.SpanExporter;

/**
 * Keeps the exporter that uploads the span batches stored on disk.
 */
public class DiskExporterHelper {
  public static SpanExporter exporter;

  public static void setExporter(SpanExporter diskExporter) {
    exporter = diskExporter;
  }
}
