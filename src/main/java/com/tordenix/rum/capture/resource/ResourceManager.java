/*
 * Tracks the resource span of each network request in a map from request id to open span.
 * startResource opens a span with the base fields and stores it. setResourceParams and
 * setNetStatus add attributes to that span and do nothing for an id that is not open. stopResource
 * removes the entry and ends the span. One shared INSTANCE serves all callers, and the concurrent
 * map lets different threads start and stop requests at the same time.
 */
package com.tordenix.rum.capture.resource;

import com.alibaba.fastjson.JSON;
import com.tordenix.rum.android.sdk.clock.ClockSync;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;

import io.opentelemetry.api.trace.Span;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the open resource span of each network request by id, from start to stop. Attribute names
 * are those of the resource events that web pages send.
 */
public class ResourceManager {
  public static final ResourceManager INSTANCE = new ResourceManager();

  public final Map<String, Span> resources = new ConcurrentHashMap<>();

  public static ResourceManager getInstance() {
    return INSTANCE;
  }

  public Span startResource(String id, String url) {
    Map<String, Object> fields = new HashMap<>();
    fields.put("event_type", "resource");
    fields.put("timestamp", ClockSync.currentMillis());
    fields.put("resource.type", "api");
    fields.put("resource.url", url);
    fields.put("resource.name", url);
    Span span = OtelManager.startRecordedSpan(url, fields, false);
    // A repeated id replaces the stored span, and the earlier span can then no longer be reached
    // through this map.
    resources.put(id, span);
    return span;
  }

  public void setResourceParams(String id, ResourceParams params) {
    Span span = resources.get(id);
    if (span == null) {
      return;
    }
    OtelManager.setStringAttribute(span, "resource.url", params.url);
    OtelManager.setStringAttribute(span, "resource.method", params.resourceMethod);
    OtelManager.setStringAttribute(span, "resource.request.header", params.requestHeader);
    OtelManager.setStringAttribute(span, "resource.response.header", params.responseHeader);
    // A non-null error message marks the request as failed, and the status, size and content type
    // are then left off the span.
    boolean failed = params.requestErrorMsg != null;
    if (!failed) {
      OtelManager.setLongAttribute(span, "resource.status_code", (long) params.resourceStatus);
      OtelManager.setLongAttribute(span, "resource.size", params.responseContentLength);
      OtelManager.setStringAttribute(span, "resource.content_type", params.responseContentType);
    }
    // Success needs no error and a status from 200 to 399, so 304 counts as success while 404 or a
    // status of 0 does not.
    OtelManager.setBooleanAttribute(span, "resource.success",
        !failed && params.resourceStatus >= 200 && params.resourceStatus < 400);
    OtelManager.setStringAttribute(span, "resource.message", params.requestErrorMsg);
    OtelManager.setStringAttribute(span, "resource.stack", params.requestErrorStack);
  }

  /**
   * Durations are in milliseconds: total from fetch start to response end, first byte from request
   * start to response start. The raw marks go to resource.timing_data as JSON.
   */
  public void setNetStatus(String id, NetStatusBean netStatus) {
    Span span = resources.get(id);
    if (span == null) {
      return;
    }
    // -1 marks a missing time. The deltas are divided by 1 000 000, so the marks are in
    // nanoseconds: a fetch start of 5 000 000 and a response end of 125 000 000 give 120 ms.
    if (netStatus.fetchStartTime != -1L && netStatus.responseEndTime != -1L) {
      OtelManager.setLongAttribute(span, "resource.duration",
          (netStatus.responseEndTime - netStatus.fetchStartTime) / 1000000L);
    }
    if (netStatus.requestStartTime != -1L && netStatus.responseStartTime != -1L) {
      OtelManager.setLongAttribute(span, "resource.first_byte.duration",
          (netStatus.responseStartTime - netStatus.requestStartTime) / 1000000L);
    }
    OtelManager.setStringAttribute(span, "resource.timing_data", JSON.toJSONString(netStatus));
  }

  public void stopResource(String id) {
    // remove returns null for an unknown or already stopped id, and that null is what
    // OtelManager.endSpan receives.
    OtelManager.endSpan(resources.remove(id));
  }
}
