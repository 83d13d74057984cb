/*
 * Base capture module that pairs an install state with a pipeline and listens to that pipeline for
 * IDLE. install marks the module INSTALLED and, for an active config, starts the pipeline before
 * calling onInstall. uninstall stops the pipeline and, while items remain, leaves the state
 * INSTALLED. The last removeItem then fires IDLE, and onStateChanged looks up the module's metric
 * config, calls onUninstall and marks it UNINSTALLED.
 */
package com.tordenix.rum.android.sdk.pipeline;

import com.tordenix.rum.android.sdk.capture.CaptureService;
import com.tordenix.rum.android.sdk.config2.CaptureConfig;
import com.tordenix.rum.android.sdk.config2.RemoteConfig;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.core.capture.CaptureState;
import com.tordenix.rum.core.capture.ICapturePipeline;

public abstract class BaseCaptureService implements CaptureService, ICapturePipeline.StateListener {
  public static final String TAG = "BaseCaptureService";
  public final SdkOptions sdk;
  public final OtelManager otel;
  public ICapturePipeline<?> pipeline;
  public CaptureState state;

  public BaseCaptureService(SdkOptions sdk, OtelManager otel) {
    // Without an explicit pipeline, the module gets a plain CapturePipeline that tracks items but
    // does nothing on config callbacks.
    this(sdk, otel, new CapturePipeline<>(sdk, otel));
  }

  public BaseCaptureService(SdkOptions sdk, OtelManager otel, ICapturePipeline<?> pipeline) {
    this.sdk = sdk;
    this.otel = otel;
    state = CaptureState.UNINSTALLED;
    // Registering the listener here is what lets IDLE notifications reach onStateChanged and
    // finish a deferred uninstall.
    setPipeline(pipeline);
  }

  @Override
  public boolean isUninstalled() {
    return state == CaptureState.UNINSTALLED;
  }

  @Override
  public boolean isInstalled() {
    return state == CaptureState.INSTALLED;
  }

  @Override
  public boolean isEnabled() {
    // Requires both the INSTALLED state and the SDK-wide enabled flag, so clearing sdk.enabled
    // makes an installed module count as disabled.
    return state == CaptureState.INSTALLED && sdk.enabled;
  }

  @Override
  public <T> void setPipeline(ICapturePipeline<T> newPipeline) {
    // A null pipeline is ignored, and the current pipeline and its listener registration stay in
    // place.
    if (null == newPipeline) {
      return;
    }
    pipeline = newPipeline;
    newPipeline.addListener(this);
  }

  @Override
  public String getName() {
    // Returns null here, and a null name matches no config in findMetricConfig or in the lookup in
    // onStateChanged.
    return null;
  }

  @Override
  public String getAlias() {
    return null;
  }

  @Override
  public void onStateChanged(ICapturePipeline.PipelineState state) {
    if (ICapturePipeline.PipelineState.IDLE != state) {
      return;
    }

    // While the service is enabled and its pipeline running an idle pipeline is normal, and nothing
    // is uninstalled; an uninstalled service has nothing left to uninstall.
    if (isUninstalled() || (isEnabled() && pipeline.isRunning())){
      return;
    }

    // The pipeline has drained and the service is no longer enabled: uninstall with the matching metric config.
    String serviceAlias = getAlias();
    String serviceFullName = getName();
    CaptureConfig config = null;
    // Same case-insensitive alias-or-name match as RemoteConfig.findMetricConfig, run against the
    // SDK's current remote config.
    for (CaptureConfig aConfig : this.sdk.remoteConfig.getMetricConfigs()) {
      if (aConfig.getName().equalsIgnoreCase(serviceAlias) || aConfig.getName().equalsIgnoreCase(serviceFullName)) {
        config = aConfig;
        break;
      }
    }

    // Without a matching config the module stays INSTALLED and onUninstall is not called.
    if (null == config) {
      return;
    }

    onUninstall(config);
    this.state = CaptureState.UNINSTALLED;
  }

  @Override
  public void onRemoteConfig(RemoteConfig newConfig) {
  }

  @Override
  public void onCaptureConfig(CaptureConfig captureConfig) {
    if (null == pipeline) {
      return;
    }
    pipeline.onCaptureConfig(captureConfig);
  }

  @Override
  public void install(CaptureConfig config) {
    final String name = getName();

    Logger.verbose(TAG, "start install: " + name);
    if (state != CaptureState.UNINSTALLED) {
      return;
    }

    // The state is set before the config checks, so a null or inactive config still leaves the
    // module INSTALLED with its pipeline not started, and any later install call returns at the
    // guard above.
    state = CaptureState.INSTALLED;

    if (null == config) {
      return;
    }

    if (!config.isActive()) {
      Logger.verbose(TAG, "disabled, stop install " + name);
      return;
    }

    if (pipeline != null) {
      // The pipeline runs before onInstall, so items the module adds while installing are accepted
      // by a running pipeline.
      pipeline.start();
    }

    onInstall(config);

    Logger.verbose(TAG, "end install: " + name);
  }

  @Override
  public void uninstall(CaptureConfig config) {
    final String name = getName();
    Logger.verbose(TAG, "start uninstall: " + name);
    // Only an INSTALLED module proceeds, so a second call, or one made on a module that was never
    // installed, does nothing.
    if (state != CaptureState.INSTALLED) {
      return;
    }

    if (null != pipeline) {
      pipeline.stop();
      // With items still pending, uninstall stops here and the state stays INSTALLED. The later
      // IDLE notification finishes the uninstall while the pipeline is still stopped.
      if (pipeline.hasItems()) {
        return;
      }
    }

    // Runs with whatever config the caller passed, possibly null, and also runs when install had
    // skipped onInstall for a null or inactive config.
    onUninstall(config);

    state = CaptureState.UNINSTALLED;

    Logger.verbose(TAG, "end uninstall: " + name);
  }
}
