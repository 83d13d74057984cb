package com.tordenix.rum.android.sdk.clock;

import android.os.SystemClock;

public class ClockSync {
  public static long baseElapsedMicros;
  public static long baseEpochMicros;

  /**
   * A startTime of 0 leaves baseEpochMicros at 0, so the wall-clock fallback stays in use.
   */
  public static void setBaseTime(long startTime) {
    baseEpochMicros = startTime * 1000;
    // Milliseconds scaled by 1,000,000: 5,000 ms of uptime becomes 5,000,000,000.
    baseElapsedMicros = SystemClock.elapsedRealtime() * 1000000;
  }

  public static long monotonicNanos() {
    // Zero means setBaseTime has not run yet, so the device wall clock is used.
    if (baseEpochMicros == 0) {
      return System.currentTimeMillis() * 1000000;
    } else {
      long elapsedMicros = SystemClock.elapsedRealtime() * 1000000;
      return elapsedMicros - baseElapsedMicros + baseEpochMicros;
    }
  }

  public static long currentTimeNanos() {
    return monotonicNanos();
  }

  public static long currentMillis() {
    if (baseEpochMicros == 0) {
      return System.currentTimeMillis();
    } else {
      long elapsedMicros = SystemClock.elapsedRealtime() * 1000000;
      long micros = baseEpochMicros + elapsedMicros - baseElapsedMicros;
      return micros / 1000000;
    }
  }
}
