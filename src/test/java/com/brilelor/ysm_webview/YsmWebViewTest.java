/*
 * Robolectric tests for the ysm_webview platform view. They create views through the engine's
 * platform view registry and drive them as Dart would, by invoking methods on the view's channel
 * through the DartExecutor. The returned Reply gives each call's outcome, value or error code, and
 * the WebView shadow shows what the view loaded, evaluated or navigated. Only the view created
 * with id 7 answers the helper's channel, so view 6 is checked only for its initial load.
 */
package com.brilelor.ysm_webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import com.ch.bookboy.bookboy_flutter.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.dart.DartExecutor.Reply;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import testsupport.AppTest;

public class YsmWebViewTest extends AppTest {
  private MainActivity activity;
  private DartExecutor dart;

  @Before
  public void startActivity() {
    // Each test gets a freshly set-up MainActivity, and all Dart-side calls go through its
    // engine's executor.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = activity.getFlutterEngine().getDartExecutor();
  }

  /**
   * Creation params go in as args and may be null. An initial URL is loaded as given, while an
   * initial asset file is loaded under the asset base path.
   */
  private PlatformView create(int id, Map<String, Object> args) {
    return activity.getFlutterEngine().getPlatformViewsController().getRegistry()
        .createView(activity, "ysm_webview", id, args);
  }

  /**
   * Every call targets the channel that carries view id 7, so a view created with any other id
   * never sees it.
   */
  private Reply call(String method, Object args) {
    return dart.invokeFromDart("ysm_webview_7", method, args);
  }

  @Test
  public void viewLoadsWhatDartAsksAndRejectsMissingArguments() {
    ShadowWebView first = shadowOf((WebView) create(6, Map.of("initialUrl", "https://a.test/")).getView());
    assertEquals("https://a.test/", first.getLastLoadedUrl());
    ShadowWebView web = shadowOf((WebView) create(7, Map.of("initialAssetFile", "web/index.html")).getView());
    assertEquals("file:///android_asset/web/index.html", web.getLastLoadedUrl());

    // getUrl reports the URL that loadUrl just loaded on view 7.
    call("loadUrl", Map.of("url", "https://b.test/"));
    assertEquals("https://b.test/", call("getUrl", null).getValue());
    call("loadAssetFile", Map.of("assetPath", "x.html"));
    assertEquals("file:///android_asset/x.html", web.getLastLoadedUrl());
    // HTML data is loaded with the asset folder as its base URL, so relative links inside it
    // resolve to app assets.
    assertEquals(Reply.Outcome.SUCCESS, call("loadHtmlData", Map.of("htmlData", "<p>hi</p>")).getOutcome());
    assertEquals("<p>hi</p>", web.getLastLoadDataWithBaseURL().data);
    assertEquals("file:///android_asset/", web.getLastLoadDataWithBaseURL().baseUrl);
    call("reload", null);
    assertEquals(1, web.getReloadInvocations());

    // Each of these methods needs an argument, so an empty map yields INVALID_ARGUMENT. The method
    // name is the assertion message, so a failure says which method failed.
    for (String method : List.of("loadUrl", "loadHtmlData", "loadAssetFile", "registerJsCallableFunctions",
        "evaluateJavascript")) {
      assertEquals(method, "INVALID_ARGUMENT", call(method, Map.of()).getErrorCode());
    }
    // A method the channel does not know answers NOT_IMPLEMENTED.
    assertEquals(Reply.Outcome.NOT_IMPLEMENTED, call("stop", null).getOutcome());
  }

  @Test
  public void pageCallsReachDartAndScriptsAnswerWhenDone() throws Exception {
    ShadowWebView web = shadowOf((WebView) create(7, null).getView());
    // Registering a name adds a JavaScript interface under that name; the page calls it as
    // name.postMessage with a string.
    call("registerJsCallableFunctions", Map.of("functionNames", List.of("onPay")));
    Object function = web.getJavascriptInterface("onPay");
    Method post = function.getClass().getMethod("postMessage", String.class);
    // The annotation is what lets page script see the method on current Android versions.
    assertTrue(post.isAnnotationPresent(JavascriptInterface.class));
    post.invoke(function, "paid");
    // Running the main looper's queue makes sure anything the bridge posted there has run before
    // the sent messages are read.
    shadowOf(Looper.getMainLooper()).idle();
    List<DartExecutor.SentMessage> sent = dart.getSentMessages();
    // The newest message on the view's channel is a MethodCall named after the function, with the
    // posted string as its argument.
    assertEquals("ysm_webview_7", sent.get(sent.size() - 1).channel);
    MethodCall page = (MethodCall) sent.get(sent.size() - 1).message;
    assertEquals("onPay", page.method);
    assertEquals("paid", page.arguments);

    Reply script = call("evaluateJavascript", Map.of("script", "1+1"));
    // The reply stays PENDING until the WebView hands back the script's result. Feeding "2" to the
    // callback then makes "2" the reply's value.
    assertEquals(Reply.Outcome.PENDING, script.getOutcome());
    assertEquals("1+1", web.getLastEvaluatedJavascript());
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
    assertEquals("2", script.getValue());
  }

  @Test
  public void historyMovesOnlyWhereItCanAndDisposeEndsTheView() {
    PlatformView view = create(7, null);
    ShadowWebView web = shadowOf((WebView) view.getView());
    // With no history, both moves answer false.
    assertEquals(false, call("goBack", null).getValue());
    assertEquals(false, call("goForward", null).getValue());
    // After two pushes the second entry is current, so only going back is possible at first.
    web.pushEntryToHistory("https://a.test/");
    web.pushEntryToHistory("https://b.test/");
    assertEquals(true, call("canGoBack", null).getValue());
    assertEquals(true, call("goBack", null).getValue());
    assertEquals("https://a.test/", call("getUrl", null).getValue());
    assertEquals(true, call("canGoForward", null).getValue());
    assertEquals(true, call("goForward", null).getValue());
    // The earlier goForward on empty history answered false without reaching the WebView, so it
    // was called only once.
    assertEquals(1, web.getGoForwardInvocations());

    // Disposing destroys the WebView, and the channel stops answering: later calls come back
    // NOT_IMPLEMENTED.
    view.dispose();
    assertTrue(web.wasDestroyCalled());
    assertEquals(Reply.Outcome.NOT_IMPLEMENTED, call("reload", null).getOutcome());
    CustomWebViewLoader loader = new CustomWebViewLoader(activity);
    // The loader reports success and uses the activity's class loader.
    assertTrue(loader.loadWebView());
    assertEquals(activity.getClassLoader(), loader.getClassLoader());
  }
}
