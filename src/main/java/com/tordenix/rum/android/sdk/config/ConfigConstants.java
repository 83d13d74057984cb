/*
 * Fixed values for config handling: its namespace string, a distribute type label and a debug
 * switch that is off.
 */
package com.tordenix.rum.android.sdk.config;

/**
 * config namespace
 * @hide
 */
public final class ConfigConstants {

  /**
   * Config namespace
   */
  public static final String CONFIG_NAMESPACE = "com.tordenix.rum.config";

  public static final String DISTRIBUTE_TYPE = "distribute";

  public static final boolean DEBUG_ENABLED = false;
}
