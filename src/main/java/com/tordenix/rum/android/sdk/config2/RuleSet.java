/*
 * One named route rule with an int type and its own header rules. The header list starts empty, so
 * a rule without header entries in the JSON reads as an empty list.
 */
package com.tordenix.rum.android.sdk.config2;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class RuleSet {
  @JSONField(name = "n")
  public String name;
  @JSONField(name = "r")
  public String route;
  @JSONField(name = "t")
  public int type;
  /**
   * Headers belonging to this rule alone, apart from the header list kept on RuleConfig.
   */
  @JSONField(name = "rhr")
  public List<HeaderRule> headerRules = new ArrayList<HeaderRule>();

  public String getName() {
    return name;
  }

  public String getRoute() {
    return route;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setHeaderRules(List<HeaderRule> headerRules) {
    this.headerRules = headerRules;
  }

  public void setRoute(String route) {
    this.route = route;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public List<HeaderRule> getHeaderRules() {
    return headerRules;
  }
}
