/*
 * Measures how long each activity takes from attach to its first onResume, minus the SDK's own
 * time in the start callback, and writes the result to the activity's view span. Calls follow the
 * lifecycle: register, then attach, then any beforeStart/afterStart pairs and onResume, with
 * onStop on each stop and detach at the end. startBegin is one shared mark, so each afterStart
 * must come before the next beforeStart.
 */
package com.tordenix.rum.android.sdk.tracker;

import android.app.Activity;
import android.os.SystemClock;

import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.capture.view.ViewManager;

import io.opentelemetry.api.trace.Span;

import java.util.HashMap;
import java.util.Map;

/**
 * Times each activity from its creation to its first resume and puts that loading time on the
 * activity's view. The app's first activity loads "cold", every later one "hot". Called on the
 * main thread by ActivityLifecycleIntegration.
 */
public class ActivityTracker {
  /** Process-wide: only the first activity of the process is a cold load. */
  public static boolean firstActivitySeen;

  /**
   * An entry lives from register to detach. A Load stays in the map after it is done, so later
   * resumes are ignored instead of being measured again.
   */
  public final Map<Activity, Load> loads = new HashMap<>();
  /** Activities started and not yet stopped, as counted by beforeStart and onStop. */
  public int startedCount;
  /**
   * Holds only the latest beforeStart time, which the next afterStart reads.
   */
  public long startBegin;

  public static class Load {
    public final String viewId;
    public final String loadingType;
    public long createdAt;
    /** Time spent in the SDK's own work inside the start callback, left out of the loading time. */
    public long sdkTime;
    public boolean done;

    Load(String viewId, String loadingType) {
      this.viewId = viewId;
      this.loadingType = loadingType;
    }
  }

  public void register(Activity activity, String viewId) {
    // firstActivitySeen is read before it is set, so only the first register in the process is
    // "cold", even if that activity never finishes loading.
    loads.put(activity, new Load(viewId, firstActivitySeen ? "hot" : "cold"));
    firstActivitySeen = true;
  }

  /**
   * Starts the activity's clock.
   */
  public void attach(Activity activity, String viewId) {
    // attach must follow register for the same activity, because it writes to the Load that
    // register created.
    loads.get(activity).createdAt = SystemClock.elapsedRealtimeNanos();
  }

  /**
   * Counts the start and marks the beginning of the SDK's own work in the start callback (config
   * refresh, app state), which afterStart ends.
   */
  public void beforeStart() {
    startedCount++;
    startBegin = SystemClock.elapsedRealtimeNanos();
  }

  public void afterStart(Activity activity) {
    Load load = loads.get(activity);
    if (load != null && !load.done) {
      // Accumulates, so several starts before the first resume each have their SDK time
      // subtracted. Once the load is done, further starts add nothing.
      load.sdkTime += SystemClock.elapsedRealtimeNanos() - startBegin;
    }
  }

  /**
   * The first resume ends the load: its time in milliseconds and its type go on the view that
   * ActivityLifecycleIntegration opened just before.
   */
  public void onResume(Activity activity) {
    Load load = loads.get(activity);
    if (load == null || load.done) {
      return;
    }
    load.done = true;
    // Example: created at 1 000 000 000 ns and resumed at 1 350 000 000 ns, with 20 000 000 ns of
    // SDK time, gives (350 000 000 - 20 000 000) / 1 000 000 = 330 ms. Integer division truncates
    // the result.
    long loadingMillis = (SystemClock.elapsedRealtimeNanos() - load.createdAt - load.sdkTime) / 1000000;
    Span view = ViewManager.Holder.INSTANCE.getView(load.viewId);
    OtelManager.setLongAttribute(view, "view.loading_time", loadingMillis);
    OtelManager.setStringAttribute(view, "view.loading_type", load.loadingType);
  }

  /**
   * When the last started activity stops, the app is in the background: loads not resumed by then
   * are dropped, since their time would include time out of sight.
   */
  public void onStop() {
    startedCount--;
    // Example: A starts and B starts, so the count is 2. A stops, leaving 1, and the method
    // returns. B stops, the count reaches 0, and every open load is closed.
    if (startedCount > 0) {
      return;
    }
    for (Load load : loads.values()) {
      load.done = true;
    }
  }

  public void detach(Activity activity) {
    loads.remove(activity);
  }
}
