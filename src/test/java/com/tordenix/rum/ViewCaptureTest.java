/*
 * Drives MainActivity through its lifecycle on the shadowed main looper and checks the view span
 * and app-state spans the SDK exports, then that coming back after more than a minute in the
 * background asks for the config again.
 */
package com.tordenix.rum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ch.bookboy.bookboy_flutter.MainActivity;
import com.tordenix.rum.android.sdk.activity.ActivityLifecycleIntegration;
import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.session.SessionData;

import java.time.Duration;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class ViewCaptureTest extends SdkTest {
  @After
  public void reset() {
    // userId is kept on the SdkOptions singleton, so it is cleared for later tests.
    SdkOptions.getInstance().userId = null;
  }

  @Test
  public void activityIsAViewInForegroundAndBackground() throws Exception {
    // The server's clock, which the lifecycle times use, is set by the first config reply.
    waitFor("[ConfigManager] onHandleResponse: config body");
    // As in a new process: no activity of an earlier test is still started.
    ActivityLifecycleIntegration.foregroundCount.set(0);
    ActivityLifecycleIntegration.startedActivities.clear();
    SdkOptions.getInstance().userId = "u1";
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create();
    // 300 ms of idling between create and start becomes a view.loading_time of 300.
    looper.idleFor(Duration.ofMillis(300));
    activity.start().postCreate(null).resume();
    // 2 s in the resumed state gives a time_spent in [2000, 2100).
    looper.idleFor(Duration.ofSeconds(2));
    activity.pause().stop();

    // The trailing comma keeps longer span names that start with MainActivity from matching.
    String view = spans("span: MainActivity,").iterator().next();
    String[] expected = {"view.id", "MainActivity_activity_" + System.identityHashCode(activity.get()),
        "view.name", "MainActivity", "view.view_type", "activity", "view.loading_time", "300",
        "session.id", SessionData.getSessionId(), "user.id", "u1"};
    for (int i = 0; i < expected.length; i += 2) {
      assertEquals(expected[i + 1], attr(view, expected[i]));
    }
    assertTrue(attr(view, "view.loading_type").matches("cold|hot"));
    long spent = Long.parseLong(attr(view, "view.time_spent"));
    assertTrue(spent >= 2000 && spent < 2100);
    assertNotNull(attr(view, "net.model"));
    // Start and stop each give one app_state span.
    assertEquals(1, spans("span: foreground,", "action.type=app_state").size());
    assertEquals(1, spans("span: background,", "action.type=app_state").size());

    // Back after more than a minute in the background: the config is asked for again.
    looper.idleFor(Duration.ofSeconds(61));
    activity.start();
    waitFor("[CaptureActivityLifecycleService] config reset");
    // The return adds a second foreground span.
    assertEquals(2, spans("span: foreground,").size());
  }
}
