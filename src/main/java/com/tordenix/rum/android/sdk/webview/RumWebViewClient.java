/*
 * Intercepts main-frame http(s) GET page loads in a WebView and fetches each page itself with
 * ResourceFetcher. When the answer is a 2xx HTML document, it returns a copy whose body has the
 * hook script added by InjectHelper. Other requests, and fetches that yield no response, go back
 * to the default WebViewClient handling, which lets the WebView load them itself. The delegate is
 * only stored here.
 */
package com.tordenix.rum.android.sdk.webview;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenix.rum.android.sdk.inject.InjectHelper;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.util.AssetReader;

import java.io.InputStream;

public class RumWebViewClient extends WebViewClient {

  public static final String TAG = "AlrRumWebViewClient";

  public RumWebViewDelegate delegate;

  public RumWebViewClient(RumWebViewDelegate delegate) {
    this.delegate = delegate;
  }

  /**
   * WebView calls this on a background thread, so the blocking fetch and the full-body read do not
   * hold up the UI thread. The checks run from cheapest to costliest: URL, scheme, frame and
   * method, then the network fetch.
   */
  @Override
  public WebResourceResponse shouldInterceptRequest(
      WebView view, WebResourceRequest webResourceRequest) {
    Logger.verbose(TAG, "<shouldInterceptRequest>. start");
    Uri url = webResourceRequest.getUrl();
    if (url == null) {
      Logger.warning(TAG, "<shouldInterceptRequest>. url is null");
      return super.shouldInterceptRequest(view, webResourceRequest);
    }
    String scheme = url.getScheme();
    if (scheme == null) {
      Logger.warning(TAG, "<shouldInterceptRequest>. scheme is null");
      return super.shouldInterceptRequest(view, webResourceRequest);
    }
    // The prefix test accepts both http and https; other schemes, such as file or data, are left
    // to the WebView.
    if (!scheme.toLowerCase().startsWith("http")) {
      Logger.debug(
          TAG,
          "<shouldInterceptRequest>. only support http(s) scheme, request: %s",
          url.toString());
      return super.shouldInterceptRequest(view, webResourceRequest);
    }
    // Only top-level documents are fetched here; iframes and subresources are loaded by the
    // WebView.
    if (!webResourceRequest.isForMainFrame()) {
      Logger.verbose(
          TAG,
          "<shouldInterceptRequest>. not main frame, request: %s",
          url.toString());
      return super.shouldInterceptRequest(view, webResourceRequest);
    }
    if (!"GET".equalsIgnoreCase(webResourceRequest.getMethod())) {
      Logger.debug(
          TAG,
          "<shouldInterceptRequest>. request method is not 'GET'. method:%s, request: %s",
          webResourceRequest.getMethod(),
          url.toString());
      return super.shouldInterceptRequest(view, webResourceRequest);
    }
    WebResourceResponse response = ResourceFetcher.fetch(webResourceRequest);
    if (response == null) {
      Logger.debug(
          TAG,
          "<shouldInterceptRequest> response is null, request: %s",
          url.toString());
      return super.shouldInterceptRequest(view, webResourceRequest);
    }

    // Only 2xx codes count as success, so a 404 page or a 304, for example, is passed through
    // without injection.
    boolean isSuccess = response.getStatusCode() >= 200 && response.getStatusCode() < 300;
    // A match on html covers text/html and also types such as application/xhtml+xml.
    boolean isHtml = response.getMimeType().toLowerCase().contains("html");
    if (isSuccess && isHtml) {
      Logger.verbose(
          TAG,
          "<shouldInterceptRequest> injecting js for successful HTML response. request: %s",
          url.toString());
      // Declared outside the try so the catch can tell whether the body had already been read into
      // text.
      String htmlContent = null;
      try {
        htmlContent =
            AssetReader.readText(response.getData(), response.getEncoding());
        String injectedHtml = InjectHelper.injectHook(view.getContext(), htmlContent);
        InputStream newDataStream = AssetReader.toInputStream(injectedHtml);
        Logger.debug(
            TAG, "<shouldInterceptRequest> injected js for request: %s", url.toString());

        // The body is now UTF-8, as toInputStream writes it. Status, reason and headers are copied
        // from the fetched response.
        return new WebResourceResponse(
            response.getMimeType(),
            "UTF-8",
            response.getStatusCode(),
            response.getReasonPhrase(),
            response.getResponseHeaders(),
            newDataStream);
      } catch (Throwable t) {
        Logger.warning(
            TAG,
            "<shouldInterceptRequest> failed to read or inject HTML content. request: %s, error: %s",
            url.toString(),
            t.getMessage());
        // The fetched body has been read: its text, now UTF-8, is what is returned below.
        if (htmlContent != null) {
          response.setData(AssetReader.toInputStream(htmlContent));
          response.setEncoding("UTF-8");
        }
      }
    }

    Logger.debug(
        TAG,
        "<shouldInterceptRequest> skipping injection for non-HTML or failed response. success: %b, isHtml: %b, request: %s",
        isSuccess,
        isHtml,
        url.toString());

    // Reached for non-2xx or non-HTML responses and after a failed injection; the fetched status,
    // headers and body stream are returned in a new response.
    return new WebResourceResponse(
        response.getMimeType(),
        response.getEncoding(),
        response.getStatusCode(),
        response.getReasonPhrase(),
        response.getResponseHeaders(),
        response.getData());
  }

  /**
   * Same injection as in shouldInterceptRequest, for callers that already hold the page text.
   */
  public String injectScript(Context context, String originHtml) {
    return InjectHelper.injectHook(context, originHtml);
  }

  public String wrapScript(String jsHook, String originHtml) {
    return InjectHelper.prependToHead(jsHook, originHtml);
  }
}
