/*
 * Tests MainActivity's method channels, all named with the "com.ch.bookboy/" prefix. They cover
 * the store lookup and jump, opening a file through the FileProvider, the foreground service with
 * its notification permission, and keeping a picked folder's grant. Each test clears
 * FileProvider's cached roots and then builds a fresh activity, in that order. call sends a
 * Dart-side invocation and returns its Reply, whose outcome, value or error code the tests read.
 * The started activities, services and permission requests are read from the activity's shadow.
 */
package com.ch.bookboy.bookboy_flutter;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import androidx.core.content.FileProvider;
import com.ch.bookboy.bookboy_flutter.service.LongRunningService;
import io.flutter.embedding.engine.dart.DartExecutor.Reply;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import testsupport.AppTest;

public class ChannelsTest extends AppTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ShadowActivity shadow;

  /** FileProvider keeps its roots in a static cache; each test has new folders (robolectric#8773). */
  static void forgetFileProviderRoots() throws Exception {
    // The field is private and static, so it is reached by reflection and read with get(null). A
    // renamed field would throw NoSuchFieldException here.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  @Before
  public void startActivity() throws Exception {
    // Clearing comes before the activity is built, so every FileProvider lookup in the test uses
    // this test's folders.
    forgetFileProviderRoots();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    shadow = shadowOf(activity);
  }

  private Reply call(String channel, String method, Object args) {
    return activity.getFlutterEngine().getDartExecutor()
        .invokeFromDart("com.ch.bookboy/" + channel, method, args);
  }

  private Object market() {
    return call("get_market_channel", "get_market", null).getValue();
  }

  /**
   * A package with only its name set is enough for the package manager to list it as installed.
   */
  private void install(String name) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    shadowOf(activity.getPackageManager()).installPackage(info);
  }

  @Test
  public void marketIsTheFirstInstalledStoreAndItsDetailsOpenThere() {
    // With no store installed, the answer is an empty string, not null.
    assertEquals("", market());
    install("com.hihonor.appmarket");
    assertEquals("com.hihonor.appmarket", market());
    install("com.bbk.appstore");
    install("com.xiaomi.market");
    // After the first store alone it was the answer, but once two more are installed the third one
    // wins. So the choice follows a fixed ranking of store packages, not install order.
    assertEquals("com.xiaomi.market", market());

    // The jump opens the market details page for the app's own package and pins the intent to the
    // given store package.
    assertEquals(Reply.Outcome.SUCCESS, call("jump_market_channel", "jump_market", "com.xiaomi.market").getOutcome());
    Intent view = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("market://details?id=com.ch.bookboy.bookboy_flutter", view.getDataString());
    assertEquals("com.xiaomi.market", view.getPackage());
    // A non-string argument still answers SUCCESS but starts nothing.
    assertEquals(Reply.Outcome.SUCCESS, call("jump_market_channel", "jump_market", 1).getOutcome());
    assertNull(shadow.getNextStartedActivity());
    assertEquals(Reply.Outcome.NOT_IMPLEMENTED, call("jump_market_channel", "open", null).getOutcome());
  }

  @Test
  public void openFileGrantsAContentUriAndRejectsBadCalls() throws Exception {
    // A file in the external cache maps to the external_cache root of the app's FileProvider
    // authority.
    File file = new File(activity.getExternalCacheDir(), "a.pdf");
    assertTrue(file.createNewFile());
    String pdf = "application/pdf";
    Reply ok = call("file_opener_channel", "openFile", Map.of("filePath", file.getPath(), "mimeType", pdf));
    assertEquals(true, ok.getValue());
    Intent view = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("content://com.ch.bookboy.bookboy_flutter.fileProvider/external_cache/a.pdf",
        view.getDataString());
    assertEquals(pdf, view.getType());
    // The read grant lets the viewing app open the content URI.
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // The external files folder maps to the external_files root instead.
    File external = new File(activity.getExternalFilesDir(null), "b.pdf");
    assertTrue(external.createNewFile());
    assertEquals(true, call("file_opener_channel", "openFile",
        Map.of("filePath", external.getPath(), "mimeType", pdf)).getValue());
    assertEquals("content://com.ch.bookboy.bookboy_flutter.fileProvider/external_files/b.pdf",
        shadow.getNextStartedActivity().getDataString());

    // A missing path or an empty MIME type is rejected as BAD_ARGUMENTS, and a path with no file
    // behind it gives OPEN_FAILED. None of the three starts an activity.
    assertEquals("BAD_ARGUMENTS", call("file_opener_channel", "openFile", Map.of("mimeType", pdf)).getErrorCode());
    assertEquals("BAD_ARGUMENTS", call("file_opener_channel", "openFile",
        Map.of("filePath", file.getPath(), "mimeType", "")).getErrorCode());
    assertEquals("OPEN_FAILED", call("file_opener_channel", "openFile",
        Map.of("filePath", file.getPath() + ".gone", "mimeType", pdf)).getErrorCode());
    assertNull(shadow.getNextStartedActivity());
    assertEquals(Reply.Outcome.NOT_IMPLEMENTED, call("file_opener_channel", "openDir", null).getOutcome());
  }

  @Test
  public void foregroundSettingStartsTheServiceWhereAllowedAndOnDestroyStopsIt() {
    // With the permission already granted, foregroundSetting starts the service at once and asks
    // for nothing.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
    assertEquals(Reply.Outcome.SUCCESS, call("system_channel", "foregroundSetting", null).getOutcome());
    Intent start = shadow.getNextStartedService();
    assertEquals(LongRunningService.class.getName(), start.getComponent().getClassName());
    // Creating the service from the captured intent and running startCommand (flags 0, start id 1)
    // must put it in the foreground, shown by a non-zero notification id.
    LongRunningService service = Robolectric.buildService(LongRunningService.class, start).create().startCommand(0, 1).get();
    assertTrue(shadowOf(service).getLastForegroundNotificationId() != 0);
    assertNull(shadow.getLastRequestedPermission());

    // Destroying the activity stops the service, and the application's shadow records that stop.
    controller.pause().stop().destroy();
    assertEquals(LongRunningService.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void notificationPermissionIsAskedUnlessRefusedWithinTwoDays() {
    // Without the permission, the call asks for it with the activity's request code and starts no
    // service yet.
    call("system_channel", "foregroundSetting", null);
    PermissionsRequest asked = shadow.getLastRequestedPermission();
    assertEquals(MainActivity.Companion.getREQUEST_POST_NOTIFICATIONS_CODE(), asked.requestCode);
    assertEquals(List.of(POST_NOTIFICATIONS), List.of(asked.requestedPermissions));
    assertNull(shadow.getNextStartedService());

    // A denial stores the current time under the refusal key in MyPrefs; the check allows up to a
    // minute of slack.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    SharedPreferences prefs = activity.getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
    long refused = prefs.getLong("NOTIFICATION_PERMISSION_REJECT_TIME", 0);
    assertTrue(System.currentTimeMillis() - refused < 60_000);
    call("system_channel", "foregroundSetting", null);
    // Right after a refusal no new request is made, so the same request object is still the last
    // one.
    assertSame(asked, shadow.getLastRequestedPermission());

    // Backdating by 3 days (3 × 86,400,000 = 259,200,000 ms) puts the refusal outside the two-day
    // window, so the next call asks again.
    prefs.edit().putLong("NOTIFICATION_PERMISSION_REJECT_TIME", refused - 3 * 86_400_000L).commit();
    call("system_channel", "foregroundSetting", null);
    assertNotSame(asked, shadow.getLastRequestedPermission());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
    // Once the grant is reported, the service that was held back starts.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(LongRunningService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void grantedTreeKeepsOnlyThePickerGrantedAccess() {
    // A result with no data is ignored; it leaves no grant behind, which the single kept
    // permission below confirms.
    shadow.callOnActivityResult(MainActivity.Companion.getREQUEST_FOR_DIR_CODE(), Activity.RESULT_OK, null);
    Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload");
    // The picker result carries read and persistable flags, so the activity can keep a persisted
    // read grant on the tree.
    shadow.callOnActivityResult(MainActivity.Companion.getREQUEST_FOR_DIR_CODE(), Activity.RESULT_OK,
        new Intent().setData(tree).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    List<UriPermission> kept = activity.getContentResolver().getPersistedUriPermissions();
    assertEquals(1, kept.size());
    assertEquals(tree, kept.get(0).getUri());
    assertTrue(kept.get(0).isReadPermission());
    // Only read access is kept, because write was never granted.
    assertFalse(kept.get(0).isWritePermission());
  }
}
