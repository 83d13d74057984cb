/*
 * A plain snapshot that DeviceInfoProvider.getOsInfo fills anew on each call, read through one
 * getter per field.
 */
package com.tordenix.rum.android.sdk.info;

/**
 * The system as the resource describes it; memory limit, disk limit and battery are null when the
 * device gives none.
 */
public class OsInfo {
  /**
   * Build.ID of the system image.
   */
  public String buildId;
  /**
   * "Android " plus the release, then the display build in parentheses.
   */
  public String description;
  public String type;
  /**
   * The release string only, without the build.
   */
  public String version;
  /**
   * Build.VERSION.SDK_INT of the running system.
   */
  public int apiLevel;
  /** Milliseconds since boot. */
  public long uptime;
  /**
   * A language tag such as "en-US".
   */
  public String language;
  /** Signal level 0 (none or unknown) to 4. */
  public int signalStrength;
  /** Total memory in bytes. */
  public Long memoryLimit;
  /** Total size of the data partition in bytes. */
  public Long diskLimit;
  /** Battery charge in percent. */
  public Integer battery;

  public String getBuildId() {
    return buildId;
  }

  public String getDescription() {
    return description;
  }

  public String getType() {
    return type;
  }

  public String getVersion() {
    return version;
  }

  public int getApiLevel() {
    return apiLevel;
  }

  public long getUptime() {
    return uptime;
  }

  public String getLanguage() {
    return language;
  }

  public int getSignalStrength() {
    return signalStrength;
  }

  public Long getMemoryLimit() {
    return memoryLimit;
  }

  public Long getDiskLimit() {
    return diskLimit;
  }

  public Integer getBattery() {
    return battery;
  }
}
