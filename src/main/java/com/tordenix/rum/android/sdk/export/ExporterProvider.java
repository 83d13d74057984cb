/*
 * Supplies a single logging exporter: getExporter always returns the same static instance.
 */
package com.tordenix.rum.android.sdk.export;

import com.tordenix.rum.android.sdk.logging.Logger;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.Collection;

/**
 * Holds the one shared exporter that writes every exported span to the SDK log.
 */
public class ExporterProvider {
  public static final String TAG = "SpanLog";

  /**
   * Created when the class is loaded and never replaced.
   */
  public static final SpanExporter EXPORTER = new SpanExporter() {
    @Override
    public CompletableResultCode export(Collection<SpanData> spans) {
      for (SpanData span : spans) {
        // Logs only at debug level, with name, ids and attributes per span; the batch is reported
        // as exported whatever the logger does.
        Logger.debug(TAG, "span: %s, traceId: %s, spanId: %s, attributes: %s", span.getName(),
            span.getTraceId(), span.getSpanId(), span.getAttributes());
      }
      return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode flush() {
      // Nothing is buffered, so flush and shutdown complete at once.
      return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode shutdown() {
      return CompletableResultCode.ofSuccess();
    }
  };

  public static SpanExporter getExporter() {
    return EXPORTER;
  }
}
