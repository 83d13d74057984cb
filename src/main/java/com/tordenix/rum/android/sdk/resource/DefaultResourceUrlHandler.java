/*
 * Decides from the SDK options and the remote config's rule sets whether a request URL is skipped
 * and which header rules apply to it. shouldIgnore checks the SDK's endpoint first and then the
 * black rules, while resolveHeaders looks only at the white rules. Both methods read the rules
 * through rules() on every call, so a newly applied remote config takes effect on the next
 * request. With no remote config, only the endpoint is ignored and no headers are added.
 */
package com.tordenix.rum.android.sdk.resource;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.config2.RuleConfig;
import com.tordenix.rum.android.sdk.config2.RuleSet;
import com.tordenix.rum.android.sdk.options.SdkOptions;

import java.util.Collections;
import java.util.List;

/**
 * Applies the remote config's rules: the SDK's own endpoint and black-rule routes are not
 * recorded, and the first white rule whose route matches gives the trace headers.
 */
public class DefaultResourceUrlHandler implements ResourceUrlHandler {
  public final SdkOptions sdk;

  public DefaultResourceUrlHandler(SdkOptions sdk) {
    this.sdk = sdk;
  }

  @Override
  public boolean shouldIgnore(String url) {
    // The endpoint is "host[:port]", the URL's authority in the same form.
    String endpoint = sdk.getEndpoint();
    // Uri.parse gives a null authority for a URL without one, such as a relative path, and
    // equalsIgnoreCase(null) is false, so such URLs fall through to the black rules.
    if (!TextUtils.isEmpty(endpoint) && endpoint.equalsIgnoreCase(Uri.parse(url).getAuthority())) {
      return true;
    }
    RuleConfig rules = rules();
    return rules != null && findRule(rules.getBlackRules(), url) != null;
  }

  @Override
  public HeaderResult resolveHeaders(String url) {
    RuleConfig rules = rules();
    RuleSet rule = rules == null ? null : findRule(rules.getWhiteRules(), url);
    if (rule == null) {
      return new HeaderResult(false, Collections.emptyList());
    }
    return new HeaderResult(true, rule.getHeaderRules());
  }

  public final RuleConfig rules() {
    return sdk.remoteConfig == null ? null : sdk.remoteConfig.getRules();
  }

  /**
   * A route matches when the URL without its scheme ("host/path...") starts with it; empty routes
   * match nothing.
   */
  public static RuleSet findRule(List<RuleSet> ruleSets, String url) {
    if (ruleSets == null) {
      return null;
    }
    int schemeEnd = url.indexOf("://");
    String target = schemeEnd < 0 ? url : url.substring(schemeEnd + 3);
    for (RuleSet ruleSet : ruleSets) {
      if (!TextUtils.isEmpty(ruleSet.getRoute()) && target.startsWith(ruleSet.getRoute())) {
        return ruleSet;
      }
    }
    return null;
  }
}
