/*
 * Writes trace propagation headers into an outgoing request, independent of the HTTP client,
 * through RequestAdapter. inject walks the URL's header rules in order. Propagator types write
 * headers built from the span's trace id and span id, and any other type with a key and value is
 * copied as a custom header. Each propagator rule draws its own sampling decision, so two rules on
 * one request can disagree about whether it is sampled.
 */
package com.tordenix.rum.android.sdk.trace;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.config2.HeaderRule;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.propagation.PropagatorManager;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Adds the trace headers that a URL's header rules ask for, carrying the given span's context.
 */
public class TraceHeaderInjector {
  public static final String TAG = "TraceHeaderInjector";

  /**
   * Builds requests of one HTTP client: a builder copied from the request, a header setter and the
   * finished request.
   */
  public interface RequestAdapter {
    <T> T createBuilder();

    <T> void set(T builder, String name, String value);

    <T> T build(T builder);
  }

  /**
   * Returns a new request with the headers added, or the request itself when there are no rules.
   */
  @SuppressWarnings("unchecked")
  public static <R> R inject(R request, Uri uri, Span span, List<HeaderRule> headerConfig,
                             RequestAdapter adapter) {
    if (headerConfig == null || headerConfig.isEmpty()) {
      return request;
    }
    SpanContext spanContext = span.getSpanContext();
    Object builder = adapter.createBuilder();
    for (HeaderRule rule : headerConfig) {
      String name = PropagatorManager.getPropagatorName(rule.getType());
      if (name == null) {
        // A custom rule needs a non-empty key and a non-null value, though an empty value is still
        // set. Rules that fail this test are skipped without a log.
        if (!TextUtils.isEmpty(rule.getKey()) && rule.getValue() != null) {
          adapter.set(builder, rule.getKey(), rule.getValue());
        }
        continue;
      }
      // The flag can only be lowered: a span that is not sampled never produces a sampled header,
      // and a sampled span is reported as sampled at the rule's rate. Example: rate 25 on a
      // sampled span marks about one request in four as sampled.
      boolean sampled = spanContext.isSampled() && isSampled(rule.getSampleRate());
      String traceId = spanContext.getTraceId();
      String spanId = spanContext.getSpanId();
      switch (name) {
        case PropagatorManager.TRACE_CONTEXT:
          // Rebuilt only to swap in the rule's sampled flag; the trace id, span id and trace state
          // are the span's own.
          SpanContext flagged = SpanContext.create(traceId, spanId,
              sampled ? TraceFlags.getSampled() : TraceFlags.getDefault(), spanContext.getTraceState());
          // A root context holding just this span makes the W3C propagator write traceparent, and
          // tracestate when the state is non-empty, through the adapter.
          W3CTraceContextPropagator.getInstance().inject(Context.root().with(Span.wrap(flagged)), builder,
              (carrier, key, value) -> adapter.set(carrier, key, value));
          break;
        case PropagatorManager.B3:
          // Single-header form: the 32-character trace id, a dash, the 16-character span id, then
          // "-1" or "-0".
          adapter.set(builder, "b3", traceId + "-" + spanId + (sampled ? "-1" : "-0"));
          break;
        case PropagatorManager.B3_MULTI:
          adapter.set(builder, "X-B3-TraceId", traceId);
          adapter.set(builder, "X-B3-SpanId", spanId);
          adapter.set(builder, "X-B3-Sampled", sampled ? "1" : "0");
          break;
        case PropagatorManager.JAEGER:
          // Form "trace:span:parent:flags", with the parent fixed at 0 and the flags 1 or 0.
          adapter.set(builder, "uber-trace-id", traceId + ":" + spanId + ":0:" + (sampled ? "1" : "0"));
          break;
      }
      // Logged once per propagator rule; custom headers are not logged.
      Logger.verbose(TAG, "%s headers added to %s", name, uri);
    }
    return (R) adapter.build(builder);
  }

  /**
   * "rhsr" is the percent of requests whose headers say sampled; 0 (not given) counts as 100.
   */
  public static boolean isSampled(int sampleRate) {
    // Example: rate 30 is sampled when nextInt(100) falls in 0..29, which is 30 of the 100 values.
    // Negative rates and rates of 100 or more always sample.
    return sampleRate <= 0 || sampleRate >= 100 || ThreadLocalRandom.current().nextInt(100) < sampleRate;
  }
}
