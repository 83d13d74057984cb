/*
 * Checks the page bridge of the app's web view. Event batches posted through the JavaScript
 * interface become spans, and bad batches are dropped with a warning. Config requests are answered
 * by running script in the page. Top-level GET pages are fetched by the client and get the bridge
 * script injected into their head. createView gives each test a fresh activity and its ysm_webview
 * view, replies sent into the page are read back from the last evaluated JavaScript, and loads go
 * through the client's shouldInterceptRequest with a hand-made request.
 */
package com.tordenix.rum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ch.bookboy.bookboy_flutter.MainActivity;
import com.sun.net.httpserver.HttpServer;
import com.tordenix.rum.android.sdk.config.ConfigManager;
import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.webview.JsBridge;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.*;
import org.robolectric.Robolectric;

public class WebViewCaptureTest extends SdkTest {
  WebView webView;
  JsBridge bridge;

  /** The app's own ysm_webview view, created as Dart creates it, and the bridge it shows to pages. */
  @Before
  public void createView() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = (WebView) activity.getFlutterEngine().getPlatformViewsController().getRegistry()
        .createView(activity, "ysm_webview", 1, null).getView();
    bridge = (JsBridge) shadowOf(webView).getJavascriptInterface(JsBridge.TAG);
  }

  void post(String data) {
    // data is sent as a JSON string inside the message, not as a nested object.
    bridge.postMessage("{\"type\":\"event\",\"data\":" + JSON.toJSONString(json(data)) + "}");
  }

  static String span(String name) {
    // Takes the first exported span of that name; the trailing comma stops a shorter name from
    // matching longer ones.
    return spans("span: " + name + ",").iterator().next();
  }

  @Test
  public void pageEventsBecomeSpans() {
    // One batch under view page-1 holding one event of each supported type.
    post("{'view':{'id':'page-1','name':'Home'},'events':["
        + "{'event_type':'view','name':'Home','url':'https://p/home','dom_complete':120},"
        + "{'event_type':'action','name':'tap','type':'click','duration':12.5},"
        + "{'event_type':'longTask','name':'lt','type':'script'},"
        + "{'event_type':'exception','name':'TypeError','message':'x is undefined','line':3},"
        + "{'event_type':'resource','name':'api','status_code':200,'timing_data':{'dns':1},'trace_id':'t1',"
        + "'trace_data':'{\\'headers\\':{\\'traceparent\\':\\'00-t1\\'}}'}]}");
    // Each row is a span name followed by attribute and expected value pairs; the headers inside
    // trace_data become the request trace header, and the response header is {} because none is
    // given.
    String[][] expected = {
        {"Home", "event_type", "view", "view.view_type", "h5", "view.dom_complete", "120", "view.url",
            "https://p/home"},
        {"tap", "event_type", "action", "action.type", "click", "action.duration", "12.5"},
        {"lt", "event_type", "longTask", "longTask.type", "script"},
        {"TypeError", "event_type", "exception", "exception.caused_by", "x is undefined", "exception.line", "3"},
        {"api", "event_type", "resource", "resource.status_code", "200", "resource.timing_data", "{\"dns\":1}",
            "resource.trace_id", "t1",
            "resource.request.trace.header", "{\"traceparent\":\"00-t1\"}", "resource.response.trace.header", "{}"}};
    for (String[] e : expected) {
      String span = span(e[0]);
      // Every event span carries the batch's view id and name, whatever its type.
      assertEquals("page-1", attr(span, "view.id"));
      assertEquals("Home", attr(span, "view.name"));
      assertNotNull(attr(span, "session.id"));
      for (int i = 1; i < e.length; i += 2) {
        assertEquals(e[i + 1], attr(span, e[i]));
      }
    }
  }

  @Test
  public void badBatchesAreDroppedWithWarning() {
    // An empty string logs that the data is empty; no events key and an empty list both log that
    // events are empty; events with no view are dropped; an unknown type and a missing type are
    // each logged once.
    post("");
    post("{'view':{'id':'v'}}");
    post("{'view':{'id':'v'},'events':[]}");
    post("{'events':[{'event_type':'view','name':'dropped'}]}");
    post("{'view':{'id':'v'},'events':[{'event_type':'other','name':'x'},{'name':'y'}]}");
    String tag = "[ALRBridgeInterface] ";
    assertEquals(1, lines(tag + "H5 data is empty").size());
    assertEquals(2, lines(tag + "H5 events is empty").size());
    assertEquals(1, lines(tag + "H5 View is empty").size());
    assertEquals(1, lines(tag + "The event type is not supported: other").size());
    assertEquals(1, lines(tag + "The event type is null").size());
    // None of these makes postMessage itself fail.
    assertTrue(lines("postMessage error").isEmpty());
    assertTrue(spans("span: dropped,").isEmpty() && spans("span: x,").isEmpty());
  }

  @Test
  public void configIsAnsweredAndPushedThroughScript() {
    // A separate SdkOptions with its own parsed config, so the bridge answers from it instead of
    // the app's config.
    SdkOptions sdk = new SdkOptions();
    sdk.remoteConfig = ConfigManager.getInstance().parseConfig(json("{'mc':[{'n':'routechange','c':100}],'irhtc':"
        + "{'uwl':[{'r':'api.example.com/v1','rhr':[{'rht':2},{'rht':1},{'rht':2},{'rht':9,'rhk':'k','rhv':'v'}]},"
        + "{'r':''}]}}"));
    JsBridge bridge = new JsBridge(sdk, webView);
    bridge.postMessage("{\"type\":\"getConfig\",\"callback_id\":\"cb_7\"}");
    JSONObject reply = sent();
    assertEquals("getConfig", reply.getString("type"));
    assertEquals("cb_7", reply.getString("callback_id"));
    JSONObject data = (JSONObject) reply.get("data");
    assertEquals("auto", data.getString("spaMode"));
    JSONObject tracing = (JSONObject) data.get("tracing");
    assertEquals(true, tracing.get("enable"));
    List<?> urls = (List<?>) tracing.get("allowedUrls");
    JSONObject url = (JSONObject) urls.get(0);
    assertEquals(1, urls.size());
    assertEquals("https://api.example.com/v1", url.getString("match"));
    assertEquals(Arrays.asList("b3", "tracecontext"), url.get("propagatorTypes"));

    // A pushed update has type updateConfig and no callback_id, as no page asked for it.
    bridge.pushConfigUpdate();
    assertEquals("updateConfig", sent().getString("type"));
    assertFalse(sent().containsKey("callback_id"));
  }

  JSONObject sent() {
    // Idling runs the posted script so that the last evaluated JavaScript is the reply.
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    String prefix = "javascript:window.__ALRBridge.handleMessageFromNative('";
    assertTrue(js, js.startsWith(prefix) && js.endsWith("')"));
    // Strips the call wrapper and undoes the escaping of single quotes inside the quoted argument.
    return JSON.parseObject(js.substring(prefix.length(), js.length() - 2).replace("\\'", "'"));
  }

  WebResourceResponse load(String url, boolean mainFrame, String method) {
    // Only what the client may read is given, with an X-Page header to show that request headers
    // are forwarded.
    return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Collections.singletonMap("X-Page", "1"); }
    });
  }

  @Test
  public void mainFrameGetIsFetchedAndInjected() throws Exception {
    Map<String, String> asked = new Hashtable<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // Serves HTML on most paths, JSON on /data, Latin-1 HTML on /latin and a 404 on /missing, and
    // records each path it served with its X-Page header.
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      asked.put(path, ex.getRequestHeaders().getFirst("X-Page"));
      boolean html = !path.equals("/data");
      boolean latin = path.equals("/latin");
      String page = latin ? "<p>Café, Crème brûlée</p>"
          : html ? "<html><head><title>T</title><script>own()</script></head></html>" : "{}";
      byte[] body = page.getBytes(latin ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
      ex.getResponseHeaders().add("Content-Type",
          latin ? "text/html; charset=ISO-8859-1" : html ? "text/html; charset=utf-8" : "application/json");
      ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    String base = "http://localhost:" + server.getAddress().getPort();
    WebResourceResponse page = load(base + "/page", true, "GET");
    assertEquals("1", asked.get("/page"));
    // The injected script must come first in head, before the page's own title and script.
    Element head = Jsoup.parse(page.getData(), page.getEncoding(), base).head();
    assertTrue(head.child(0).data().contains("window.__ALRBridge = bridge"));
    assertEquals("title", head.child(1).tagName());
    assertEquals("own()", head.child(2).data());
    // The Latin-1 page keeps its text after injection, and the reply no longer names ISO-8859-1 as
    // its charset.
    WebResourceResponse latin = load(base + "/latin", true, "GET");
    String text = new String(latin.getData().readAllBytes(), latin.getEncoding());
    assertTrue(text, text.contains("__ALRBridge") && text.contains("<p>Café, Crème brûlée</p>"));
    assertFalse(latin.getResponseHeaders().toString().contains("ISO-8859-1"));
    // Content that is not HTML passes through unchanged.
    assertEquals("{}", new String(load(base + "/data", true, "GET").getData().readAllBytes()));
    // An error page keeps its status and gets no script.
    WebResourceResponse missing = load(base + "/missing", true, "GET");
    assertEquals(404, missing.getStatusCode());
    assertFalse(new String(missing.getData().readAllBytes()).contains("__ALRBridge"));
    // After the server stops, sub-frames, POSTs and non-http URLs return null, and so does a page
    // whose fetch fails.
    server.stop(0);
    assertNull(load(base + "/frame", false, "GET"));
    assertNull(load(base + "/post", true, "POST"));
    assertNull(load("file:///android_asset/a.html", true, "GET"));
    assertNull(load(base + "/down", true, "GET"));
    // Only /page, /latin, /data and /missing reached the server.
    assertEquals(4, asked.size());
  }
}
