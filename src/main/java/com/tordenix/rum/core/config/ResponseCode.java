/*
 * Maps each named reply code to its integer; the public field and getCode give the same value.
 */
package com.tordenix.rum.core.config;

/**
 * Codes of the config server's "rc" field.
 */
public enum ResponseCode {
  /** The reply is accepted, but no capture model is enabled for the app. */
  NO_MODEL_ENABLE(20110);

  public final int code;

  ResponseCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
