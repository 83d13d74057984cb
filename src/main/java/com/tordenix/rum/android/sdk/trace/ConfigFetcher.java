/*
 * Fetches the remote config over HTTP when a span named CONFIG_SPAN_NAME reaches this exporter, so
 * the end of that span triggers the request. Builder copies its header map, so later addHeader
 * calls do not change a fetcher already built. export only schedules fetch on ThreadPool and
 * reports success at once. fetch sends a GET with the fixed headers and hands the body or an error
 * text to the listener as a "config" or "error" event. flush and shutdown return success at once
 * without waiting for a fetch in progress.
 */
package com.tordenix.rum.android.sdk.trace;

import com.tordenix.rum.android.sdk.env.ThreadPool;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.util.AssetReader;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An exporter that fetches the remote config whenever the config span ends; every other span is
 * ignored. The request runs on the shared thread pool and its outcome goes to the listener.
 */
public class ConfigFetcher implements SpanExporter {
  public static final String TAG = "ConfigFetcher";
  public static final String CONFIG_SPAN_NAME = "alr-config-span";
  /**
   * In milliseconds, applied separately to connecting and to reading.
   */
  public static final int TIMEOUT_MS = 15000;

  public interface ResponseListener {
    /**
     * Receives "config" with the response body or "error" with a message.
     */
    default void onEvent(String event, String data) {
      // Events other than "config" and "error" are dropped without a log. An implementer may
      // override onEvent or only onHandleResponse, whose default just logs the error.
      if ("config".equals(event)) {
        onHandleResponse(data, null);
      } else if ("error".equals(event)) {
        onHandleResponse(null, data);
      }
    }

    default void onHandleResponse(String config, String error) {
      Logger.debug(TAG, "config response not handled, error: %s", error);
    }
  }

  public final String url;
  public final ResponseListener listener;
  public final Map<String, String> headers;

  public ConfigFetcher(String url, ResponseListener listener, Map<String, String> headers) {
    this.url = url;
    this.listener = listener;
    this.headers = headers;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    public String url;
    public ResponseListener listener;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public Builder setUrl(String url) {
      this.url = url;
      return this;
    }

    public Builder setListener(ResponseListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder addHeader(String name, String value) {
      headers.put(name, value);
      return this;
    }

    public ConfigFetcher build() {
      // The copy detaches the fetcher from the builder, so headers added afterwards do not reach
      // it. LinkedHashMap keeps insertion order, so headers are set on the request in the order
      // they were added.
      return new ConfigFetcher(url, listener, new LinkedHashMap<>(headers));
    }
  }

  @Override
  public CompletableResultCode export(Collection<SpanData> spans) {
    for (SpanData span : spans) {
      if (CONFIG_SPAN_NAME.equals(span.getName())) {
        // Each config span in the batch schedules its own fetch, so a batch with two such spans
        // makes two requests. Returning success right away means the export pipeline never waits
        // on the network.
        ThreadPool.execute(this::fetch);
      }
    }
    return CompletableResultCode.ofSuccess();
  }

  public final void fetch() {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      // getResponseCode sends the request, so an unreachable host or a timeout surfaces here as an
      // IOException and goes to the catch.
      int code = connection.getResponseCode();
      // Any status outside 200..299, including 304, counts as a failure and reaches the listener
      // as "error" with the code in the message.
      if (code < 200 || code >= 300) {
        Logger.warning(TAG, "config request failed, status: %d", code);
        listener.onEvent("error", "config request failed, status: " + code);
        return;
      }
      // The body is decoded as UTF-8 whatever charset the server declares, and readText closes the
      // stream.
      String body = AssetReader.readText(connection.getInputStream(), null);
      Logger.verbose(TAG, "config received: %s", body);
      listener.onEvent("config", body);
    } catch (IOException e) {
      Logger.warning(TAG, "config request failed: %s", e.toString());
      listener.onEvent("error", e.toString());
    } finally {
      if (connection != null) {
        // Runs on every path, including the early return for a bad status.
        connection.disconnect();
      }
    }
  }

  @Override
  public CompletableResultCode flush() {
    return CompletableResultCode.ofSuccess();
  }

  @Override
  public CompletableResultCode shutdown() {
    return CompletableResultCode.ofSuccess();
  }
}
