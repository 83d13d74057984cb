/*
 * Checks SDK rules one at a time on an app the base class has already started: logger filtering by
 * level, how OkHttp2 capture is handed between service instances, how remote config entries are
 * matched and turned into a network trace map, process name resolution, CPU shares and the saving
 * of ANR reports. config() turns single-quoted JSON into a RemoteConfig through the parser the SDK
 * itself uses. reset puts back the verbose level the base class set.
 */
package com.tordenix.rum;

import static org.junit.Assert.*;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.tordenix.rum.android.sdk.anr.*;
import com.tordenix.rum.android.sdk.config.ConfigManager;
import com.tordenix.rum.android.sdk.config2.*;
import com.tordenix.rum.android.sdk.env.ProcessUtils;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.metrics.SystemMetrics;
import com.tordenix.rum.android.sdk.monitor.SystemMetricsProvider;
import com.tordenix.rum.android.sdk.okhttp2.OkHttp2CaptureService;
import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.logger.LoggerLevelEnum;

import java.util.*;

import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import testsupport.TestCollector;

public class RulesTest extends SdkTest {
  @After
  public void reset() {
    Logger.setLevel(LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE);
  }

  static RemoteConfig config(String json) {
    return ConfigManager.getInstance().parseConfig(json(json));
  }

  @Test
  public void loggerPrintsFromItsLevelUp() {
    Logger.setLevel(LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING);
    Logger.verbose("T", "no");
    Logger.debug("T", "no %s", 1);
    Logger.info("T", "no");
    // The % shows that a message with no arguments is printed as is, not used as a format.
    Logger.warning("T", "100%");
    Logger.error("T", "e%s", 1);
    List<String> printed = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
      if (item.msg.startsWith("[T] ")) {
        printed.add(item.type + item.msg);
      }
    }
    // 5 and 6 are Android's WARN and ERROR priorities, prefixed here to each printed message.
    assertEquals(List.of("5[T] 100%", "6[T] e1"), printed);
  }

  @Test
  public void uninstallWaitsForThePipelineToDrain() {
    OkHttp2CaptureService service = OkHttp2CaptureService.create(SdkOptions.getInstance(), OtelManager.getInstance());
    CaptureConfig network = SdkOptions.getInstance().remoteConfig.findMetricConfig(service);
    OkHttpClient client = new OkHttpClient();
    Request request = new Request.Builder().url("http://localhost/").build();
    service.install(network);
    assertSame(service, OkHttp2CaptureService.instance);
    // While an item is in the pipeline, uninstall only stops the pipeline and leaves the service
    // installed, so calls still in flight keep being captured.
    service.okHttp2Pipeline.addItem("call");
    service.uninstall(network);
    assertTrue(service.isInstalled() && !service.okHttp2Pipeline.isRunning());
    assertNotNull(OkHttp2CaptureService.callIfCapturing(client, request));
    // Removing the last item completes the uninstall; callIfCapturing then returns null.
    service.okHttp2Pipeline.removeItem("call");
    assertTrue(service.isUninstalled());
    assertNull(OkHttp2CaptureService.callIfCapturing(client, request));
    OkHttp2CaptureService next = OkHttp2CaptureService.create(SdkOptions.getInstance(), OtelManager.getInstance());
    next.install(network);
    // A late item on the old service must not take the instance back from next.
    service.okHttp2Pipeline.addItem("late");
    service.okHttp2Pipeline.removeItem("late");
    assertSame(next, OkHttp2CaptureService.instance);
    // Installing the old service again makes it capture again.
    service.install(network);
    assertNotNull(OkHttp2CaptureService.callIfCapturing(client, request));
  }

  @Test
  public void remoteConfigRules() {
    OkHttp2CaptureService service = OkHttp2CaptureService.create(SdkOptions.getInstance(), OtelManager.getInstance());
    // Names match regardless of case and an entry without n is skipped; the first match wins, so
    // OKHTTP2 with 2 beats network with 3, and in the next config Network with 3, listed first,
    // beats okhttp2.
    assertEquals(2, config("{'mc':[{'c':1},{'n':'OKHTTP2','c':2},{'n':'network','c':3}]}")
        .findMetricConfig(service).getCount());
    assertEquals(3, config("{'mc':[{'n':'Network','c':3},{'n':'okhttp2','c':2}]}")
        .findMetricConfig(service).getCount());
    assertNull(config("{'mc':[{'n':'view','c':1}]}").findMetricConfig(service));
    assertNull(config("{}").findMetricConfig(service));

    ConfigManager manager = ConfigManager.getInstance();
    // With no irhtc, or one holding only ubl entries, there is no map.
    assertNull(manager.buildNetworkTraceMap(config("{}")));
    assertNull(manager.buildNetworkTraceMap(config("{'irhtc':{'ubl':[{'r':'b.com'}]}}")));
    // uwl entries go under networkTraceConfig with enableNetworkTrace true; the entry with an
    // empty r and a null rhr still appears, reduced to t 0.
    assertEquals(JSON.parseObject(json("{'enableNetworkTrace':true,'networkTraceConfig':{'uwl':[{'r':'a.com/x','n':'A',"
            + "'t':2,'rhr':[{'rht':1,'rhsr':50,'rhk':'k','rhv':'v'}]},{'t':0}]}}")),
        manager.buildNetworkTraceMap(config("{'irhtc':{'uwl':[{'r':'a.com/x','n':'A','t':2,"
            + "'rhr':[{'rht':1,'rhsr':50,'rhk':'k','rhv':'v'}]},{'r':'','rhr':null}]}}")));
  }

  @Test
  public void processNameIsThePackage() {
    Context context = RuntimeEnvironment.getApplication();
    // Clears the cached name so resolveProcessName works it out again.
    ProcessUtils.processName = null;
    assertEquals("com.ch.bookboy.bookboy_flutter", ProcessUtils.resolveProcessName(context));
    assertTrue(ProcessUtils.isMainProcess(context));
    // A :push name differs from the package, and null never matches.
    assertFalse(ProcessUtils.isCurrentProcess(context, "com.ch.bookboy.bookboy_flutter:push"));
    assertFalse(ProcessUtils.isCurrentProcess(context, null));
  }

  @Test
  public void cpuSharesStayWithinOne() {
    SystemMetrics.Cpu cpu = SystemMetricsProvider.getMetrics().getCpu();
    // Both shares are fractions in (0, 1], not percentages.
    assertTrue(cpu.systemUtilization > 0 && cpu.systemUtilization <= 1);
    assertTrue("process " + cpu.processUtilization, cpu.processUtilization > 0 && cpu.processUtilization <= 1);
  }

  @Test
  public void anrReportKeepsTheLatest() {
    AnrPipeline pipeline = new AnrPipeline(SdkOptions.getInstance(), OtelManager.getInstance());
    AnrInfo first = new AnrInfo();
    AnrInfo latest = new AnrInfo();
    first.pid = 1;
    latest.pid = 2;
    latest.threadDump = "\"main\" blocked";
    // Each report writes localAnr, so the later pid 2 replaces pid 1, and the null report leaves
    // it unchanged.
    pipeline.report(first);
    pipeline.report(latest);
    pipeline.report(null);
    String saved = RuntimeEnvironment.getApplication().getSharedPreferences(TestCollector.APP_ID + "_rum",
        Context.MODE_PRIVATE).getString("localAnr", null);
    AnrInfo read = JSON.parseObject(saved, AnrInfo.class);
    assertEquals(2, read.pid);
    assertEquals("\"main\" blocked", read.threadDump);
    assertEquals("ApplicationNotResponding", read.anrType);
    // Only one ANR exception line is logged for the three reports.
    assertEquals(1, lines("[CaptureANRPipeline] ANR exception").size());
  }
}
