/*
 * Runs the SDK against a local test collector whose config reply each test writes before the app
 * starts. It then checks what the SDK does with that reply: saving it under localConfig, setting
 * the clock and network data, installing or uninstalling capture services by their count, and
 * retrying failed requests. The main looper is shadowed, so scheduled retries and the background
 * timer advance only through idleFor. Work on SDK threads is waited for by polling with await.
 * Requests and replies are counted from log lines, which is why the log level is raised before
 * each test and restored afterwards along with the bundled config.
 */
package com.tordenix.rum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.ch.bookboy.bookboy_flutter.MainActivity;
import com.tordenix.rum.android.sdk.activity.ActivityLifecycleIntegration;
import com.tordenix.rum.android.sdk.clock.ClockSync;
import com.tordenix.rum.android.sdk.config.ConfigManager;
import com.tordenix.rum.android.sdk.config2.ConfigListener;
import com.tordenix.rum.android.sdk.config2.RemoteConfig;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.network.IpConfigUpdater;
import com.tordenix.rum.android.sdk.okhttp2.OkHttp2CaptureService;
import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.logger.LoggerLevelEnum;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import testsupport.AppTest;
import testsupport.TestCollector;

/** The app (and with it the SDK) starts when a test first asks for it, after the test set the collector's reply. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RemoteConfigTest extends AppTest {
  /**
   * Opens the mc list with view at 100 and leaves the network count open; tests append 0 or 100
   * and close with "}]}". For example, VIEW_ON + "0}]}" gives network a count of 0, which these
   * tests expect to leave the network service uninstalled, while 100 installs it.
   */
  static final String VIEW_ON = "\"mc\":[{\"n\":\"view\",\"c\":100},{\"n\":\"network\",\"c\":";

  /** Robolectric keeps static state between tests; a new process starts with these at zero. */
  @Before
  public void freshProcess() {
    // retryCount lives on the ConfigManager singleton, so without this a test would start with the
    // retries of the one before already counted.
    ConfigManager.getInstance().retryCount.set(0);
    ActivityLifecycleIntegration.foregroundCount.set(0);
    ActivityLifecycleIntegration.startedActivities.clear();
    ActivityLifecycleIntegration.lastBackgroundTime = 0;
    // The tests count log lines such as onHandleResponse and the config span, so the level is
    // raised before anything starts the app.
    Logger.setLevel(LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG);
  }

  @After
  public void reset() throws Exception {
    Logger.setLevel(LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO);
    // Writes the bundled asset config back as the collector's reply, so a later test that writes
    // no reply of its own gets the app's usual config.
    TestCollector.writeConfig(new String(Files.readAllBytes(Paths.get("src/main/assets/config.json"))));
  }

  @Test
  public void replySavedAndAppliedAtStartAndAfterAMinuteInBackground() throws Exception {
    // Only the fields s, st and di are given, with network count 0.
    TestCollector.writeConfig("{\"s\":\"one\",\"st\":1700000000000000,\"di\":\"198.51.100.7\"," + VIEW_ON + "0}]}");
    SharedPreferences prefs = start();
    AlibabaCloudRum rum = rum(); // services: view (activities), network (OkHttp)
    // The network service is uninstalled only once this count-0 reply is applied, so waiting for
    // that marks the reply as handled.
    await(() -> !rum.services.get(1).isInstalled());
    RemoteConfig saved = JSON.parseObject(prefs.getString("localConfig", ""), RemoteConfig.class);
    assertEquals("one", saved.getStatus());
    // The clock is expected at st divided by 1000: 1700000000000000 gives 1700000000000.
    assertEquals(1700000000000L, ClockSync.currentMillis());
    assertEquals("198.51.100.7", IpConfigUpdater.getNetworkData().getLocalAddress());
    assertTrue(SdkOptions.getInstance().configurationSuccess);
    assertTrue(rum.services.get(0).isInstalled());

    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // Setup then pause and stop sends the app to the background; 60 s there followed by a restart
    // is not more than a minute, so no second request is made.
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    main.pause().stop();
    looper.idleFor(Duration.ofSeconds(60));
    main.restart().stop();
    assertEquals(1, requests());
    TestCollector.writeConfig("{\"rc\":20110,\"s\":\"two\"," + VIEW_ON + "100}]}");
    // The stop just before started a new background period; 61 s of it is over a minute, so this
    // restart fetches the second reply and its count of 100 installs network.
    looper.idleFor(Duration.ofSeconds(61));
    main.restart();
    await(() -> rum.services.get(1).isInstalled());
    assertEquals(2, requests());
    assertTrue(prefs.getString("localConfig", "").contains("\"two\""));
    // The second reply carries an rc; it is still saved, but configurationSuccess ends false.
    assertFalse(SdkOptions.getInstance().configurationSuccess);
  }

  @Test
  public void failedRepliesRetriedTwoThenFourSecondsApartAndGivenUpAfterThree() throws Exception {
    // rc 500 makes the first reply a failure; the loop reads the delay of each retry the SDK
    // schedules on the main looper.
    TestCollector.writeConfig("{\"rc\":500," + VIEW_ON + "0}]}");
    SharedPreferences prefs = start();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    long[] gaps = new long[2];
    for (int i = 0; i < 2; i++) {
      // The next task time is zero until the SDK thread has posted the retry.
      await(() -> looper.getNextScheduledTaskTime().toMillis() > 0);
      // Gap is the scheduled time minus the current uptime, e.g. 2000 ms for the first retry.
      gaps[i] = looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
      if (i == 0) {
        // The second reply is cut-off JSON and the third request finds no config file at all; both
        // count as failures and are retried the same way.
        TestCollector.writeConfig("{\"s\":");
      } else {
        Files.delete(TestCollector.DATA.resolve("config/" + TestCollector.APP_ID + ".json"));
      }
      // Advancing by exactly the gap runs the retry.
      looper.idleFor(Duration.ofMillis(gaps[i]));
    }
    await(() -> count("onHandleResponse: config :") == 3);
    // A further minute brings no fourth request: after three failures nothing more is scheduled.
    looper.idleFor(Duration.ofMinutes(1));
    assertEquals(3, requests());
    assertArrayEquals(new long[] {2000, 4000}, gaps);
    // No reply was saved, and the network service installed at start stays installed.
    assertEquals("", prefs.getString("localConfig", ""));
    assertTrue(rum().services.get(1).isInstalled());
  }

  @Test
  public void captureOffInTheSavedConfigIsInstalledByALaterOne() throws Exception {
    // The first start saves a config with network count 0, so no OkHttp2 capture instance exists.
    TestCollector.writeConfig("{" + VIEW_ON + "0}]}");
    start();
    await(() -> OkHttp2CaptureService.instance == null);
    TestCollector.writeConfig("{" + VIEW_ON + "100}]}");
    // After resetGlobal, a second instance is started on the same application with the saved
    // count-0 config in place; it must install its own network service once the count-100 reply
    // arrives.
    TestCollector.resetGlobal();
    AlibabaCloudRum rum = AlibabaCloudRum.withAppID(TestCollector.APP_ID)
        .withConfigAddress(System.getProperty("rum.config.address"));
    rum.start(RuntimeEnvironment.getApplication());
    await(() -> OkHttp2CaptureService.instance == rum.services.get(1));
  }

  @Test
  public void startWithNoConfigSavedOrBundledWaitsForTheReply() throws Exception {
    // rc 500 with no mc: the first start fails and saves nothing.
    TestCollector.writeConfig("{\"rc\":500}");
    start();
    await(() -> count("onHandleResponse: config :") == 1);
    TestCollector.resetGlobal();
    // Assets come from the system resources, so the bundled config.json is not found; with nothing
    // saved either, the SDK starts with no config.
    Application noAssets = new Application() {
      {
        attachBaseContext(RuntimeEnvironment.getApplication());
      }

      @Override
      public AssetManager getAssets() {
        return Resources.getSystem().getAssets();
      }

      @Override
      public Context getApplicationContext() {
        // Returning this keeps the SDK on the wrapper instead of the real application, whose
        // assets hold the bundled config.
        return this;
      }
    };
    AlibabaCloudRum rum = AlibabaCloudRum.withAppID(TestCollector.APP_ID)
        .withConfigAddress(System.getProperty("rum.config.address"));
    rum.start(noAssets);
    // No network trace map exists before any reply has been applied.
    assertNull(ConfigManager.getInstance().getNetworkTraceMap());
    await(() -> count("onHandleResponse: config :") == 2);
    // With no config at all, network stays uninstalled after the second failed reply.
    assertTrue(rum.services.get(1).isUninstalled());
    TestCollector.writeConfig("{" + VIEW_ON + "100}]}");
    // Advances the main looper so the scheduled retry runs and fetches the count-100 reply.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    await(() -> count("onHandleResponse: config :") == 4 && rum.services.get(1).isInstalled());
  }

  static SharedPreferences start() {
    // Under LazyApplication, asking for the application is what starts the app and SDK, so each
    // test writes its reply before calling this; the SDK saves its config in these preferences.
    return RuntimeEnvironment.getApplication().getSharedPreferences(TestCollector.APP_ID + "_rum", 0);
  }

  static AlibabaCloudRum rum() {
    List<ConfigListener> listeners = ConfigManager.getInstance().listeners;
    // The instance started last is taken to be the last registered listener.
    return (AlibabaCloudRum) listeners.get(listeners.size() - 1);
  }

  /** Config requests sent: the SDK logs each config span twice, once as it ends and once when exported. */
  static int requests() {
    // Flushing first makes every ended config span reach the log before counting; for example, 4
    // matching lines mean 2 requests.
    OtelManager.getTracerProvider().forceFlush().join(10, TimeUnit.SECONDS);
    return count("span: alr-config-span") / 2;
  }

  static int count(String text) {
    return (int) ShadowLog.getLogs().stream().filter(item -> item.msg.contains(text)).count();
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Polls every 20 ms for up to 10 s and fails with "timed out", for work on SDK threads that
    // the looper cannot advance.
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }
}
