/*
 * Capture settings for one module, mapped from short JSON keys, with an optional nested sampling
 * block; the module counts as active only while count is above zero.
 */
package com.tordenix.rum.android.sdk.config2;

import com.alibaba.fastjson.annotation.JSONField;

public class CaptureConfig {
  @JSONField(name = "n")
  public String name;
  @JSONField(name = "c")
  public int count;
  @JSONField(name = "tv")
  public int total;
  @JSONField(name = "dft")
  public int defaultValue;
  @JSONField(name = "cs")
  public SamplingConfig settings;

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public int getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(int defaultValue) {
    this.defaultValue = defaultValue;
  }


  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public SamplingConfig getSettings() {
    return settings;
  }

  public void setSettings(SamplingConfig settings) {
    this.settings = settings;
  }

  public int getTotal() {
    return total;
  }

  /**
   * A count of zero or below, including a count left out of the JSON, makes the config inactive,
   * and BaseCaptureService.install then neither starts the pipeline nor calls onInstall.
   */
  public boolean isActive() {
    return count > 0;
  }
}
