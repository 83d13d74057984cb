// Stand-in for the StorageConfiguration of older opentelemetry-disk-buffering releases, used because
// only 1.53.0-alpha can be had here, with another API. It keeps the storage folder and hands the file
// limits on to the served FileStorageConfiguration.
package io.opentelemetry.contrib.disk.buffering.config;

import io.opentelemetry.contrib.disk.buffering.storage.impl.FileStorageConfiguration;

import java.io.File;

public final class StorageConfiguration {
  private final File rootDir;
  private final FileStorageConfiguration fileStorageConfiguration;
  private final boolean debugEnabled;
  private final TemporaryFileProvider temporaryFileProvider;

  private StorageConfiguration(Builder builder) {
    rootDir = builder.rootDir;
    fileStorageConfiguration = builder.files.build();
    debugEnabled = builder.debugEnabled;
    temporaryFileProvider = builder.temporaryFileProvider;
  }

  public static Builder builder() {
    return new Builder();
  }

  public File getRootDir() {
    return rootDir;
  }

  public FileStorageConfiguration getFileStorageConfiguration() {
    return fileStorageConfiguration;
  }

  public boolean isDebugEnabled() {
    return debugEnabled;
  }

  public TemporaryFileProvider getTemporaryFileProvider() {
    return temporaryFileProvider;
  }

  public static final class Builder {
    private final FileStorageConfiguration.Builder files = FileStorageConfiguration.builder();
    /**
     * Nothing checks that this is set, so build accepts a null folder, unlike the library, whose
     * builder requires rootDir.
     */
    private File rootDir;
    private boolean debugEnabled;
    /**
     * Stays null unless set, whereas the library's builder starts out with
     * DefaultTemporaryFileProvider.
     */
    private TemporaryFileProvider temporaryFileProvider;

    private Builder() {
    }

    public Builder setMaxFileSize(int maxFileSize) {
      files.setMaxFileSize(maxFileSize);
      return this;
    }

    public Builder setMaxFolderSize(int maxFolderSize) {
      files.setMaxFolderSize(maxFolderSize);
      return this;
    }

    public Builder setMaxFileAgeForWriteMillis(long millis) {
      files.setMaxFileAgeForWriteMillis(millis);
      return this;
    }

    public Builder setMinFileAgeForReadMillis(long millis) {
      files.setMinFileAgeForReadMillis(millis);
      return this;
    }

    public Builder setMaxFileAgeForReadMillis(long millis) {
      files.setMaxFileAgeForReadMillis(millis);
      return this;
    }

    public Builder setDebugEnabled(boolean debugEnabled) {
      this.debugEnabled = debugEnabled;
      return this;
    }

    public Builder setTemporaryFileProvider(TemporaryFileProvider temporaryFileProvider) {
      this.temporaryFileProvider = temporaryFileProvider;
      return this;
    }

    public Builder setRootDir(File rootDir) {
      this.rootDir = rootDir;
      return this;
    }

    public StorageConfiguration build() {
      return new StorageConfiguration(this);
    }
  }
}
