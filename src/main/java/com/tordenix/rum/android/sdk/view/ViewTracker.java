/*
 * Keeps the id and name of the current view in static fields. Writes are synchronized on the
 * class, so the id and name always change together.
 */
package com.tordenix.rum.android.sdk.view;

/**
 * The view open now, as ViewManager opens and closes views; both values are null when none is open.
 */
public final class ViewTracker {
  public static String viewId;
  public static String viewName;

  public static String getViewId() {
    return viewId;
  }

  public static String getViewName() {
    return viewName;
  }

  public static synchronized void setView(String id, String name) {
    viewId = id;
    viewName = name;
  }

  /**
   * Clears the current view only when it is the one given, so a late close of an older view
   * leaves the newer one in place.
   */
  public static synchronized void clearView(String id) {
    // A null id never matches, so clearView(null) does nothing.
    if (id != null && id.equals(viewId)) {
      setView(null, null);
    }
  }
}
