// Stand-in for the DefaultTemporaryFileProvider of older opentelemetry-disk-buffering releases, used
// because only 1.53.0-alpha can be had here and it has no such type: temporary files in the JVM's
// temporary folder.
package io.opentelemetry.contrib.disk.buffering.internal.files;

import io.opentelemetry.contrib.disk.buffering.config.TemporaryFileProvider;

import java.io.File;
import java.io.IOException;

public final class DefaultTemporaryFileProvider implements TemporaryFileProvider {
  private static final TemporaryFileProvider INSTANCE = new DefaultTemporaryFileProvider();

  private DefaultTemporaryFileProvider() {
  }

  public static TemporaryFileProvider getInstance() {
    return INSTANCE;
  }

  @Override
  public File createTemporaryFile(String prefix) throws IOException {
    return File.createTempFile(prefix + "_", ".tmp");
  }
}
