/*
 * Groups header rules with white-list and black-list route rule sets from remote config. Each list
 * starts empty, so a list left out of the JSON reads as empty rather than null unless a setter
 * replaces it.
 */
package com.tordenix.rum.android.sdk.config2;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class RuleConfig {
  /**
   * Header rules kept at this level, separate from the header rules held inside each rule set.
   */
  @JSONField(name = "utl")
  public List<HeaderRule> headerRules = new ArrayList<HeaderRule>();

  @JSONField(name = "uwl")
  public List<RuleSet> whiteRules = new ArrayList<RuleSet>();

  @JSONField(name = "ubl")
  public List<RuleSet> blackRules = new ArrayList<RuleSet>();

  public List<RuleSet> getBlackRules() {
    return blackRules;
  }

  public List<RuleSet> getWhiteRules() {
    return whiteRules;
  }

  public List<HeaderRule> getHeaderRules() {
    return headerRules;
  }

  public void setBlackRules(List<RuleSet> blackRules) {
    this.blackRules = blackRules;
  }

  public void setWhiteRules(List<RuleSet> whiteRules) {
    this.whiteRules = whiteRules;
  }

  public void setHeaderRules(List<HeaderRule> headerRules) {
    this.headerRules = headerRules;
  }
}
