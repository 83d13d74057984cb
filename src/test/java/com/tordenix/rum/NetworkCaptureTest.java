/*
 * Tests OkHttp2 network capture against a local HttpServer. Each request's path and headers are
 * kept in received. The handler moves the Robolectric clock by 250 ms per request, so the recorded
 * durations are exact. Spans and their attributes are read from the log through SdkTest helpers.
 * Setup waits for the first config reply, and teardown stops the server and restores the
 * collector's config from assets, so rules changed by one test do not reach the next.
 */
package com.tordenix.rum;

import static org.junit.Assert.*;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.tordenix.rum.android.sdk.config.ConfigManager;
import com.tordenix.rum.android.sdk.okhttp2.OkHttp2CaptureService;
import com.tordenix.rum.android.sdk.options.SdkOptions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.*;
import org.robolectric.shadows.ShadowSystemClock;

import testsupport.TestCollector;

public class NetworkCaptureTest extends SdkTest {
  final Map<String, Headers> received = new ConcurrentHashMap<>();
  final OkHttpClient client = new OkHttpClient();
  HttpServer server;
  String host;

  @Before
  public void serve() throws Exception {
    // Port 0 picks a free port, and a backlog of 0 means the system default.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", ex -> {
      received.put(ex.getRequestURI().getPath(), ex.getRequestHeaders());
      // The clock moves inside the handler, so both the total time and the time to first byte read
      // exactly 250 ms.
      ShadowSystemClock.advanceBy(Duration.ofMillis(250));
      ex.getResponseHeaders().add("X-Reply", "yes");
      // The declared length 5 matches "hello", which is where resource.size 5 comes from.
      ex.sendResponseHeaders(200, 5);
      ex.getResponseBody().write("hello".getBytes());
      ex.close();
    });
    // A cached pool lets /ok be served while /slow is held open in its handler.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    host = "localhost:" + server.getAddress().getPort();
    // Timings use the server's clock once the first config reply has set it.
    waitFor("[ConfigManager] onHandleResponse: config body");
  }

  @After
  public void reset() throws Exception {
    server.stop(0);
    TestCollector.writeConfig(new String(Files.readAllBytes(Paths.get("src/main/assets/config.json"))));
  }

  /**
   * Wraps the client for capture. The client still has one interceptor after two calls, so the
   * capture is not added twice.
   */
  Response call(String url) throws IOException {
    return OkHttp2CaptureService.callIfCapturing(client, new Request.Builder().url(url)
        .header("X-Asked", "1").build()).execute();
  }

  /**
   * The trailing comma anchors the URL, so a shorter URL cannot match the span of a longer one.
   */
  static String span(String url) {
    return spans("span: " + url + ",").iterator().next();
  }

  @Test
  public void callIsRecordedAsResource() throws Exception {
    String url = "http://" + host + "/ok";
    assertEquals("hello", call(url).body().string());
    call(url);
    assertEquals(1, client.interceptors().size());
    String span = span(url);
    String[] expected = {"resource.method", "GET", "resource.status_code", "200", "resource.size", "5",
        "resource.success", "true", "resource.duration", "250", "resource.first_byte.duration", "250"};
    // Expected values come in name and value pairs, and the attribute name is the failure message.
    for (int i = 0; i < expected.length; i += 2) {
      assertEquals(expected[i], expected[i + 1], attr(span, expected[i]));
    }
    // The request header string has one "Name: value" line per header. HttpServer normalises
    // header case, so the reply header comes back as "X-reply".
    assertEquals("X-Asked: 1\n", attr(span, "resource.request.header"));
    assertTrue(attr(span, "resource.response.header").contains("X-reply: yes"));
    assertTrue(attr(span, "resource.timing_data").startsWith("{\"requestHost\":\"localhost\""));
    // The DNS end mark stays at the unmeasured -1.
    assertTrue(attr(span, "resource.timing_data").contains("\"dnsEndTime\":-1"));
  }

  @Test
  public void concurrentCallsKeepTheirOwnTimings() throws Exception {
    // arrived lets the test wait until /slow is inside its handler, and release holds that request
    // open.
    CountDownLatch arrived = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    server.createContext("/slow", ex -> {
      ShadowSystemClock.advanceBy(Duration.ofMillis(250));
      arrived.countDown();
      try {
        release.await();
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
      ex.sendResponseHeaders(204, -1);
      ex.close();
    });
    String slow = "http://" + host + "/slow";
    Thread first = new Thread(() -> {
      try {
        call(slow);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
    first.start();
    arrived.await();
    call("http://" + host + "/ok");
    release.countDown();
    first.join();
    // /slow's handler added 250 ms and /ok's handler another 250 ms while /slow was still open. So
    // /slow measures 500 ms and /ok only its own 250, which shows each call keeps its own timings.
    assertEquals("500", attr(span(slow), "resource.duration"));
    assertEquals("250", attr(span("http://" + host + "/ok"), "resource.duration"));
  }

  @Test
  public void failedCallIsRecordedAndRethrown() throws Exception {
    int closed;
    // Binding to port 0 and closing at once gives a port that now has no listener, so the
    // connection is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = socket.getLocalPort();
    }
    String url = "http://localhost:" + closed + "/down";
    // The capture rethrows the original ConnectException and still records a failed span: success
    // false, no status code, and the error's message and stack.
    try {
      call(url);
      fail();
    } catch (ConnectException expected) {
    }
    String span = span(url);
    assertEquals("false", attr(span, "resource.success"));
    assertNull(attr(span, "resource.status_code"));
    assertTrue(attr(span, "resource.message").startsWith("Failed to connect"));
    assertTrue(attr(span, "resource.stack").startsWith("java.net.ConnectException"));
  }

  @Test
  public void rulesDecideRecordingAndTraceHeaders() throws Exception {
    // Turns on the network model at 100 and sets one allow rule with header rules of types 1 to 4,
    // plus a type-9 rule carrying its own key and value, and one block rule.
    TestCollector.writeConfig(json("{'mc':[{'n':'network','c':100}],'irhtc':{'uwl':[{'r':'" + host + "/white','rhr':"
        + "[{'rht':1},{'rht':2},{'rht':3},{'rht':4},{'rht':9,'rhk':'x-tag','rhv':'v1'}]}],'ubl':[{'r':'" + host
        + "/black'}]}}"));
    ConfigManager.getInstance().refreshConfig();
    // The refresh finishes in the background, so the test polls up to 200 times, 50 ms apart,
    // until the allow rules appear.
    for (int i = 0; i < 200 && SdkOptions.getInstance().remoteConfig.getRules().getWhiteRules().isEmpty(); i++) {
      Thread.sleep(50);
    }
    call("http://" + host + "/white");
    call("http://" + host + "/black");
    // A call to the SDK's own config endpoint still succeeds but must leave no span.
    String own = "https://" + SdkOptions.getInstance().getEndpoint() + "/RUM/config?a=" + TestCollector.APP_ID;
    assertEquals(200, call(own).code());

    // Blocked and own-endpoint calls record nothing, and the blocked call gets no traceparent
    // header.
    assertTrue(spans("/black").isEmpty() && spans("span: " + own).isEmpty());
    assertNull(received.get("/black").getFirst("traceparent"));
    // The trace and span ids are taken from the allowed call's span line and must reappear in each
    // trace header's own format, next to the custom header and the caller's own header.
    Matcher ids = Pattern.compile("traceId: (\\w+), spanId: (\\w+)").matcher(span("http://" + host + "/white"));
    assertTrue(ids.find());
    String trace = ids.group(1);
    String span = ids.group(2);
    Headers sent = received.get("/white");
    assertEquals("00-" + trace + "-" + span + "-01", sent.getFirst("traceparent"));
    assertEquals(trace + "-" + span + "-1", sent.getFirst("b3"));
    assertEquals(trace, sent.getFirst("X-B3-TraceId"));
    assertEquals(trace + ":" + span + ":0:1", sent.getFirst("uber-trace-id"));
    assertEquals("v1", sent.getFirst("x-tag"));
    assertEquals("1", sent.getFirst("X-Asked"));
  }
}
