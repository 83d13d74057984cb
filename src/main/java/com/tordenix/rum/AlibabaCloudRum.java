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
 * and installs the captures that config turns on; each later remote config installs or uninstalls
 * them again.
 */
public final class AlibabaCloudRum implements ConfigListener {
  public static final String TAG = "RumStart";

  public final SdkOptions options = SdkOptions.getInstance();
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
    Logger.info(TAG, "start, app id: %s, endpoint: %s", options.getAppId(), options.getEndpoint());
    options.setContext(context);
    ContextUtils.setContext(context);

    OtelManager otel = new OtelManager();
    otel.init(options);
    ConfigManager configManager = ConfigManager.getInstance();
    configManager.init(options, otel);
    options.remoteConfig = configManager.fetchConfig();

    services.add(ActivityLifecycleIntegration.create(options, otel));
    services.add(OkHttp2CaptureService.create(options, otel));
    for (CaptureService service : services) {
      service.install(options.remoteConfig.findMetricConfig(service));
    }
    configManager.addListener(this);
  }

  /**
   * Applies each capture entry of the new config, and uninstalls the captures it has no entry for.
   */
  @Override
  public void onRemoteConfig(RemoteConfig remoteConfig) {
    for (CaptureConfig config : remoteConfig.getMetricConfigs()) {
      onCaptureConfig(config);
    }
    for (CaptureService service : services) {
      if (remoteConfig.findMetricConfig(service) == null) {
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
      if (config.getName() == null || (!config.getName().equalsIgnoreCase(service.getAlias())
          && !config.getName().equalsIgnoreCase(service.getName()))) {
        continue;
      }
      if (config.isActive()) {
        service.install(config);
      } else {
        service.uninstall(config);
      }
      service.onCaptureConfig(config);
    }
  }
}
