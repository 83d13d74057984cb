/*
 * Carries resolveHeaders' answer back to its caller: whether a white rule matched, and the header
 * rules to inject, which is an empty list when none matched.
 */
package com.tordenix.rum.android.sdk.resource;

import com.tordenix.rum.android.sdk.config2.HeaderRule;

import java.util.List;

/**
 * enabled is true when a white rule matched the URL; headerConfig holds that rule's header rules.
 */
public class HeaderResult {
  public boolean enabled;
  public List<HeaderRule> headerConfig;

  public HeaderResult(boolean enabled, List<HeaderRule> headerConfig) {
    this.enabled = enabled;
    this.headerConfig = headerConfig;
  }
}
