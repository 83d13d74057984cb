/*
 * Gives SDK timestamps in nanoseconds or milliseconds. Once setBaseTime has set a non-zero base,
 * the time is the base epoch value plus the elapsed-realtime change since that call, so later
 * changes to the device wall clock do not move it. Until then it falls back to
 * System.currentTimeMillis.
 */
package com.tordenix.rum.android.sdk.clock;

import android.os.SystemClock;

public class ClockSync {
  public static long baseElapsedNanos;
  public static long baseEpochNanos;

  /**
   * A startTime of 0 leaves baseEpochNanos at 0, so the wall-clock fallback stays in use.
   */
  public static void setBaseTime(long startTime) {
    baseEpochNanos = startTime * 1000;
    baseElapsedNanos = SystemClock.elapsedRealtime() * 1000000;
  }

  public static long monotonicNanos() {
    if (baseEpochNanos == 0) {
      return System.currentTimeMillis() * 1000000;
    } else {
      long elapsedNanos = SystemClock.elapsedRealtime() * 1000000;
      // Example: if the base was set when elapsed time was 5000 ms, then at 7000 ms this returns
      // baseEpochNanos plus 2,000,000,000.
      return elapsedNanos - baseElapsedNanos + baseEpochNanos;
    }
  }

  public static long currentTimeNanos() {
    return monotonicNanos();
  }

  public static long currentMillis() {
    if (baseEpochNanos == 0) {
      return System.currentTimeMillis();
    } else {
      long elapsedNanos = SystemClock.elapsedRealtime() * 1000000;
      long nanos = baseEpochNanos + elapsedNanos - baseElapsedNanos;
      return nanos / 1000000;
    }
  }
}
