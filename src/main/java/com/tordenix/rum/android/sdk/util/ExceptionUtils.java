/*
 * Turns a throwable into text for reporting: either the whole printed stack trace, or just the
 * message, with the class name as the fallback.
 */
package com.tordenix.rum.android.sdk.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

  /**
   * The full stack trace with its causes, as printStackTrace writes it.
   */
  public static String getStackTrace(Throwable throwable) {
    StringWriter writer = new StringWriter();
    throwable.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  /**
   * The message, or the class name when the throwable has none.
   */
  public static String getMessage(Throwable throwable) {
    String message = throwable.getMessage();
    // An empty message is kept as it is; only a null message falls back to the class name.
    return message != null ? message : throwable.getClass().getName();
  }
}
