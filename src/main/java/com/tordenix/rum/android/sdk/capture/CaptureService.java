/*
 * Contract for a capture module that is identified by name or alias, installed and uninstalled
 * with its capture config, given a pipeline to feed, and told about config changes through
 * ConfigListener.
 */
package com.tordenix.rum.android.sdk.capture;

import com.tordenix.rum.android.sdk.config2.CaptureConfig;
import com.tordenix.rum.android.sdk.config2.ConfigListener;
import com.tordenix.rum.core.capture.ICapturePipeline;

public interface CaptureService extends ConfigListener {
  String getName();

  String getAlias();

  void install(CaptureConfig config);

  void uninstall(CaptureConfig config);

  <T> void setPipeline(ICapturePipeline<T> pipeline);

  void onInstall(CaptureConfig config);

  void onUninstall(CaptureConfig config);

  boolean isUninstalled();

  boolean isInstalled();

  boolean isEnabled();
}
