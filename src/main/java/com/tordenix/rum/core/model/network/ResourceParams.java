/*
 * A plain mutable record. Headers are kept twice: as one string and as a map from each name to its
 * list of values. Unset String fields are null, and the unset long and int fields are 0.
 */
package com.tordenix.rum.core.model.network;

import java.util.List;
import java.util.Map;

/**
 * What one network request sent and got back; the error fields are set instead of the response
 * fields when it failed.
 */
public class ResourceParams {
  public String url;
  public String resourceMethod;
  public String requestHeader;
  public Map<String, List<String>> requestHeaderMap;
  public String responseHeader;
  public Map<String, List<String>> responseHeaderMap;
  public String responseContentType;
  public String responseConnection;
  public String responseContentEncoding;
  public long responseContentLength;
  public int resourceStatus;
  public String requestErrorStack;
  public String requestErrorMsg;
}
