/*
 * Combines several span processors into the one processor the tracer provider sees, forwarding
 * each callback to every registered processor in insertion order. Names serve as keys: adding
 * under an existing name replaces that processor and keeps its original position. Start and end
 * callbacks go only to the children that ask for them. shutdown and forceFlush gather every
 * child's result into a single result.
 */
package com.tordenix.rum.android.sdk.trace;

import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SpanProcessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Span processors kept by name, called in the order they were added. Processors are added while
 * the tracer provider is set up, before spans flow.
 */
public class NamedProcessorMap implements SpanProcessor {
  public final Map<String, SpanProcessor> processors = new LinkedHashMap<>();

  public void add(String name, SpanProcessor processor) {
    processors.put(name, processor);
  }

  @Override
  public void onStart(Context parentContext, ReadWriteSpan span) {
    for (SpanProcessor processor : processors.values()) {
      if (processor.isStartRequired()) {
        processor.onStart(parentContext, span);
      }
    }
  }

  @Override
  public boolean isStartRequired() {
    // True if any child needs onStart. With no processors it is false, so the tracer provider may
    // skip calling onStart at all.
    for (SpanProcessor processor : processors.values()) {
      if (processor.isStartRequired()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onEnd(ReadableSpan span) {
    for (SpanProcessor processor : processors.values()) {
      if (processor.isEndRequired()) {
        processor.onEnd(span);
      }
    }
  }

  @Override
  public boolean isEndRequired() {
    // Same rule as isStartRequired, applied to onEnd.
    for (SpanProcessor processor : processors.values()) {
      if (processor.isEndRequired()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public CompletableResultCode shutdown() {
    List<CompletableResultCode> results = new ArrayList<>();
    for (SpanProcessor processor : processors.values()) {
      results.add(processor.shutdown());
    }
    // ofAll completes once every child's result completes, and it fails if any of them fails.
    return CompletableResultCode.ofAll(results);
  }

  @Override
  public CompletableResultCode forceFlush() {
    List<CompletableResultCode> results = new ArrayList<>();
    for (SpanProcessor processor : processors.values()) {
      results.add(processor.forceFlush());
    }
    return CompletableResultCode.ofAll(results);
  }
}
