/*
 * Reads text from app assets or from any InputStream into a String, and generates random UUID ids.
 * read goes through readText, which takes ownership of the stream it is given and closes it.
 */
package com.tordenix.rum.android.sdk.util;

import android.content.Context;

import com.tordenix.rum.android.sdk.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Text of the app's assets and of streams, and ids for network resources.
 */
public final class AssetReader {
  public static final String TAG = "AssetReader";

  /**
   * The asset's text (UTF-8), or null when there is no such asset or it cannot be read.
   */
  public static String read(Context context, String name) {
    try {
      return readText(context.getAssets().open(name), null);
    } catch (IOException e) {
      Logger.warning(TAG, "read asset %s failed: %s", name, e.getMessage());
      return null;
    }
  }

  /**
   * Reads the stream to its end and closes it; a null encoding means UTF-8.
   */
  public static String readText(InputStream in, String encoding) throws IOException {
    // try-with-resources closes the caller's stream even when reading throws, so callers must not
    // reuse the stream afterwards.
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = stream.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      // Bytes are gathered first and decoded once at the end, so a multi-byte character split
      // across two 8192-byte reads still decodes correctly. An unknown encoding name throws
      // UnsupportedEncodingException, which is an IOException.
      return encoding == null ? out.toString(StandardCharsets.UTF_8.name()) : out.toString(encoding);
    }
  }

  public static InputStream toInputStream(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  public static String generateId() {
    return UUID.randomUUID().toString();
  }
}
