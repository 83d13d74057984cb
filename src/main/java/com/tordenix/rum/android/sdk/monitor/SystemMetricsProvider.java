/*
 * Takes a one-off reading of CPU and memory load, keeping no state between calls. getMetrics reads
 * each part on its own, so a failure in one leaves that part null while the other may still be
 * filled. CPU shares are averages over the system's and the process's whole lifetime, not over a
 * recent interval.
 */
package com.tordenix.rum.android.sdk.monitor;

import android.app.ActivityManager;
import android.content.Context;

import com.tordenix.rum.android.sdk.env.ContextUtils;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.metrics.SystemMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Measures CPU use from /proc/stat, /proc/self/stat and /proc/uptime, and memory use from
 * ActivityManager and the Java runtime.
 */
public final class SystemMetricsProvider {
  public static final String TAG = "SystemMetricsProvider";
  /** Clock ticks a second in /proc, fixed by the Linux ABI. */
  public static final int USER_HZ = 100;

  public static SystemMetrics getMetrics() {
    return new SystemMetrics(readCpu(), readMemory());
  }

  /**
   * Null when /proc/stat, /proc/self/stat or /proc/uptime cannot be read (newer Android keeps
   * /proc/stat from apps).
   */
  public static SystemMetrics.Cpu readCpu() {
    try {
      // "cpu  user nice system idle iowait irq softirq steal ..." in clock ticks, then one "cpuN"
      // line per CPU.
      long total = 0;
      long idle = 0;
      int cpus = 0;
      try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
        String line;
        // Stops at the first line without the "cpu" prefix, which comes after the per-CPU lines.
        while ((line = reader.readLine()) != null && line.startsWith("cpu")) {
          if (!line.startsWith("cpu ")) {
            cpus++;
            continue;
          }
          String[] fields = line.trim().split("\\s+");
          // Sums user through steal, fields 1 to 8; a shorter line is summed as far as it goes.
          for (int i = 1; i <= 8 && i < fields.length; i++) {
            total += Long.parseLong(fields[i]);
          }
          // Idle plus iowait count as not busy.
          idle = Long.parseLong(fields[4]) + Long.parseLong(fields[5]);
        }
      }
      // After the ")" that closes the command name: field 3 (state) onwards, so utime (14) is
      // at index 11, stime (15) at 12 and starttime (22) at 19.
      String stat = readFirstLine("/proc/self/stat");
      // lastIndexOf gets past a command name that holds spaces or ')', and +2 steps over ") ".
      String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
      long processTicks = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
      long startTicks = Long.parseLong(fields[19]);
      // Ticks since boot (/proc/uptime, in seconds), less the process's start, times the CPUs:
      // what all CPUs could have run since the process started.
      String uptime = readFirstLine("/proc/uptime").split(" ")[0];
      long uptimeTicks = (long) (Double.parseDouble(uptime) * USER_HZ);
      // For example, an uptime of 100.00 s gives 10000 ticks; a start at 2000 and 4 CPUs give
      // 32000, so 50 ticks of utime plus stime make a share of about 0.0016.
      long processSpan = (uptimeTicks - startTicks) * cpus;
      // With no cpuN lines, processSpan is 0 and the method ends here. For example, "cpu 100 0 50
      // 800 50 0 0 0" gives total 1000, idle 850 and a system share of 0.15.
      if (total <= 0 || processSpan <= 0) {
        return null;
      }
      return new SystemMetrics.Cpu((double) (total - idle) / total, (double) processTicks / processSpan);
    } catch (IOException | RuntimeException e) {
      // A missing line read as null, a short line, or a number that fails to parse lands here as
      // well.
      Logger.debug(TAG, "cpu not measurable: %s", e.toString());
      return null;
    }
  }

  public static String readFirstLine(String path) throws IOException {
    try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
      return reader.readLine();
    }
  }

  /**
   * Null without a context or when the system reports no memory size.
   */
  public static SystemMetrics.Memory readMemory() {
    Context context = ContextUtils.getContext();
    ActivityManager manager = context == null ? null
        : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (manager == null) {
      return null;
    }
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    manager.getMemoryInfo(info);
    if (info.totalMem <= 0) {
      return null;
    }
    Runtime runtime = Runtime.getRuntime();
    double heapUsed = runtime.totalMemory() - runtime.freeMemory();
    // For example, 3 GB available of 8 GB gives 0.625; the heap share is used bytes over the
    // runtime's maximum heap.
    return new SystemMetrics.Memory(1.0 - (double) info.availMem / info.totalMem, heapUsed / runtime.maxMemory());
  }
}
