/*
 * Sampling block nested in a capture config: a frequency cap plus host rules.
 */
package com.tordenix.rum.android.sdk.config2;

import com.alibaba.fastjson.annotation.JSONField;

public class SamplingConfig {
  @JSONField(name = "fc")
  public int frequencyCap;

  @JSONField(name = "wl")
  public HostRules hostRules;
}
