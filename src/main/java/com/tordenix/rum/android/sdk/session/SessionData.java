/*
 * A random UUID made once when the class loads, so every caller in the process gets the same
 * session id.
 */
package com.tordenix.rum.android.sdk.session;

import java.util.UUID;

/**
 * The session: one id for the life of the process.
 */
public final class SessionData {
  public static final String SESSION_ID = UUID.randomUUID().toString();

  public static String getSessionId() {
    return SESSION_ID;
  }
}
