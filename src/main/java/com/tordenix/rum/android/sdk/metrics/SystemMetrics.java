/*
 * The immutable result of SystemMetricsProvider.getMetrics, pairing a CPU reading and a memory
 * reading. Each holds one system-wide share and one per-process share, already divided out by the
 * provider, so 0.25 means a quarter.
 */
package com.tordenix.rum.android.sdk.metrics;

/**
 * CPU and memory use as shares from 0 to 1; a part is null when it could not be measured.
 */
public class SystemMetrics {
  public final Cpu cpu;
  public final Memory memory;

  public SystemMetrics(Cpu cpu, Memory memory) {
    this.cpu = cpu;
    this.memory = memory;
  }

  public Cpu getCpu() {
    return cpu;
  }

  public Memory getMemory() {
    return memory;
  }

  /**
   * Read through its public fields; this class has no getters.
   */
  public static class Cpu {
    /** Busy share of all CPUs since boot. */
    public final double systemUtilization;
    /** This process's share of all CPUs since it started. */
    public final double processUtilization;

    public Cpu(double systemUtilization, double processUtilization) {
      this.systemUtilization = systemUtilization;
      this.processUtilization = processUtilization;
    }
  }

  /**
   * Only the system share has a getter; the process share is read as a field.
   */
  public static class Memory {
    /** Share of the device's memory in use. */
    public final double systemUtilization;
    /** Share of this process's heap limit in use. */
    public final double processUtilization;

    public Memory(double systemUtilization, double processUtilization) {
      this.systemUtilization = systemUtilization;
      this.processUtilization = processUtilization;
    }

    public double getSystemUtilization() {
      return systemUtilization;
    }
  }
}
