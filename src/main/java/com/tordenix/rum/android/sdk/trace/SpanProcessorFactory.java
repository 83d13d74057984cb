/*
 * Produces ExportingSpanProcessor instances bound to one exporter and one callback. Each processor
 * tracks its own set of open spans, reports a fresh snapshot to the callback on every start and
 * end, and hands each sampled ended span to the exporter on its own. All processors share
 * EXPORT_EXECUTOR, so exports, flushes and shutdowns from every processor run one after another on
 * a single thread, in the order they were queued. build may be called more than once, and each
 * call gives a processor with an empty set.
 */
package com.tordenix.rum.android.sdk.trace;

import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds span processors that export each ended span and report the spans still open.
 */
public class SpanProcessorFactory {

  public interface ActiveSpansCallback {
    /**
     * Called after every start and end with the spans started and not yet ended at that moment.
     */
    void onActiveSpans(List<ReadableSpan> activeSpans);
  }

  /**
   * One worker shared by every processor built here: exports leave the thread that ended the span
   * (often the main thread) and run in the order the processors saw them.
   */
  public static final ExecutorService EXPORT_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "rum-span-export");
    // Daemon, so a pending export never keeps the process from exiting.
    thread.setDaemon(true);
    return thread;
  });

  public final SpanExporter exporter;
  public final ActiveSpansCallback callback;

  public SpanProcessorFactory(SpanExporter exporter, ActiveSpansCallback callback) {
    this.exporter = exporter;
    this.callback = callback;
  }

  public static SpanProcessorFactory builder(SpanExporter exporter, ActiveSpansCallback callback) {
    return new SpanProcessorFactory(exporter, callback);
  }

  public SpanProcessor build() {
    return new ExportingSpanProcessor(exporter, callback);
  }

  public static class ExportingSpanProcessor implements SpanProcessor {
    public final SpanExporter exporter;
    public final ActiveSpansCallback callback;
    /**
     * Concurrent because onStart and onEnd can run on different threads at the same time.
     */
    public final Set<ReadableSpan> activeSpans = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public ExportingSpanProcessor(SpanExporter exporter, ActiveSpansCallback callback) {
      this.exporter = exporter;
      this.callback = callback;
    }

    @Override
    public void onStart(Context parentContext, ReadWriteSpan span) {
      activeSpans.add(span);
      // The snapshot copies the set, so the callback may keep or iterate it while other threads go
      // on changing activeSpans. Its order follows the set's iteration, not start time.
      callback.onActiveSpans(Collections.unmodifiableList(new ArrayList<>(activeSpans)));
    }

    @Override
    public boolean isStartRequired() {
      return true;
    }

    @Override
    public void onEnd(ReadableSpan span) {
      // Removed before the sampling check, so unsampled spans also leave the active set and are
      // reported as closed.
      activeSpans.remove(span);
      callback.onActiveSpans(Collections.unmodifiableList(new ArrayList<>(activeSpans)));
      if (!span.getSpanContext().isSampled()) {
        return;
      }
      // toSpanData is taken on the ending thread, so the queued task works from data fixed at the
      // moment of ending. Each span is exported alone, as a one-element list.
      final SpanData data = span.toSpanData();
      EXPORT_EXECUTOR.execute(() -> exporter.export(Collections.singletonList(data)));
    }

    @Override
    public boolean isEndRequired() {
      return true;
    }

    /**
     * Completes once the exports queued before it have run and the exporter has flushed.
     */
    @Override
    public CompletableResultCode forceFlush() {
      CompletableResultCode result = new CompletableResultCode();
      // Example: spans A and B end and then forceFlush is called, so the worker runs export(A),
      // then export(B), then flush.
      EXPORT_EXECUTOR.execute(() -> passOn(exporter.flush(), result));
      return result;
    }

    @Override
    public CompletableResultCode shutdown() {
      CompletableResultCode result = new CompletableResultCode();
      // Shutdown is queued the same way, so pending exports reach the exporter before it shuts
      // down. The shared executor itself keeps running.
      EXPORT_EXECUTOR.execute(() -> passOn(exporter.shutdown(), result));
      return result;
    }

    public static void passOn(CompletableResultCode from, CompletableResultCode to) {
      // Copies the outcome across once from completes, on whichever thread completes it.
      from.whenComplete(() -> {
        if (from.isSuccess()) {
          to.succeed();
        } else {
          to.fail();
        }
      });
    }
  }
}
