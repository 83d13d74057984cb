/*
 * Maps a header rule's numeric type to a propagator name and collects, from a list of header
 * rules, the distinct propagator names they request. getPropagatorName is static, so the injector
 * can use the same table without an instance. getPropagatorTypes runs each rule through it, skips
 * types that map to null and keeps the order in which names are first seen.
 */
package com.tordenix.rum.android.sdk.propagation;

import com.tordenix.rum.android.sdk.config2.HeaderRule;
import com.tordenix.rum.android.sdk.options.SdkOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The one table from a header rule's type ("rht") to a propagator name, shared by the native
 * header injection and the config handed to web pages. A type outside the table whose rule gives a
 * key ("rhk") and value ("rhv") is a custom header; it has no propagator name.
 */
public class PropagatorManager {
  /**
   * getPropagatorTypes returns these strings, and TraceHeaderInjector switches on the same
   * constants to choose which headers to write.
   */
  public static final String TRACE_CONTEXT = "tracecontext";
  public static final String B3 = "b3";
  public static final String B3_MULTI = "b3multi";
  public static final String JAEGER = "jaeger";

  public final SdkOptions sdk;

  public PropagatorManager(SdkOptions sdk) {
    this.sdk = sdk;
  }

  /**
   * 1 tracecontext (traceparent, tracestate), 2 b3 (single header), 3 b3multi (X-B3-*),
   * 4 jaeger (uber-trace-id); null for any other type.
   */
  public static String getPropagatorName(int type) {
    switch (type) {
      case 1:
        return TRACE_CONTEXT;
      case 2:
        return B3;
      case 3:
        return B3_MULTI;
      case 4:
        return JAEGER;
      default:
        return null;
    }
  }

  /**
   * The propagator names the rules ask for, in rule order and each once.
   */
  public List<String> getPropagatorTypes(List<HeaderRule> headerRules) {
    // Example: rule types 2, 5, 2, 1 give ["b3", "tracecontext"], because 5 maps to null and the
    // second 2 is already present. A null list gives an empty, modifiable list instead of null.
    List<String> types = new ArrayList<>();
    if (headerRules == null) {
      return types;
    }
    for (HeaderRule rule : headerRules) {
      String name = getPropagatorName(rule.getType());
      if (name != null && !types.contains(name)) {
        types.add(name);
      }
    }
    return types;
  }
}
