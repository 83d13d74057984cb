/*
 * Base for the app's Robolectric tests: the collector is started once before each test class, the
 * global OpenTelemetry registration is cleared after every test, and subclasses search the SDK's
 * captured log output by fragment.
 */
package testsupport;

import com.tordenix.rum.android.sdk.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Tests of the app as Robolectric starts it, with the SDK pointed at the collector. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  @BeforeClass
  public static void startCollector() throws Exception {
    TestCollector.start();
  }

  @After
  public void resetGlobal() {
    TestCollector.resetGlobal();
  }

  /** The SDK's log lines that hold the fragment. */
  protected static List<String> lines(String fragment) {
    List<String> found = new ArrayList<>();
    // Only entries under the SDK's logger tag are searched, and matches are returned in the order
    // ShadowLog recorded them.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
      if (item.msg.contains(fragment)) {
        found.add(item.msg);
      }
    }
    return found;
  }
}
