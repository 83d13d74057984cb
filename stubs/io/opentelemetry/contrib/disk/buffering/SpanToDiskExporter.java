// Stand-in for the SpanToDiskExporter of older opentelemetry-disk-buffering releases, used because
// only 1.53.0-alpha can be had here, with another API. Spans are written to the configured folder by
// the served FileSpanStorage; a batch that cannot be stored goes to the delegate right away.
package io.opentelemetry.contrib.disk.buffering;

import io.opentelemetry.contrib.disk.buffering.config.StorageConfiguration;
import io.opentelemetry.contrib.disk.buffering.storage.impl.FileSpanStorage;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.io.IOException;
import java.util.Collection;

public final class SpanToDiskExporter implements SpanExporter {
  private final SpanExporter delegate;
  private final FileSpanStorage storage;

  private SpanToDiskExporter(SpanExporter delegate, FileSpanStorage storage) {
    this.delegate = delegate;
    this.storage = storage;
  }

  public static SpanToDiskExporter create(SpanExporter delegate, StorageConfiguration config)
      throws IOException {
    return new SpanToDiskExporter(delegate,
        FileSpanStorage.create(config.getRootDir(), config.getFileStorageConfiguration()));
  }

  @Override
  public CompletableResultCode export(Collection<SpanData> spans) {
    if (storage.write(spans).join().isSuccessful()) {
      return CompletableResultCode.ofSuccess();
    }
    return delegate.export(spans);
  }

  @Override
  public CompletableResultCode flush() {
    return CompletableResultCode.ofSuccess();
  }

  @Override
  public CompletableResultCode shutdown() {
    try {
      storage.close();
      return CompletableResultCode.ofSuccess();
    } catch (IOException e) {
      return CompletableResultCode.ofFailure();
    }
  }
}
