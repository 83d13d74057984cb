/*
 * Callbacks for a full remote config and for a single module's capture config.
 */
package com.tordenix.rum.android.sdk.config2;

public interface ConfigListener {
  void onRemoteConfig(RemoteConfig remoteConfig);
  void onCaptureConfig(CaptureConfig captureConfig);
}
