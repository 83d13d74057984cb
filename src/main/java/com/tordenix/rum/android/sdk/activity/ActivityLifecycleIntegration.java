/*
 * Turns Application activity lifecycle callbacks into view and foreground/background state.
 * onInstall and onUninstall register and unregister this object as a lifecycle listener. Each
 * callback builds a view id from the activity's class name and identity hash, passes it to
 * ActivityTracker, and opens or closes views in ViewManager. The static foregroundCount and
 * startedActivities are shared by all instances and count activities that have started but not
 * stopped. When the count reaches 1 the app state flips to foreground, and after more than a
 * minute in background the remote config is refreshed. When the count reaches 0 the background
 * time is recorded.
 */
package com.tordenix.rum.android.sdk.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.tordenix.rum.android.sdk.clock.ClockSync;
import com.tordenix.rum.android.sdk.config.ConfigManager;
import com.tordenix.rum.android.sdk.config2.CaptureConfig;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.pipeline.BaseCaptureService;
import com.tordenix.rum.android.sdk.text.StringBuilderUtil;
import com.tordenix.rum.android.sdk.tracker.ActivityTracker;
import com.tordenix.rum.capture.view.ViewManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @hide
 */
public class ActivityLifecycleIntegration extends BaseCaptureService implements Application.ActivityLifecycleCallbacks {
  public final String integrationName = "ActivityLifecycleIntegration";
  public static ActivityLifecycleIntegration instance;
  /**
   * Number of started activities not yet stopped. A value of 1 right after a start means the app
   * has just come to foreground, and 0 right after a stop means it has gone to background.
   */
  public static AtomicInteger foregroundCount = new AtomicInteger(0);
  public static List<Activity> startedActivities = new LinkedList<>();
  /**
   * ClockSync nanosecond time of the last move to background. It stays 0 until the first move, so
   * the first launch never counts as a return from background.
   */
  public static long lastBackgroundTime = 0L;

  public final Application application;
  public final ActivityTracker tracker = new ActivityTracker();
  public boolean configResetPending;

  public static ActivityLifecycleIntegration create(SdkOptions options, OtelManager otel) {
    return new ActivityLifecycleIntegration(options, otel);
  }

  /**
   * Throws IllegalArgumentException unless the options context is the Application, because
   * lifecycle callbacks are registered on the Application in onInstall.
   */
  public ActivityLifecycleIntegration(SdkOptions options, OtelManager otel) {
    super(options, otel, new ViewIntegration(options, otel));
    Context context = options.getContext();
    if (!(context instanceof Application)) {
      throw new IllegalArgumentException("Context must be an instance of Application");
    }
    this.application = Objects.requireNonNull((Application) context, "Application context cannot be null");
  }

  @Override
  public void onUninstall(CaptureConfig config) {
    Logger.verbose(integrationName, "[CaptureActivityLifecycleService] start uninstall");
    application.unregisterActivityLifecycleCallbacks(this);
    Logger.verbose(integrationName, "[CaptureActivityLifecycleService] end uninstall");
  }

  @Override
  public void onInstall(CaptureConfig config) {
    Logger.verbose(integrationName, "[CaptureActivityLifecycleService] start install");
    application.registerActivityLifecycleCallbacks(this);
    Logger.verbose(integrationName, "[CaptureActivityLifecycleService] end install");
  }

  @Override
  public String getAlias() {
    return "view";
  }

  @Override
  public String getName() {
    return "activity";
  }

  public final String getActivityName(Activity activity) {
    return activity.getClass().getSimpleName();
  }

  /**
   * The identity hash keeps two instances of one activity class apart, giving ids such as
   * MainActivity_activity_12345. Resume and pause rebuild the same id so they open and close the
   * matching view.
   */
  public static String buildViewId(String activityName, Activity activity) {
    return activityName + "_activity_" + System.identityHashCode(activity);
  }

  @Override
  public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    String viewName = getActivityName(activity);
    String viewId = buildViewId(viewName, activity);
    // Registers the tracker and then attaches it under the same view id; the matching detach
    // happens only in onActivityPostDestroyed.
    tracker.register(activity, viewId);

    tracker.attach(activity, viewId);
  }

  @Override
  public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivityPreStarted(Activity activity) {

  }

  @Override
  public void onActivityStarted(Activity activity) {
    tracker.beforeStart();

    startedActivities.add(activity);
    foregroundCount.incrementAndGet();
    Logger.debug(integrationName, "[onActivityStarted] foregroundCount = " + foregroundCount);

    // 如果从后台到前台且经过1分钟，则更新配置,目前把回到应用当作是进入第一个页面
    if (foregroundCount.get() == 1) {
      // 60000000000 ns is 60 s, so a return after 30 s keeps the current config, while a return
      // after 90 s calls refreshConfig.
      if (lastBackgroundTime > 0 && ClockSync.currentTimeNanos() - lastBackgroundTime > 60000000000L) {
        Logger.info(integrationName, "[CaptureActivityLifecycleService] config reset");
        ConfigManager.getInstance().refreshConfig();
      }

      ViewManager.Holder.INSTANCE.changeAppState("foreground");
    }

    tracker.afterStart(activity);
  }

  @Override
  public void onActivityPostStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    String viewName = getActivityName(activity);
    String viewId = buildViewId(viewName, activity);
    // Because the view is opened on resume and closed on pause, each view covers the time its
    // activity is resumed.
    ViewManager.Holder.INSTANCE.openView(viewName, "activity", viewId);

    tracker.onResume(activity);

  }

  @Override
  public void onActivityPostResumed(Activity activity) {

  }

  @Override
  public void onActivityPaused(Activity activity) {
    String viewName = getActivityName(activity);
    String viewId = buildViewId(viewName, activity);
    Logger.debug(integrationName, "close view: %s ", viewId);
    ViewManager.Holder.INSTANCE.closeView(viewId);
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // Only activities recorded in onActivityStarted are counted down, so a stop for an unrecorded
    // activity leaves the count and the tracker untouched.
    if (startedActivities.contains(activity)) {
      startedActivities.remove(activity);
      foregroundCount.decrementAndGet();

      tracker.onStop();
    }
    Logger.debug(integrationName, StringBuilderUtil.createBuilder("[onActivityStopped] foregroundCount = ").append(foregroundCount).toString());

    if (foregroundCount.get() == 0) {
      // Recorded only when no started activity remains, which is the value onActivityStarted later
      // compares against.
      lastBackgroundTime = ClockSync.currentTimeNanos();

      ViewManager.Holder.INSTANCE.changeAppState("background");
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }

  @Override
  public void onActivityPostDestroyed(Activity activity) {
    tracker.detach(activity);
  }

}
