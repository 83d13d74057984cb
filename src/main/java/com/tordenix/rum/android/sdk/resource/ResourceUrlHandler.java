/*
 * Implemented by DefaultResourceUrlHandler, which answers both questions from the remote config's
 * rules.
 */
package com.tordenix.rum.android.sdk.resource;

/**
 * Decides, per request URL, whether it is recorded and which trace headers it gets.
 */
public interface ResourceUrlHandler {
  boolean shouldIgnore(String url);

  HeaderResult resolveHeaders(String url);
}
