/*
 * The two states a capture can be in: installed or not.
 */
package com.tordenix.rum.core.capture;

public enum CaptureState {
  UNINSTALLED,
  INSTALLED
}
