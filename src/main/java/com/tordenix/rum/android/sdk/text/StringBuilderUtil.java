/*
 * Starts a StringBuilder that already holds the given string, ready for further appends.
 */
package com.tordenix.rum.android.sdk.text;

public final class StringBuilderUtil {
  public static StringBuilder createBuilder(String str) {
    return new StringBuilder().append(str);
  }
}
