/*
 * Implementations take items through addItem and removeItem, report through hasItems whether any
 * remain, and pass each PipelineState change to every added StateListener. As a ConfigListener, a
 * pipeline also receives config updates.
 */
package com.tordenix.rum.core.capture;

import com.tordenix.rum.android.sdk.config2.ConfigListener;

/**
 * Holds the items a capture has in flight and tells its listeners when it turns busy or idle.
 */
public interface ICapturePipeline<T> extends ConfigListener {
  void start();

  void stop();

  boolean isRunning();

  void addItem(T item);

  void removeItem(T item);

  boolean hasItems();

  void addListener(StateListener listener);

  void removeListener(StateListener listener);

  void notifyStateChanged(PipelineState state);

  interface StateListener {
    void onStateChanged(PipelineState state);
  }

  enum PipelineState {
    PROCESSING,
    IDLE
  }
}
