/*
 * Wires the SDK together and keeps its captures in line with the config. Every instance writes
 * into the one process-wide SdkOptions. start builds the OpenTelemetry manager and the config
 * manager, creates the fixed list of capture services, then registers itself as the config
 * listener. Whole configs arrive through onRemoteConfig and single entries through
 * onCaptureConfig, and both end in install or uninstall calls on the matching services.
 */
package com.tordenix.rum;

import android.content.Context;

import com.tordenix.rum.android.sdk.activity.ActivityLifecycleIntegration;
import com.tordenix.rum.android.sdk.capture.CaptureService;
import com.tordenix.rum.android.sdk.config.ConfigManager;
import com.tordenix.rum.android.sdk.config2.CaptureConfig;
import com.tordenix.rum.android.sdk.config2.ConfigListener;
import com.tordenix.rum.android.sdk.config2.RemoteConfig;
import com.tordenix.rum.android.sdk.env.ContextUtils;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.okhttp2.OkHttp2CaptureService;
import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.otel.OtelManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the SDK: {@code withAppID(id).withConfigAddress(address).start(context)}. Start builds
 * OpenTelemetry, loads the config in use (saved or bundled) while asking the server for a new one,
 * and applies it as it applies each later remote config: the captures its active entries name are
 * installed, the others uninstalled.
 */
public final class AlibabaCloudRum implements ConfigListener {
  public static final String TAG = "RumStart";

  public final SdkOptions options = SdkOptions.getInstance();
  /**
   * Filled in start before the listener is added, so every config reaching this object finds both
   * captures present.
   */
  public final List<CaptureService> services = new ArrayList<>();

  public static AlibabaCloudRum withAppID(String appId) {
    AlibabaCloudRum rum = new AlibabaCloudRum();
    rum.options.appId = appId;
    return rum;
  }

  /**
   * The config server's address, e.g. "https://host:port"; only host and port are kept.
   */
  public AlibabaCloudRum withConfigAddress(String address) {
    options.setConfigAddress(address);
    return this;
  }

  public void start(Context context) {
    // The endpoint is null here when withConfigAddress was not called.
    Logger.info(TAG, "start, app id: %s, endpoint: %s", options.getAppId(), options.getEndpoint());
    options.setContext(context);
    // SystemMetricsProvider and IpConfigUpdater find the context through ContextUtils, and they
    // return null readings until this runs.
    ContextUtils.setContext(context);

    OtelManager otel = new OtelManager();
    otel.init(options);
    ConfigManager configManager = ConfigManager.getInstance();
    configManager.init(options, otel);
    services.add(ActivityLifecycleIntegration.create(options, otel));
    services.add(OkHttp2CaptureService.create(options, otel));
    // Listening before the request, so that a quick reply is not missed; a reply that comes while
    // the loaded config is applied waits for it, and wins. With no config saved or bundled, nothing
    // is installed until a reply comes.
    synchronized (this) {
      configManager.addListener(this);
      RemoteConfig loaded = configManager.fetchConfig();
      if (loaded != null) {
        onRemoteConfig(loaded);
      }
    }
  }

  /**
   * Applies each capture entry of the new config, and uninstalls the captures it has no entry for.
   */
  @Override
  public synchronized void onRemoteConfig(RemoteConfig remoteConfig) {
    // The config in use is stored in the shared options, replacing the one loaded at start.
    options.remoteConfig = remoteConfig;
    for (CaptureConfig config : remoteConfig.getMetricConfigs()) {
      onCaptureConfig(config);
    }
    for (CaptureService service : services) {
      if (remoteConfig.findMetricConfig(service) == null) {
        // Without an entry there is nothing to hand over, hence null; for example, a config with
        // an entry for only one capture leaves the other uninstalled.
        service.uninstall(null);
      }
    }
  }

  /**
   * Installs the captures this entry names when it is active, uninstalls them when not, and hands
   * them the entry.
   */
  @Override
  public void onCaptureConfig(CaptureConfig config) {
    for (CaptureService service : services) {
      // Names compare case-insensitively with both alias and name, so an entry named "Foo" matches
      // a service whose alias or name is "foo"; an entry with no name matches nothing.
      if (config.getName() == null || (!config.getName().equalsIgnoreCase(service.getAlias())
          && !config.getName().equalsIgnoreCase(service.getName()))) {
        continue;
      }
      if (config.isActive()) {
        service.install(config);
      } else {
        service.uninstall(config);
      }
      // Each matching service receives the entry, whether it was just installed or uninstalled.
      service.onCaptureConfig(config);
    }
  }
}
