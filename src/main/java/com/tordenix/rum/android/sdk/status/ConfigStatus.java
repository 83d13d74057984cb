/*
 * init and update do the same thing: both overwrite the one static field, so the last call wins,
 * and the value is null until the first call.
 */
package com.tordenix.rum.android.sdk.status;

/**
 * The status ("s") of the config in use: set from the saved config at start, then from each
 * accepted reply, and cleared when a request fails.
 */
public final class ConfigStatus {
  public static String status;

  public static void init(String status) {
    ConfigStatus.status = status;
  }

  public static void update(String status) {
    ConfigStatus.status = status;
  }
}
