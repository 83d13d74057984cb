/*
 * Checks the export path against the real collector. Ended spans are first written as batch files
 * under the app's cache directory, then posted, and a batch stays on disk while its posts fail.
 * The upload URL is altered so posts fail, then restored. The collector's console output is
 * captured by swapping System.out and printed back at the end.
 */
package com.tordenix.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ch.bookboy.bookboy_flutter.MainActivity;
import com.tordenix.rum.android.sdk.activity.ActivityLifecycleIntegration;
import com.tordenix.rum.android.sdk.export.UploadSpanExporter;
import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.capture.view.ViewManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppTest;
import testsupport.TestCollector;

public class SpanExportTest extends AppTest {

  /** A batch becomes readable 6 s after its file was started: one real wait. */
  @Test
  public void endedSpansStoredThenUploadedAndKeptWhileUploadFails() throws Exception {
    File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), TestCollector.APP_ID);
    UploadSpanExporter upload = UploadSpanExporter.getInstance();
    String url = upload.url;
    PrintStream console = System.out;
    ByteArrayOutputStream collector = new ByteArrayOutputStream();
    // The collector's lines about each post end up in this stream, where the 200 reply is looked
    // for.
    System.setOut(new PrintStream(collector, true));
    try {
      // An upload the collector refuses (400: no pid), as when it rejects a post.
      upload.setUrl(url.replace("pid=" + TestCollector.APP_ID, "pid="));
      ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
      String viewId = ActivityLifecycleIntegration.buildViewId("MainActivity", main.get());
      // The view span's id lets sent() find that span in what the collector stored.
      String spanId = ViewManager.Holder.INSTANCE.getView(viewId).getSpanContext().getSpanId();
      // Pausing ends the view, so its span is written to a batch file.
      main.pause();
      flush();
      List<String> stored = Arrays.asList(dir.list());
      assertFalse(stored.isEmpty());
      Thread.sleep(6500);
      // Another resume and pause leads to an upload attempt, which the collector refuses, so the
      // earlier files stay and nothing of the span is stored.
      main.resume().pause();
      flush();
      assertTrue(Arrays.asList(dir.list()).containsAll(stored));
      assertEquals(0, sent(spanId));
      assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("failed, status: 400")));

      upload.setUrl(url);
      // With the right URL the waiting batch is posted: the span is stored exactly once and every
      // file seen earlier is gone.
      main.resume().pause();
      flush();
      assertEquals(1, sent(spanId));
      assertTrue(Collections.disjoint(stored, Arrays.asList(dir.list())));
      SdkOptions options = SdkOptions.getInstance();
      String post = "POST /rum/web/v2?pid=" + TestCollector.APP_ID + "&deviceId=" + options.deviceId
          + "&version=" + options.getAppVersion() + " -> 200";
      RemoteConfigTest.await(() -> collector.toString().contains(post));
    } finally {
      System.setOut(console);
      // Prints the captured output back so it still shows in the test log.
      console.print(collector);
    }
  }

  /** How many times the collector stored this span. */
  static int sent(String spanId) throws Exception {
    // Splitting with limit -1 keeps trailing empty pieces, so the number of matches is the number
    // of pieces minus one; e.g. two matches give three pieces.
    return String.join("\n", TestCollector.uploads()).split("\"spanId\":\"" + spanId + "\"", -1).length - 1;
  }

  static void flush() {
    OtelManager.getTracerProvider().forceFlush().join(10, TimeUnit.SECONDS);
  }
}
