/*
 * Tracks in-flight items in a copy-on-write list alongside a running flag, and notifies registered
 * listeners when the list goes from empty to one item (PROCESSING) and from non-empty to empty
 * (IDLE). start and stop only flip the flag; they neither clear items nor notify anyone, and both
 * config callbacks are empty.
 */
package com.tordenix.rum.android.sdk.pipeline;

import com.tordenix.rum.android.sdk.config2.CaptureConfig;
import com.tordenix.rum.android.sdk.config2.RemoteConfig;
import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.core.capture.ICapturePipeline;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CapturePipeline<T> implements ICapturePipeline<T> {
  public final SdkOptions sdk;
  public final OtelManager otel;
  public final List<T> pipelineItems;
  public final List<StateListener> listeners;
  public final AtomicBoolean running;

  public CapturePipeline(SdkOptions sdk, OtelManager otel) {
    this.sdk = sdk;
    this.otel = otel;
    pipelineItems = new CopyOnWriteArrayList<T>();
    listeners = new CopyOnWriteArrayList<StateListener>();
    // The flag starts false, so isRunning reports false until start is called.
    running = new AtomicBoolean();
  }

  @Override
  public void onRemoteConfig(RemoteConfig config) {
  }

  @Override
  public void start() {
    running.set(true);
  }

  @Override
  public void addItem(T item) {
    // Duplicates are detected with equals and dropped, so adding the same item twice leaves one
    // entry and sends no second notification.
    if (pipelineItems.contains(item)) {
      return;
    }

    pipelineItems.add(item);
    // A size of 1 right after the add means the list was empty before, so PROCESSING fires only on
    // that first item; adding a second item leaves the size at 2 and notifies nothing.
    if (pipelineItems.size() == 1) {
      notifyStateChanged(PipelineState.PROCESSING);
    }
  }

  @Override
  public void removeItem(T item) {
    if (!pipelineItems.contains(item)) {
      return;
    }

    pipelineItems.remove(item);
    // IDLE fires only when this removal empties the list; removing an absent item returned earlier
    // and sent nothing.
    if (pipelineItems.isEmpty()) {
      notifyStateChanged(PipelineState.IDLE);
    }
  }

  @Override
  public void stop() {
    running.set(false);
  }

  @Override
  public boolean isRunning() {
    return running.get();
  }

  @Override
  public void onCaptureConfig(CaptureConfig config) {

  }

  @Override
  public boolean hasItems() {
    return !pipelineItems.isEmpty();
  }

  @Override
  public void addListener(StateListener listener) {
    // The list allows duplicates, so a listener registered twice is notified twice for each state
    // change.
    listeners.add(listener);
  }

  @Override
  public void removeListener(StateListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void notifyStateChanged(PipelineState state) {
    // The copy-on-write iterator walks a snapshot of the list, so listeners added or removed
    // during a notification do not change who is called in this round.
    for (StateListener listener : listeners) {
      listener.onStateChanged(state);
    }
  }
}
