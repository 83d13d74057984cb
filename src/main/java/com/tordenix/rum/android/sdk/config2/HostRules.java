/*
 * Host and path string arrays read from the remote config's JSON.
 */
package com.tordenix.rum.android.sdk.config2;

import com.alibaba.fastjson.annotation.JSONField;

public class HostRules {

  @JSONField(name = "hr")
  public String[] hosts;

  @JSONField(name = "pr")
  public String[] paths;
}
