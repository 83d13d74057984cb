/*
 * Boots the whole app under Robolectric and prints "APP START:" lines for a person to read. It
 * checks the application class, starts MainActivity, counts its channels and creates the webview
 * platform view. It then waits for the config fetch to be logged, pauses and stops the activity,
 * flushes the tracer and looks for the MainActivity view span in the log. The debug level is
 * raised once before the class runs and is set back to info after each test.
 */
package com.ch.bookboy.bookboy_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.logger.LoggerLevelEnum;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTest;

/** The README's start command: the app in its host with the collector, and what a person checks. */
public class AppStartTest extends AppTest {

  @BeforeClass
  public static void debugLog() {
    Logger.setLevel(LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG);
  }

  @After
  public void reset() {
    Logger.setLevel(LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO);
  }

  @Test
  public void applicationAndMainActivityStart() throws Exception {
    assertTrue(RuntimeEnvironment.getApplication() instanceof YSMApplication);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    List<String> channels = dart.getChannels();
    // Sorting the list in place keeps the printed channel list stable between runs.
    Collections.sort(channels);
    System.out.println("APP START: channels registered: " + channels);
    assertEquals(6, channels.size());
    System.out.println("APP START: platform view ysm_webview: " + activity.getFlutterEngine()
        .getPlatformViewsController().getRegistry().createView(activity, "ysm_webview", 1, null).getView());

    // The config is fetched off the test thread, so the test polls the log rather than reading it
    // once.
    List<String> config = waitForLog("[ConfigManager] onHandleResponse: config body");
    System.out.println("APP START: config fetched: " + config);
    // Pausing and stopping the activity, then running the main looper's queue, lets the view's
    // span end before the flush.
    controller.pause().stop();
    shadowOf(Looper.getMainLooper()).idle();
    // forceFlush returns a result code, and join waits up to 10 seconds for the export to finish.
    OtelManager.getTracerProvider().forceFlush().join(10, TimeUnit.SECONDS);
    List<String> views = lines("[SpanLog] span: MainActivity");
    System.out.println("APP START: view captured: " + views);
    assertFalse(views.isEmpty());
  }

  /**
   * Polls at most 100 times, 100 ms apart, which gives about 10 seconds. It stops early once a
   * matching line exists. On timeout the assertion fails with the fragment as its message;
   * otherwise it returns the matching lines read afresh.
   */
  static List<String> waitForLog(String fragment) throws InterruptedException {
    for (int i = 0; i < 100 && lines(fragment).isEmpty(); i++) {
      Thread.sleep(100);
    }
    assertFalse(fragment, lines(fragment).isEmpty());
    return lines(fragment);
  }
}
