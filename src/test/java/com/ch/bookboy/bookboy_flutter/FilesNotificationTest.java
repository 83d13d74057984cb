/*
 * Tests the files and notification channels of MainActivity. They cover folder pickers, documents
 * the app is opened with or handed later, sharing a file, and the download progress notification.
 * Documents are faked by registering content streams with the shadow content resolver. The
 * activity copies them into its external cache, and the test reads the copy back from disk. What
 * the activity pushes to Dart is read from the executor's sent messages, and what Dart asks is
 * sent through call.
 */
package com.ch.bookboy.bookboy_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import testsupport.AppTest;

public class FilesNotificationTest extends AppTest {
  private static final String DOCS = "content://com.android.externalstorage.documents/";

  private static DartExecutor.Reply call(Activity a, String channel, String method, Object args) {
    return ((MainActivity) a).getFlutterEngine().getDartExecutor()
        .invokeFromDart("com.ch.bookboy/" + channel, method, args);
  }

  /**
   * Scans every sent message and keeps overwriting, so the latest one on the channel wins. Returns
   * null if nothing was sent there.
   */
  private static Object lastSent(Activity a, String channel) {
    Object last = null;
    for (DartExecutor.SentMessage m : ((MainActivity) a).getFlutterEngine().getDartExecutor().getSentMessages()) {
      if (m.channel.equals("com.ch.bookboy/" + channel)) {
        last = m.message;
      }
    }
    return last;
  }

  /**
   * The registered stream is a single ByteArrayInputStream, so the content can be read through
   * only once.
   */
  private static Uri document(Activity a, String uri, String text) {
    Uri doc = Uri.parse(uri);
    shadowOf(a.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(text.getBytes()));
    return doc;
  }

  private static String read(String path) throws Exception {
    // Reads the whole file as one string in the platform's default charset.
    return new String(Files.readAllBytes(new File(path).toPath()));
  }

  @Test
  public void pickersOpenAtTheirFolderAndThePickedDocumentReachesDart() throws Exception {
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // With no document opened, externalShare succeeds with a null value.
    DartExecutor.Reply none = call(activity, "files_channel", "externalShare", null);
    assertEquals(DartExecutor.Reply.Outcome.SUCCESS, none.getOutcome());
    assertNull(none.getValue());
    // Two already-encoded folder ids; the expected initial URI repeats each id as both tree and
    // document.
    String wx = "primary%3AAndroid%2Fdata%2Fcom.tencent.mm%2FMicroMsg%2FDownload";
    String qq = "primary%3AAndroid%2Fdata%2Fcom.tencent.mobileqq%2FTencent%2FQQfile_recv";
    // Each row pairs a channel method with the initial URI its picker must carry. The
    // all-documents row uses an unencoded "primary:" id.
    String[][] folders = {
        {"wxDocuments", DOCS + "tree/" + wx + "/document/" + wx},
        {"qqDocuments", DOCS + "tree/" + qq + "/document/" + qq},
        {"allDocuments", DOCS + "document/primary:"}};
    IntentForResult picker = null;
    // All three pickers use the open-dir request code and ACTION_OPEN_DOCUMENT. The loop leaves
    // picker set to the last request, which is the one answered below.
    for (String[] folder : folders) {
      call(activity, "files_channel", folder[0], null);
      picker = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(MainActivity.Companion.getREQUEST_OPEN_DIR_CODE(), picker.requestCode);
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
      assertEquals(folder[1], picker.intent.getParcelableExtra("android.provider.extra.INITIAL_URI").toString());
    }

    Uri picked = document(activity, DOCS + "document/primary%3Areport.pdf", "pdf");
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    MethodCall sent = (MethodCall) lastSent(activity, "files_channel");
    assertEquals("externalSharePath", sent.method);
    Map<?, ?> file = (Map<?, ?>) sent.arguments;
    // The id decodes to "primary:report.pdf". The name sent to Dart is the part after the colon,
    // while the cache copy keeps the whole decoded id as its file name.
    assertEquals("report.pdf", file.get("name"));
    assertEquals(new File(activity.getExternalCacheDir(), "primary:report.pdf").getPath(), file.get("path"));
    assertEquals("pdf", read((String) file.get("path")));
  }

  @Test
  public void openedAndNewDocumentsReachDart() throws Exception {
    // The encoded space in the path decodes, so the name becomes "a b.txt".
    Uri opened = Uri.parse("content://docs/a%20b.txt");
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, opened));
    Activity activity = controller.get();
    // The stream must be registered before setup, because onCreate reads the launch intent's
    // document.
    document(activity, opened.toString(), "hello");
    controller.setup();
    // Once a document is opened, externalShare returns a JSON string with its name and path
    // instead of null.
    JSONObject json = new JSONObject((String) call(activity, "files_channel", "externalShare", null).getValue());
    assertEquals("a b.txt", json.getString("name"));
    assertEquals("hello", read(json.getString("path")));

    // A document handed in while the activity runs is pushed to Dart on the basic files channel as
    // a JSON string.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, document(activity, "content://docs/next.txt", "next")));
    json = new JSONObject((String) lastSent(activity, "basic_files_channel"));
    assertEquals("next.txt", json.getString("name"));
    assertEquals("next", read(json.getString("path")));
  }

  @Test
  public void shareFileOffersAChooserAndAnEmptyPathShowsAToast() throws Exception {
    // This class has no @Before, so it clears FileProvider's cached roots itself before building
    // the activity.
    ChannelsTest.forgetFileProviderRoots();
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    File file = new File(activity.getExternalCacheDir(), "s.txt");
    file.createNewFile();
    // Sharing wraps an ACTION_SEND, whose stream extra is the file's content URI, in a chooser.
    call(activity, "files_channel", "shareFile", Map.of("path", file.getPath()));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("content://com.ch.bookboy.bookboy_flutter.fileProvider/external_cache/s.txt",
        send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

    // An empty path starts nothing and shows a toast with the asserted text instead.
    call(activity, "files_channel", "shareFile", Map.of("path", ""));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals("分享文件不能为空", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void progressNotificationShowsUpdatesAndItsClickReachesDart() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    Activity activity = controller.get();
    ShadowNotificationManager manager =
        shadowOf((NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE));
    assertEquals(DartExecutor.Reply.Outcome.SUCCESS,
        call(activity, "notification_channel", "createProgressNf", null).getOutcome());
    // The first notification starts at progress 0; the -1 default would show the extra is missing.
    assertEquals(0, manager.getAllNotifications().get(0).extras.getInt(Notification.EXTRA_PROGRESS, -1));
    assertEquals(DartExecutor.Reply.Outcome.SUCCESS,
        call(activity, "notification_channel", "updataProgressNf", Map.of("progress", 40)).getOutcome());
    List<Notification> shown = manager.getAllNotifications();
    assertEquals(1, shown.size());
    Notification progress = shown.get(0);
    assertEquals(40, progress.extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals("40%", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    // The click's pending intent targets MainActivity. Delivering it through newIntent makes the
    // activity send "progressNfClick" to Dart.
    Intent click = shadowOf(progress.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), click.getComponent().getClassName());
    controller.newIntent(click);
    assertEquals("progressNfClick", lastSent(activity, "basic_notification_channel"));
  }
}
