/*
 * One header rule from remote config: an int type, a key and value pair, and an int sample rate,
 * each bound to a short JSON key; the class only stores these values and applies none of them
 * itself.
 */
package com.tordenix.rum.android.sdk.config2;

import com.alibaba.fastjson.annotation.JSONField;

public class HeaderRule {
  @JSONField(name = "rht")
  public int type;
  @JSONField(name = "rhk")
  public String key;
  @JSONField(name = "rhv")
  public String value;
  @JSONField(name = "rhsr")
  public int sampleRate;

  public void setSampleRate(int sampleRate) {
    this.sampleRate = sampleRate;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public int getType() {
    return type;
  }

  public String getKey() {
    return key;
  }
  public String getValue() {
    return value;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
