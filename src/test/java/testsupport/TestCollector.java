/*
 * Starts the HTTPS collector once per JVM, seeds its config for APP_ID from the app's bundled
 * config.json and clears earlier uploads. It then publishes the collector's address as the
 * rum.config.address system property. Tests read uploaded lines back with uploads() and may
 * replace the config with writeConfig() before the app fetches it.
 */
package testsupport;

import collector.RumCollector;
import io.opentelemetry.api.GlobalOpenTelemetry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * The collector from stubs/, started once per test JVM; the app's RUM config address points at it.
 * Its key store is the run's trust store (see the surefire argLine).
 */
public final class TestCollector {
  public static final String APP_ID = "YOUR_APP_ID";
  public static final Path DATA = Paths.get("target/collector/test-data");

  public static synchronized void start() throws Exception {
    // The property doubles as the started flag: a later call from another test class returns at
    // once. A value already set before the run also skips starting a collector here.
    if (System.getProperty("rum.config.address") != null) {
      return;
    }
    RumCollector collector = RumCollector.start(0, DATA, Paths.get("target/collector/collector.p12"));
    writeConfig(new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")), StandardCharsets.UTF_8));
    // Deleting the old upload file means uploads() shows only what this JVM sent.
    Files.deleteIfExists(DATA.resolve("uploads/" + APP_ID + ".jsonl"));
    System.setProperty("rum.config.address", "https://localhost:" + collector.port());
  }

  public static void writeConfig(String json) throws Exception {
    Files.createDirectories(DATA.resolve("config"));
    Files.write(DATA.resolve("config/" + APP_ID + ".json"), json.getBytes(StandardCharsets.UTF_8));
  }

  public static List<String> uploads() throws Exception {
    Path file = DATA.resolve("uploads/" + APP_ID + ".jsonl");
    // Empty until the first upload arrives.
    return Files.exists(file) ? Files.readAllLines(file) : Collections.emptyList();
  }

  /** Each test's Application starts the SDK again, which registers OpenTelemetry globally again. */
  public static void resetGlobal() {
    GlobalOpenTelemetry.resetForTest();
  }
}
