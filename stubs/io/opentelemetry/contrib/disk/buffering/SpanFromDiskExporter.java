// Stand-in for the SpanFromDiskExporter of older opentelemetry-disk-buffering releases, used because
// only 1.53.0-alpha can be had here, with another API. It reads stored batches through the served
// FileSpanStorage and hands each to the delegate; a batch is removed from disk only when its export
// succeeds.
package io.opentelemetry.contrib.disk.buffering;

import io.opentelemetry.contrib.disk.buffering.config.StorageConfiguration;
import io.opentelemetry.contrib.disk.buffering.storage.impl.FileSpanStorage;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SpanFromDiskExporter {
  private static final Logger logger = Logger.getLogger(SpanFromDiskExporter.class.getName());

  private final SpanExporter delegate;
  private final StorageConfiguration config;
  private FileSpanStorage storage;
  private Iterator<Collection<SpanData>> batches;
  private boolean shutdown;

  private SpanFromDiskExporter(SpanExporter delegate, StorageConfiguration config) {
    this.delegate = delegate;
    this.config = config;
  }

  public static SpanFromDiskExporter create(SpanExporter delegate, StorageConfiguration config)
      throws IOException {
    return new SpanFromDiskExporter(delegate, config);
  }

  /**
   * Exports the next stored batch old enough to read. Returns true when there was one and the
   * delegate exported it within the timeout; false when there was none or its export failed.
   */
  public synchronized boolean exportStoredBatch(long timeout, TimeUnit unit) throws IOException {
    if (shutdown) {
      return false;
    }
    if (storage == null) {
      // The storage is opened here on the first call, not in create as in the library, so a folder
      // that cannot be opened throws from this method rather than from create.
      storage = FileSpanStorage.create(config.getRootDir(), config.getFileStorageConfiguration());
      batches = storage.iterator();
    }
    if (!batches.hasNext()) {
      return false;
    }
    Collection<SpanData> batch = batches.next();
    log("Now exporting batch of " + batch.size() + " spans from disk.");
    if (delegate.export(batch).join(timeout, unit).isSuccess()) {
      batches.remove();
      return true;
    }
    // The served reader has moved past the failed batch, which is still on disk; reopening the
    // storage makes a later call read it again.
    closeStorage();
    return false;
  }

  public synchronized void shutdown() throws IOException {
    shutdown = true;
    closeStorage();
  }

  private void closeStorage() throws IOException {
    if (storage != null) {
      FileSpanStorage closing = storage;
      storage = null;
      batches = null;
      closing.close();
    }
  }

  private void log(String message) {
    if (config.isDebugEnabled()) {
      logger.log(Level.INFO, message);
    }
  }
}
