/*
 * Base for tests that read exported spans back from the log: the level is raised before the app
 * starts, and helpers find and filter span lines, pull out one attribute, and wait for a log line
 * to appear.
 */
package com.tordenix.rum;

import static org.junit.Assert.fail;

import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.logger.LoggerLevelEnum;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;

import testsupport.AppTest;

/**
 * The app starts the SDK before each test. Spans are read from the SDK's log, where ExporterProvider
 * writes each exported span with its attributes.
 */
public abstract class SdkTest extends AppTest {
  /** Before the app starts the SDK: debug lines in the log. */
  @BeforeClass
  public static void debugLog() {
    Logger.setLevel(LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE);
  }

  static String json(String singleQuoted) {
    // Every single quote becomes a double quote, including any meant as text.
    return singleQuoted.replace('\'', '"');
  }

  /** Exported spans whose log line holds every fragment, after the exports ended so far. */
  static Set<String> spans(String... fragments) {
    // Flushing first puts every ended span's export line into the log before it is read.
    OtelManager.getTracerProvider().forceFlush().join(10, TimeUnit.SECONDS);
    Set<String> found = new LinkedHashSet<>();
    for (String line : lines("[SpanLog] span: ")) {
      boolean all = true;
      for (String f : fragments) {
        all &= line.contains(f);
      }
      if (all) {
        found.add(line);
      }
    }
    return found;
  }

  /** The value of one attribute in a span's log line, or null. */
  static String attr(String span, String key) {
    // The value runs lazily up to the next ", key=" or the "}, capacity=" that ends the map; for
    // example, "{a=1, b.c=2}, capacity=" gives 1 for a and 2 for b.c.
    Matcher m = Pattern.compile("(?s)[{ ]" + Pattern.quote(key) + "=(.*?)(, [\\w.]+=|}, capacity=)").matcher(span);
    return m.find() ? m.group(1) : null;
  }

  static String waitFor(String fragment) throws InterruptedException {
    // 200 polls 50 ms apart, about 10 s.
    for (int i = 0; i < 200; i++) {
      List<String> found = lines(fragment);
      if (!found.isEmpty()) {
        return found.get(0);
      }
      Thread.sleep(50);
    }
    fail("not logged: " + fragment);
    return null;
  }
}
