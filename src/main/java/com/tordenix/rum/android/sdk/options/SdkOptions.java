/*
 * Holds one process-wide set of SDK settings, which the start code hands to OtelManager, the
 * config manager, the captures and the WebView bridge. Fields are public and are written directly
 * or through setters. setContext fills in the app's package details, and setConfigAddress derives
 * the endpoint.
 */
package com.tordenix.rum.android.sdk.options;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tordenix.rum.android.sdk.config2.RemoteConfig;
import com.tordenix.rum.android.sdk.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's settings for this process: what the app gave at start, what its package says, and the
 * remote config in use. Values nobody set read as null (properties as an empty map).
 */
public class SdkOptions {
  public static final String TAG = "SdkOptions";

  /**
   * On unless some code turns it off.
   */
  public boolean enabled = true;
  public RemoteConfig remoteConfig;

  public Context context;
  public String appId;
  public String endpoint;
  public String appVersion;
  public String appName;
  public String packageName;
  public String channel;
  public String appType;
  public String env;
  public String workspace;
  public String userId;
  public String userName;
  public String userTags;
  /**
   * Empty rather than null; getProperties returns this same map, so changes made through it show
   * up here.
   */
  public Map<String, Object> properties = new HashMap<>();
  public String deviceId;
  public boolean configurationSuccess;

  /**
   * The holder class is initialized on the first getInstance call, which the JVM makes
   * thread-safe.
   */
  public static class InstanceHolder {
    public static final SdkOptions INSTANCE = new SdkOptions();
  }

  public static SdkOptions getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Keeps the application context and reads the app's package name, label and version name.
   */
  public void setContext(Context context) {
    // The application context, so the long-lived singleton holds no activity.
    this.context = context.getApplicationContext();
    PackageManager packageManager = this.context.getPackageManager();
    packageName = this.context.getPackageName();
    appName = String.valueOf(this.context.getApplicationInfo().loadLabel(packageManager));
    try {
      PackageInfo info = packageManager.getPackageInfo(packageName, 0);
      // versionName can be null; when the package is not found, appVersion keeps its earlier
      // value.
      appVersion = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Logger.warning(TAG, "package %s not found", packageName);
    }
  }

  /**
   * Keeps the config address as host[:port]: the scheme and any path are dropped, so
   * "https://rum.example.com:8443/x" gives "rum.example.com:8443".
   */
  public void setConfigAddress(String address) {
    String host = address.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "");
    int slash = host.indexOf('/');
    // For example, "host:9000/path" keeps "host:9000", and "host" stays "host".
    endpoint = slash < 0 ? host : host.substring(0, slash);
  }

  public Context getContext() {
    return context;
  }

  public String getAppId() {
    return appId;
  }

  /**
   * Preferences files of the SDK are named after the app id.
   */
  public String getPreferencesPrefix() {
    // Null until withAppID has set the id.
    return appId;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public String getAppName() {
    return appName;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getChannel() {
    return channel;
  }

  public String getAppType() {
    return appType;
  }

  public String getEnv() {
    return env;
  }

  public String getWorkspace() {
    return workspace;
  }

  public String getUserId() {
    return userId;
  }

  public String getUserName() {
    return userName;
  }

  public String getUserTags() {
    return userTags;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public void setRemoteConfig(RemoteConfig remoteConfig) {
    this.remoteConfig = remoteConfig;
  }

  public void setConfigurationSuccess(boolean configurationSuccess) {
    this.configurationSuccess = configurationSuccess;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }
}
