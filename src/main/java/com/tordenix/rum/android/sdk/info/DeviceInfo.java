/*
 * A plain holder filled once by DeviceInfoProvider.getDeviceInfo, with one getter per public
 * field; nothing here checks or derives a value.
 */
package com.tordenix.rum.android.sdk.info;

/**
 * The device as the resource describes it.
 */
public class DeviceInfo {
  public String deviceId;
  public String brand;
  public String model;
  public String name;
  /**
   * The preferred ABI, for example "arm64-v8a".
   */
  public String arch;
  /** Screen width x height in pixels, e.g. "1080x2400". */
  public String screenResolution;

  public String getDeviceId() {
    return deviceId;
  }

  public String getBrand() {
    return brand;
  }

  public String getModel() {
    return model;
  }

  public String getName() {
    return name;
  }

  public String getArch() {
    return arch;
  }

  public String getScreenResolution() {
    return screenResolution;
  }
}
