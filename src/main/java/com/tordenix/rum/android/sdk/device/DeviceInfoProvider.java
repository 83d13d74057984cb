/*
 * Gathers the device and system facts that describe this install. getInstance keeps one provider
 * built on the application context. getDeviceInfo builds its answer once, taking the id from
 * loadDeviceId, and returns that same object afterwards. getOsInfo asks the system services afresh
 * on every call and leaves a value null or zero when a service or reading is missing.
 */
package com.tordenix.rum.android.sdk.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tordenix.rum.android.sdk.info.DeviceInfo;
import com.tordenix.rum.android.sdk.info.OsInfo;

import java.util.Locale;
import java.util.UUID;

/**
 * Describes the device and its system. The device id is made once and kept in preferences, so it
 * stays the same across starts of the app.
 */
public class DeviceInfoProvider {
  public static final String PREFERENCES = "rum_device";
  public static final String KEY_DEVICE_ID = "deviceId";

  /**
   * Set by the first getInstance call; the context given on that call is the one used from then
   * on.
   */
  public static DeviceInfoProvider instance;

  public final Context context;
  public DeviceInfo deviceInfo;

  public DeviceInfoProvider(Context context) {
    this.context = context;
  }

  public static synchronized DeviceInfoProvider getInstance(Context context) {
    if (instance == null) {
      instance = new DeviceInfoProvider(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Synchronized so that concurrent first calls build one object and create one id.
   */
  public synchronized DeviceInfo getDeviceInfo() {
    if (deviceInfo == null) {
      DeviceInfo info = new DeviceInfo();
      info.deviceId = loadDeviceId();
      info.brand = Build.BRAND;
      info.model = Build.MODEL;
      info.name = Build.DEVICE;
      // The first supported ABI is the preferred one; the os.arch property stands in when the list
      // is empty.
      info.arch = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : System.getProperty("os.arch");
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      // Pixel size in the orientation of the first call; it is not updated when the screen
      // rotates.
      info.screenResolution = metrics.widthPixels + "x" + metrics.heightPixels;
      deviceInfo = info;
    }
    return deviceInfo;
  }

  /**
   * Read anew on each call, since uptime, signal and battery change.
   */
  public OsInfo getOsInfo() {
    OsInfo os = new OsInfo();
    os.buildId = Build.ID;
    os.description = "Android " + Build.VERSION.RELEASE + " (" + Build.DISPLAY + ")";
    os.type = "Android";
    os.version = Build.VERSION.RELEASE;
    os.apiLevel = Build.VERSION.SDK_INT;
    os.uptime = SystemClock.elapsedRealtime();
    os.language = Locale.getDefault().toLanguageTag();

    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // getSignalStrength exists from API 28 (P); older versions give no level without a listener.
    SignalStrength signal = telephony == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? null
        : telephony.getSignalStrength();
    // Level 0 also covers a missing telephony service.
    os.signalStrength = signal == null ? 0 : signal.getLevel();

    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager != null) {
      ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
      activityManager.getMemoryInfo(memory);
      // A missing activity service leaves memoryLimit null.
      os.memoryLimit = memory.totalMem > 0 ? memory.totalMem : null;
    }

    // getTotalBytes counts the whole partition, free space included.
    long diskBytes = new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    os.diskLimit = diskBytes > 0 ? diskBytes : null;

    BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
    // Integer.MIN_VALUE when the device does not report the charge.
    int charge = batteryManager == null ? Integer.MIN_VALUE
        : batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    os.battery = charge > 0 ? charge : null;
    return os;
  }

  /**
   * The first call stores a random UUID and commits it synchronously, so the id is on disk before
   * it is returned. Later calls read the same value back, and clearing the app's data yields a new
   * one.
   */
  public String loadDeviceId() {
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    String id = preferences.getString(KEY_DEVICE_ID, null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      preferences.edit().putString(KEY_DEVICE_ID, id).commit();
    }
    return id;
  }
}
