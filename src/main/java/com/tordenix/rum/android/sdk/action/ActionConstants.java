/*
 * Fixed values for action capture: its namespace string, a distribute type label and a debug
 * switch that is off.
 */
package com.tordenix.rum.android.sdk.action;

/**
 * action namespace
 * @hide
 */
public final class ActionConstants {

  /**
   * Action namespace
   */
  public static final String ACTION_NAMESPACE = "com.tordenix.rum.capture.action";

  public static final String DISTRIBUTE_TYPE = "distribute";

  public static final boolean DEBUG_ENABLED = false;
}
