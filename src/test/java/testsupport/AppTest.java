package testsupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
