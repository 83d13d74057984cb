/*
 * Sends span batches over HttpURLConnection from one shared instance. setUrl and addHeader
 * configure it. Each export then makes one blocking POST of the whole batch and succeeds only on a
 * 2xx reply.
 */
package com.tordenix.rum.android.sdk.export;

import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.util.AssetReader;

import io.opentelemetry.exporter.internal.otlp.traces.TraceRequestMarshaler;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Posts spans to the upload address as OTLP/JSON. The export fails when the post does, so the disk
 * reader keeps the batch for a later try.
 */
public class UploadSpanExporter implements SpanExporter {
  public static final String TAG = "UploadSpanExporter";
  public static final int TIMEOUT_MS = 15000;

  public static final UploadSpanExporter INSTANCE = new UploadSpanExporter();

  public String url;
  /**
   * Concurrent so that addHeader can run during an export; a second value for a name replaces the
   * first, and the change applies from the next request.
   */
  public final Map<String, String> headers = new ConcurrentHashMap<>();

  public static UploadSpanExporter getInstance() {
    return INSTANCE;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void addHeader(String name, String value) {
    headers.put(name, value);
  }

  @Override
  public CompletableResultCode export(Collection<SpanData> spans) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      connection.setRequestProperty("Content-Type", "application/json");
      // Set after the content type, so a header named Content-Type given here overrides it.
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      // The body stream is closed before the reply is read.
      try (OutputStream out = connection.getOutputStream()) {
        TraceRequestMarshaler.create(spans).writeJsonTo(out);
      }
      int code = connection.getResponseCode();
      // For example, 200 or 204 count as success, while a 304 or a 500 fails the batch.
      if (code < 200 || code >= 300) {
        Logger.warning(TAG, "upload of %d spans failed, status: %d", spans.size(), code);
        return CompletableResultCode.ofFailure();
      }
      Logger.debug(TAG, "uploaded %d spans, reply: %s", spans.size(),
          AssetReader.readText(connection.getInputStream(), null));
      return CompletableResultCode.ofSuccess();
    } catch (IOException e) {
      // Timeouts after 15 s and refused connections also end as a failure.
      Logger.warning(TAG, "upload of %d spans failed: %s", spans.size(), e.toString());
      return CompletableResultCode.ofFailure();
    } finally {
      // Runs on every path, including after a failure.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  public CompletableResultCode flush() {
    // Exports are synchronous and nothing is queued, so flush and shutdown succeed at once.
    return CompletableResultCode.ofSuccess();
  }

  @Override
  public CompletableResultCode shutdown() {
    return CompletableResultCode.ofSuccess();
  }
}
