/*
 * Tracks native screen views as spans. openView builds the view's fields, registers the view with
 * ViewTracker, starts a recorded span and stores it in openViews under the view id. closeView
 * removes that entry, clears ViewTracker, stamps the time spent and ends the span. openViews is
 * shared between callers and is a ConcurrentHashMap, so opens and closes may come from different
 * threads. changeAppState records a separate action span that is not kept in the map.
 */
package com.tordenix.rum.capture.view;

import android.os.SystemClock;

import com.tordenix.rum.android.sdk.clock.ClockSync;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.view.ViewTracker;

import io.opentelemetry.api.trace.Span;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Native views: each open view is a span, ended when the view closes, and the last one opened is
 * the current view that other events are tied to.
 */
public class ViewManager {

  /**
   * Holds the shared instance, which is built the first time Holder is touched; class loading
   * makes that happen only once.
   */
  public static class Holder {
    public static final ViewManager INSTANCE = new ViewManager();
  }

  public static class OpenView {
    public final Span span;
    /**
     * elapsedRealtime is monotonic, so the time spent is not skewed by wall-clock changes, unlike
     * the ClockSync timestamp in the fields.
     */
    public final long openedAt = SystemClock.elapsedRealtime();

    public OpenView(Span span) {
      this.span = span;
    }
  }

  public final Map<String, OpenView> openViews = new ConcurrentHashMap<>();

  public void openView(String name, String type, String id) {
    Map<String, Object> fields = new HashMap<>();
    fields.put("event_type", "view");
    fields.put("timestamp", ClockSync.currentMillis());
    fields.put("view.id", id);
    fields.put("view.name", name);
    fields.put("view.view_type", type);
    fields.put("screen.is_custom", false);
    ViewTracker.setView(id, name);
    Span span = OtelManager.startRecordedSpan(name, fields, false);
    openViews.put(id, new OpenView(span));
  }

  /**
   * The span of the view open under this id, or null.
   */
  public Span getView(String id) {
    // A null id throws NullPointerException, since ConcurrentHashMap rejects null keys.
    OpenView view = openViews.get(id);
    return view == null ? null : view.span;
  }

  public void closeView(String id) {
    OpenView view = openViews.remove(id);
    // ViewTracker is cleared even when no view is open under this id.
    ViewTracker.clearView(id);
    if (view == null) {
      return;
    }
    // Milliseconds the view was open.
    OtelManager.setLongAttribute(view.span, "view.time_spent", SystemClock.elapsedRealtime() - view.openedAt);
    OtelManager.endSpan(view.span);
  }

  /**
   * Records the app going to the "foreground" or the "background" as an action.
   */
  public void changeAppState(String state) {
    Map<String, Object> fields = new HashMap<>();
    fields.put("event_type", "action");
    fields.put("timestamp", ClockSync.currentMillis());
    fields.put("action.type", "app_state");
    fields.put("action.name", state);
    fields.put("action.is_custom", false);
    OtelManager.startRecordedSpan(state, fields);
  }
}
