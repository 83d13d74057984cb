/*
 * Fixed values for activity capture: its namespace string, a distribute type label and a debug
 * switch that is off.
 */
package com.tordenix.rum.android.sdk.activity;

/**
 * activity namespace
 * @hide
 */
public final class ActivityConstants {

  /**
   * Activity namespace
   */
  public static final String ACTIVITY_NAMESPACE = "com.tordenix.rum.capture.activity";

  public static final String DISTRIBUTE_TYPE = "distribute";

  public static final boolean DEBUG_ENABLED = false;
}
