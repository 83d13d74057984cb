package com.ch.bookboy.bookboy_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import testsupport.TestCollector;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @BeforeClass
  public static void startCollector() throws Exception {
    TestCollector.start();
  }

  @After
  public void reset() {
    TestCollector.resetGlobal();
  }

  @Test
  public void applicationAndMainActivityStart() throws Exception {
    assertTrue(RuntimeEnvironment.getApplication() instanceof YSMApplication);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    assertNotNull(activity.getFlutterEngine());
    shadowOf(Looper.getMainLooper()).idle();
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      System.out.println(item.tag + ": " + item.msg);
    }
  }
}
