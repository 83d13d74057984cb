/*
 * Performs a WebView request with HttpURLConnection and wraps the whole reply in a
 * WebResourceResponse held in memory. It copies the request headers, parses Content-Type into a
 * mime type and a charset, copies the other response headers and reads the body fully before
 * returning. Any IOException or IllegalArgumentException, including the constructor rejecting the
 * status or the reason, is logged and turns into null.
 */
package com.tordenix.rum.android.sdk.webview;

import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.tordenix.rum.android.sdk.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads a WebView request itself so its page can be changed before the WebView gets it.
 */
public class ResourceFetcher {
  public static final String TAG = "ResourceFetcher";

  /**
   * GETs the request's URL with its headers. Returns null when the fetch fails or the reply cannot
   * be handed to a WebView (WebResourceResponse rejects 3xx statuses and empty reasons); the
   * WebView then loads the URL itself.
   */
  public static WebResourceResponse fetch(WebResourceRequest request) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
      connection.setRequestMethod("GET");
      for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      int status = connection.getResponseCode();
      String reason = connection.getResponseMessage();

      // "text/html; charset=utf-8" gives mime "text/html" and charset "utf-8".
      String mimeType = "application/octet-stream";
      String charset = "UTF-8";
      String contentType = connection.getContentType();
      if (contentType != null) {
        String[] parts = contentType.split(";");
        // Without a charset parameter the default "UTF-8" stays. The mime part is used as given,
        // not lowercased, and quotes around the charset are stripped, so charset="ISO-8859-1"
        // gives ISO-8859-1.
        mimeType = parts[0].trim();
        for (int i = 1; i < parts.length; i++) {
          String param = parts[i].trim();
          if (param.toLowerCase().startsWith("charset=")) {
            charset = param.substring("charset=".length()).replace("\"", "").trim();
          }
        }
      }

      // Content-Type is left out: the response carries its mime type and charset itself.
      Map<String, String> responseHeaders = new HashMap<>();
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
        // The status line appears in getHeaderFields under a null key and is skipped here.
        // Repeated headers are joined, so two Set-Cookie values become one string separated by ",
        // ".
        if (header.getKey() != null && !"Content-Type".equalsIgnoreCase(header.getKey())) {
          responseHeaders.put(header.getKey(), TextUtils.join(", ", header.getValue()));
        }
      }

      // getInputStream throws for statuses of 400 and above, so the error stream is read in that
      // case. The error stream may be null when the server sent no body, which gives an empty
      // body.
      InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      if (body != null) {
        try (InputStream in = body) {
          byte[] buffer = new byte[8192];
          int n;
          while ((n = in.read(buffer)) != -1) {
            data.write(buffer, 0, n);
          }
        }
      }
      // The body is already fully in memory, so the connection can be disconnected in finally
      // before the WebView reads the response.
      return new WebResourceResponse(mimeType, charset, status, reason, responseHeaders,
          new ByteArrayInputStream(data.toByteArray()));
    } catch (IOException | IllegalArgumentException e) {
      Logger.warning(TAG, "fetch failed, url: %s, error: %s", request.getUrl(), e.toString());
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
