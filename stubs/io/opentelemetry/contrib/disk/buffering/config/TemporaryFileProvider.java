// Stand-in for the TemporaryFileProvider of older opentelemetry-disk-buffering releases, used because
// only 1.53.0-alpha can be had here and it has no such type. The served storage reads its files in
// place, so the provider is only carried in StorageConfiguration.
package io.opentelemetry.contrib.disk.buffering.config;

import java.io.File;
import java.io.IOException;

public interface TemporaryFileProvider {
  File createTemporaryFile(String prefix) throws IOException;
}
