/*
 * Root of the remote config, mapped from short JSON keys into public fields with getters and
 * setters, plus a list of per-module capture configs that findMetricConfig searches by service
 * name or alias. isSuccess looks only at the response code, and enabled is the one field with no
 * JSON key mapping.
 */
package com.tordenix.rum.android.sdk.config2;

import com.alibaba.fastjson.annotation.JSONField;
import com.tordenix.rum.android.sdk.capture.CaptureService;
import com.tordenix.rum.core.config.ResponseCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Remote config response mapped from short JSON keys; int and long fields left out of the JSON
 * read as 0, and a left-out capture list as empty.
 */
public class RemoteConfig {
  @JSONField(name = "s")
  public String status;

  @JSONField(name = "rct")
  public int reportCount;

  @JSONField(name = "st")
  public long startTime;

  @JSONField(name = "sat")
  public int sampleRate;

  @JSONField(name = "irhtc")
  public RuleConfig rules;

  /**
   * Starts empty, so findMetricConfig can iterate it without a null check when the JSON has no
   * capture list.
   */
  @JSONField(name = "mc")
  public List<CaptureConfig> metricConfigs = new ArrayList<>();

  @JSONField(name = "reqhtk")
  public String requestHeaderKeys[];

  @JSONField(name = "reshtk")
  public String responseHeaderKey;

  @JSONField(name = "ua")
  public String userAgent;

  @JSONField(name = "trt")
  public int traceRetention;

  @JSONField(name = "spt")
  public int spanCount;

  @JSONField(name = "gdia")
  public String globalDeviceId;

  @JSONField(name = "hcs")
  public int httpCacheSize;

  @JSONField(name = "di")
  public String deviceId;

  @JSONField(name = "usc")
  public int uploadSizeCap;

  @JSONField(name = "gpa")
  public String gatewayAddress;

  @JSONField(name = "rc")
  public int responseCode;

  /**
   * Starts true; unlike the other fields it carries no short JSON key annotation.
   */
  public boolean enabled = true;


  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public void setReportCount(int reportCount) {
    this.reportCount = reportCount;
  }

  public void setResponseCode(int responseCode) {
    this.responseCode = responseCode;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public String getGatewayAddress() {
    return this.gatewayAddress;
  }

  public int getReportCount() {
    return reportCount;
  }

  public String[] getRequestHeaderKeys() {
    return requestHeaderKeys;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getResponseHeaderKey() {
    return responseHeaderKey;
  }

  public long getStartTime() {
    return startTime;
  }

  public String getStatus() {
    return status;
  }

  public int getSpanCount() {
    return spanCount;
  }

  public int getTraceRetention() {
    return traceRetention;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public int getUploadSizeCap() {
    return uploadSizeCap;
  }

  public boolean isSuccess() {
    // Any response code other than the one for NO_MODEL_ENABLE counts as success, including 0,
    // which a response without the code field produces.
    return this.responseCode != ResponseCode.NO_MODEL_ENABLE.getCode();
  }

  public void setSampleRate(int sampleRate) {
    this.sampleRate = sampleRate;
  }

  public void setGlobalDeviceId(String globalDeviceId) {
    this.globalDeviceId = globalDeviceId;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getGlobalDeviceId() {
    return globalDeviceId;
  }

  public void setSpanCount(int spanCount) {
    this.spanCount = spanCount;
  }

  public void setTraceRetention(int traceRetention) {
    this.traceRetention = traceRetention;
  }

  public void setUploadSizeCap(int uploadSizeCap) {
    this.uploadSizeCap = uploadSizeCap;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public void setHttpCacheSize(int httpCacheSize) {
    this.httpCacheSize = httpCacheSize;
  }

  public void setGatewayAddress(String gatewayAddress) {
    this.gatewayAddress = gatewayAddress;
  }

  public void setResponseHeaderKey(String responseHeaderKey) {
    this.responseHeaderKey = responseHeaderKey;
  }

  public int getHttpCacheSize() {
    return httpCacheSize;
  }

  public RuleConfig getRules() {
    return rules;
  }

  public List<CaptureConfig> getMetricConfigs() {
    return metricConfigs;
  }

  /**
   * Returns the first config in list order whose name matches the service's alias or its name,
   * ignoring case, or null when nothing matches. Within one entry the alias is tested before the
   * name, but an earlier entry matching by name still wins over a later entry matching by alias. A
   * service that returns null for both never matches, because equalsIgnoreCase(null) is false; for
   * example, an entry named "anr" matches a service whose alias is "ANR".
   */
  public CaptureConfig findMetricConfig(CaptureService captureService) {
    for (CaptureConfig config : metricConfigs) {

      // Entries without a name are skipped, so calling equalsIgnoreCase on them cannot throw.
      if (config.getName() == null) continue;

      if (config.getName().equalsIgnoreCase(captureService.getAlias()))
        return config;

      if (config.getName().equalsIgnoreCase(captureService.getName()))
        return config;
    }

    return null;
  }

  public void setMetricConfigs(List<CaptureConfig> metricConfigs) {
    this.metricConfigs = metricConfigs;
  }

  public void setRules(RuleConfig rules) {
    this.rules = rules;
  }

  public void setRequestHeaderKeys(String[] requestHeaderKeys) {
    this.requestHeaderKeys = requestHeaderKeys;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
