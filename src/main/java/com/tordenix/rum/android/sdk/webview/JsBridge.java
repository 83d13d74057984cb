/*
 * Connects a WebView page to the RUM pipeline in both directions. Page scripts call postMessage
 * with a JSON envelope: "event" payloads go to handleEvents, which turns each event into an
 * OpenTelemetry span whose attributes pass through setSpanAttribute, and "getConfig" requests go
 * to respondGetConfig. Replies and pushed updates are built by buildResponseScript from the SDK's
 * remote configuration and escaped for a single-quoted JavaScript literal. The resulting script is
 * run in the page with evaluateJavascript on the main thread. These replies read sdk and webView,
 * which only the SdkOptions constructor sets.
 */
package com.tordenix.rum.android.sdk.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tordenix.rum.android.sdk.config2.CaptureConfig;
import com.tordenix.rum.android.sdk.config2.RemoteConfig;
import com.tordenix.rum.android.sdk.config2.RuleConfig;
import com.tordenix.rum.android.sdk.config2.RuleSet;
import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.options.SdkOptions;
import com.tordenix.rum.android.sdk.propagation.PropagatorManager;
import com.tordenix.rum.android.sdk.session.SessionData;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.text.StringBuilderUtil;
import com.tordenix.rum.capture.webview.model.JsBridgeRequestDataBean;
import com.tordenix.rum.capture.webview.model.JsBridgeResponseBean;

import io.opentelemetry.api.trace.Span;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsBridge {
  public static final String TAG = "ALRBridgeInterface";

  /**
   * Bound to the main looper so that scripts built on bridge or SDK threads are evaluated on the
   * UI thread, where WebView methods must be called.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public JsBridgeCallback callback;
  public Context context;
  public WebView webView;
  public SdkOptions sdk;

  /**
   * Sets the SDK options that buildResponseScript reads and the WebView that receives replies;
   * callback and context stay null.
   */
  public JsBridge(SdkOptions sdk, WebView webView) {
    this.sdk = sdk;
    this.webView = webView;
  }

  /**
   * Sets only callback and context; sdk and webView, which the reply methods read, stay null.
   */
  @Deprecated
  public JsBridge(Context context, JsBridgeCallback jsBridgeCallback) {
    this.callback = jsBridgeCallback;
    this.context = context;
  }

  // Sets the attribute on the span when the value has a supported type.
  public final void setSpanAttribute(Span span, String key, Object value) {
    // OtelManager.isAttributeSettable decides first whether the span, key and value may be used; a
    // rejected value is dropped without the warning below.
    if (!OtelManager.isAttributeSettable(span, key, value)) {
      return;
    }
    // Only these types reach the span; any other, such as a JSON array, falls to the warning at
    // the end and is dropped.
    if (value instanceof Integer) {
      span.setAttribute(key, (Integer) value);
    } else if (value instanceof Long) {
      span.setAttribute(key, (Long) value);
    } else if (value instanceof Double) {
      span.setAttribute(key, (Double) value);
    } else if (value instanceof Boolean) {
      span.setAttribute(key, (Boolean) value);
    } else if (value instanceof String) {
      span.setAttribute(key, (String) value);
    } else if (value instanceof JSONObject) {
      span.setAttribute(key, JSON.toJSONString(value));
    } else if (value instanceof BigDecimal) {
      // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is stored as the string
      // "1000", not as a number.
      span.setAttribute(key, ((BigDecimal) value).toPlainString());
    } else {
      Logger.warning(TAG, "attribute value not support, value: " + value);
    }
  }

  @Deprecated
  public interface JsBridgeCallback {

    void onMessage(String message);

    void onResult(String callbackId, String result);

    void onError(String includeMethod, String errorMessage);
  }

  // 处理事件
  public final void handleEvents(String eventData) {
    Logger.verbose(
        TAG,
        StringBuilderUtil
            .createBuilder("sendEvent")
            .append(JSON.toJSONString(eventData))
            .toString());
    // An empty payload, or one that parses to null, ends the call with a warning and records
    // nothing.
    if (eventData.isEmpty()) {
      Logger.warning(TAG, "H5 data is empty");
      return;
    } else {
      // The payload holds a list of events plus one view map shared by all of them; its id and
      // name are copied onto every span.
      JsBridgeRequestDataBean jsBridgeRequestDataBean =
          JSONObject.parseObject(eventData, JsBridgeRequestDataBean.class);
      if (jsBridgeRequestDataBean == null) {
        Logger.warning(TAG, "H5 data is empty");
        return;
      }
      ArrayList<Map<String, Object>> events = jsBridgeRequestDataBean.getEvents();
      // Both the event list and the view map must be non-empty, otherwise the whole batch is
      // dropped before any span starts.
      if (events.isEmpty()) {
        Logger.warning(TAG, "H5 events is empty");
        return;
      }
      Map<String, String> view = jsBridgeRequestDataBean.getView();
      if (view.isEmpty()) {
        Logger.warning(TAG, "H5 View is empty");
        return;
      }
      // Each event is handled on its own: a missing event_type skips it, and any exception while
      // building its span is caught below, so later events in the batch are still recorded.
      for (Map event : events) {
        String eventType = event.get("event_type") == null ? null : event.get("event_type").toString();
        if (eventType == null) {
          Logger.warning(TAG, "The event type is null");
          continue;
        }
        /**
         * event_type:
         *
         * <p>-view
         *
         * <p>-action
         *
         * <p>-longTask
         *
         * <p>-exception
         *
         * <p>-resource
         */
        try {
          // Every branch names its span after the event's name field, so an event without a name
          // throws on toString and lands in the catch. Attributes whose values are missing or of
          // an unsupported type are simply skipped by setSpanAttribute.
          switch (eventType) {
            case "view":
              {
                // The view span mixes fixed values (view_type h5, is_custom false) with the page's
                // timing metrics.
                Span span = OtelManager.startRecordedSpan(event.get("name").toString(),new HashMap<>(),false);
                setSpanAttribute(span, "event_type", "view");
                // session.id is read from the native SessionData when the event is handled.
                setSpanAttribute(span, "session.id", SessionData.getSessionId());
                setSpanAttribute(span, "timestamp", event.get("timestamp"));
                setSpanAttribute(span, "view.id", view.get("id"));
                setSpanAttribute(span, "view.name", view.get("name"));
                setSpanAttribute(span, "view.view_type", "h5");
                setSpanAttribute(span, "view.url", event.get("url"));
                setSpanAttribute(span, "view.referrer", event.get("referrer"));
                setSpanAttribute(span, "screen.is_custom", false);
                setSpanAttribute(span, "view.loading_type", event.get("loading_type"));
                setSpanAttribute(span, "view.load.event", event.get("load_event"));
                setSpanAttribute(span, "view.time_spent", event.get("time_spent"));
                setSpanAttribute(span, "view.first_contentful_paint", event.get("first_contentful_paint"));
                setSpanAttribute(span, "view.first_paint", event.get("first_paint"));
                setSpanAttribute(span, "view.first_input_delay", event.get("first_input_delay"));
                setSpanAttribute(span, "view.first_input_time", event.get("first_input_time"));
                setSpanAttribute(span, "view.cumulative_layout_shift", event.get("cumulative_layout_shift"));
                setSpanAttribute(span, "view.dom_interactive", event.get("dom_interactive"));
                setSpanAttribute(span, "view.dom_content_loaded", event.get("dom_content_loaded"));
                setSpanAttribute(span, "view.dom_complete", event.get("dom_complete"));
                setSpanAttribute(span, "times", event.get("times"));
                OtelManager.endSpan(span);
                break;
              }
            case "action":
              {
                Span span = OtelManager.startRecordedSpan(event.get("name").toString(), new HashMap<>(),false);
                setSpanAttribute(span, "event_type", "action");
                setSpanAttribute(span, "session.id", SessionData.getSessionId());
                setSpanAttribute(span, "timestamp",  event.get("timestamp") );
                setSpanAttribute(span, "view.id", view.get("id"));
                setSpanAttribute(span, "view.name", view.get("name"));
                setSpanAttribute(span, "action.type", event.get("type"));
                setSpanAttribute(span, "action.name", event.get("name"));
                setSpanAttribute(span, "action.is_custom", false);
                setSpanAttribute(span, "action.method_info", event.get("method_info"));
                setSpanAttribute(span, "action.target_name", event.get("target_name"));
                setSpanAttribute(span, "action.duration", event.get("duration"));
                setSpanAttribute(span, "action.snapshots", event.get("snapshots"));
                setSpanAttribute(span, "times", event.get("times"));
                OtelManager.endSpan(span);
                break;
              }
            case "longTask":
              {
                Span span = OtelManager.startRecordedSpan(event.get("name").toString(), new HashMap<>(),false);
                setSpanAttribute(span, "event_type", "longTask");
                setSpanAttribute(span, "session.id", SessionData.getSessionId());
                setSpanAttribute(span, "timestamp",  event.get("timestamp") );
                setSpanAttribute(span, "view.id", view.get("id"));
                setSpanAttribute(span, "view.name", view.get("name"));
                setSpanAttribute(span, "longTask.binary_images", event.get("binary_images"));
                setSpanAttribute(span, "longTask.stack", event.get("stack"));
                setSpanAttribute(span, "longTask.source", event.get("source"));
                setSpanAttribute(span, "longTask.type", event.get("type"));
                setSpanAttribute(span, "longTask.message", event.get("message"));
                setSpanAttribute(span, "times", event.get("times"));
                OtelManager.endSpan(span);
                break;
              }
            case "exception":
              {
                Span span = OtelManager.startRecordedSpan(event.get("name").toString(), new HashMap<>(),false);
                setSpanAttribute(span, "event_type", "exception");
                setSpanAttribute(span, "session.id", SessionData.getSessionId());
                setSpanAttribute(span, "timestamp",  event.get("timestamp") );
                setSpanAttribute(span, "view.id", view.get("id"));
                setSpanAttribute(span, "view.name", view.get("name"));
                // exception.escaped is fixed to false, and the page's message field is stored as
                // exception.caused_by.
                setSpanAttribute(span, "exception.escaped", false);
                setSpanAttribute(span, "exception.type", event.get("type"));
                setSpanAttribute(span, "exception.name", event.get("name"));
                setSpanAttribute(span, "exception.caused_by", event.get("message"));
                setSpanAttribute(span, "exception.stack", event.get("stack"));
                setSpanAttribute(span, "exception.file", event.get("file"));
                setSpanAttribute(span, "exception.line", event.get("line"));
                setSpanAttribute(span, "exception.column", event.get("column"));
                setSpanAttribute(span, "times", event.get("times"));
                OtelManager.endSpan(span);
                break;
              }
            case "resource":
              {
                // A resource span also gets trace attributes when the page sent trace_data with a
                // non-empty headers entry.
                Span span = OtelManager.startRecordedSpan(event.get("name").toString(), new HashMap<>(),false);
                setSpanAttribute(span, "event_type", "resource");
                setSpanAttribute(span, "view.id", view.get("id"));
                setSpanAttribute(span, "view.name", view.get("name"));
                setSpanAttribute(span, "session.id", SessionData.getSessionId());
                setSpanAttribute(span, "timestamp",  event.get("timestamp") );
                setSpanAttribute(span, "resource.type", event.get("type"));
                setSpanAttribute(span, "resource.url", event.get("url"));
                setSpanAttribute(span, "resource.name", event.get("name"));
                setSpanAttribute(span, "times", event.get("times"));
                setSpanAttribute(span, "resource.method", event.get("method"));
                setSpanAttribute(span, "resource.message", event.get("message"));
                setSpanAttribute(span, "resource.status_code", event.get("status_code"));
                setSpanAttribute(span, "resource.timing_data", event.get("timing_data"));
                setSpanAttribute(span, "resource.success", event.get("success"));
                setSpanAttribute(span, "resource.duration", event.get("duration"));
                setSpanAttribute(span, "resource.size", event.get("size"));
                setSpanAttribute(span, "resource.first_byte.duration", event.get("first_byte_duration"));
                // headers stays empty unless trace_data is a non-empty JSON string with a headers
                // key; a malformed string makes parseObject throw into the per-event catch.
                String headers= "";
                if(event.get("trace_data") instanceof String){
                  String traceData = (String)event.get("trace_data");
                  if(!(TextUtils.isEmpty(traceData))){
                    JSONObject traceDataJson = JSON.parseObject(traceData);
                    if(traceDataJson.containsKey("headers")){
                      headers =traceDataJson.getString("headers");
                    }
                  }
                  // Trace attributes are set only when headers were found. For example, trace_data
                  // {"headers":"h"} yields request header h, response header {} and trace_id taken
                  // from the event.
                  if(!(TextUtils.isEmpty(headers))){
                    setSpanAttribute(span, "resource.trace_id", event.get("trace_id"));
                    setSpanAttribute(span, "resource.request.trace.header", headers);
                    setSpanAttribute(span, "resource.response.trace.header", "{}");
                  }
                }
               OtelManager.endSpan(span);
                break;
              }
            // Unknown event types are logged and skipped, and the loop moves on to the next event.
            default:
              Logger.warning(
                  TAG, "The event type is not supported: %s", event.get("event_type"));
              break;
          }

        } catch (Exception e) {
          // Logs the whole event as JSON together with the exception message; one failing event
          // does not stop the batch.
          Logger.warning(
              TAG, "The event type is not supported: %s, %s", JSON.toJSONString(event), e.getMessage());
          continue;
        }
      }
    }
  }

  /**
   * The JavascriptInterface annotation exposes this method to page scripts, and WebView calls it
   * on a background thread, not the UI thread. The message is a JSON object whose type selects the
   * handler: event passes its data string to handleEvents, and getConfig passes callback_id to
   * respondGetConfig.
   */
  @JavascriptInterface
  public void postMessage(String message) {
    Logger.verbose(
        TAG,
        StringBuilderUtil
            .createBuilder("postMessage")
            .append(JSON.toJSONString(message))
            .toString());

    // Every failure is caught and logged, including unparseable JSON and a missing type (switching
    // on a null string throws), so no exception returns to the page's call.
    try {
      JSONObject jsonObject = JSON.parseObject(message);
      String type = jsonObject.getString("type");
      switch (type) {
        case "event":
          {
            handleEvents(jsonObject.getString("data"));
            break;
          }

        case "getConfig":
          {
            respondGetConfig(jsonObject.getString("callback_id"));
            break;
          }
        default:
          {
            Logger.warning(TAG, "The type: %s, not support.", type);
            break;
          }
      }
    } catch (Exception e) {
      Logger.error(TAG, "postMessage error: %s", e.getMessage());
    }
  }

  /** 获取配置 */
  public final void respondGetConfig(String callBackId) {

    Logger.verbose(TAG, "getConfig");

    // The callback_id is copied into the response here because the type is getConfig.
    String js = buildResponseScript("getConfig", callBackId);

    // The script is built on the calling bridge thread; only the evaluateJavascript call is posted
    // to the main thread.
    mainHandler.post(
        new Runnable() {
          @Override
          public void run() {
            webView.evaluateJavascript(js, null);
          }
        });
  }

  /**
   * Pushes the current configuration to the page unasked, as an updateConfig message. The callback
   * id argument has no effect, because buildResponseScript sets callback_id only for getConfig.
   */
  public void pushConfigUpdate() {
    Logger.verbose(TAG, "UpdateConfigToWebView");

    String js = buildResponseScript("updateConfig", "123123123");

    mainHandler.post(
        new Runnable() {
          @Override
          public void run() {
            webView.evaluateJavascript(js, null);
          }
        });
  }

  /**
   * Builds a call to window.__ALRBridge.handleMessageFromNative that carries the response bean as
   * JSON. The data map is filled only when sdk.remoteConfig is non-null; otherwise the page
   * receives an empty data object. Apart from spaMode and the tracing rules, every value is a
   * constant set here.
   */
  public final String buildResponseScript(String type, String callbackId) {
    JsBridgeResponseBean jsBridgeResponseBean = new JsBridgeResponseBean();
    jsBridgeResponseBean.setType(type);
    if (type.equalsIgnoreCase("getConfig")) {
      jsBridgeResponseBean.setCallback_id(callbackId);
    }

    HashMap<String, Object> dataMap = new HashMap<>();
    RemoteConfig remoteConfig = this.sdk.remoteConfig;
    if (remoteConfig != null) {
      /*============================routechange start=============================================*/
      //        {
      //            "spaMode": "auto",
      //        }
      for (CaptureConfig metricConfig : remoteConfig.getMetricConfigs()) {
        // Only the first metric config named routechange counts, and the break ends the scan. A
        // count of exactly 100 gives "auto", while 99 or any other value gives the string "false".
        // With no such config, spaMode is left out.
        if (!metricConfig.getName().equals("routechange")) {
          continue;
        }
        if (metricConfig.getCount() == 100) {
          dataMap.put("spaMode", "auto");
        } else {
          dataMap.put("spaMode", "false");
        }
        break;
      }
      /*============================routechange end=============================================*/
      /*============================session start=============================================*/
      HashMap<String, String> sessionMap = new HashMap<>();
      HashMap<String, Object> tracingChildMap = new HashMap<>();

      // The nested maps are put into dataMap before they are filled; this works because they are
      // stored by reference and serialized only at the end.
      dataMap.put("session", sessionMap);
      sessionMap.put("sampleRate", "1");
      sessionMap.put("storage", "localStorage");
      /*============================session end=============================================*/

      /*============================tracing start=============================================*/
      ArrayList<Map<String, Object>> tracingAllowedUrls = new ArrayList<>();
      tracingChildMap.put("tracestate", true);
      tracingChildMap.put("sample", 100);
      RuleConfig rules = remoteConfig.getRules();
      PropagatorManager propagatorManager = new PropagatorManager(this.sdk);
      // 判断enable
      if (rules != null
          && rules.getWhiteRules() != null
          && !rules.getWhiteRules().isEmpty()) {
        // Tracing is enabled whenever there is at least one white rule, even if every route is
        // empty and allowedUrls ends up empty.
        tracingChildMap.put("enable", true);
        List<RuleSet> whiteRules = rules.getWhiteRules();
        for (int i = 0; i < whiteRules.size(); i++) {
          RuleSet ruleSet = whiteRules.get(i);
          String route = ruleSet.getRoute();
          if (route.isEmpty()) {
            continue;
          }
          HashMap<String, Object> tracingChild = new HashMap<>();
          tracingChild.put("match", "https://" + route);
          tracingChild.put(
              "propagatorTypes",
              propagatorManager.getPropagatorTypes(ruleSet.getHeaderRules()));
          tracingAllowedUrls.add(tracingChild);
        }
      } else {
        tracingChildMap.put("enable", false);
      }
      // allowedUrls is added even when tracing is disabled, so whenever remoteConfig is set the
      // page gets the key, as an empty list in that case.
      tracingChildMap.put("allowedUrls", tracingAllowedUrls);
      dataMap.put("tracing", tracingChildMap);
      /*============================tracing end=============================================*/

      /*============================collectors start=============================================*/
      HashMap<String, Object> collectors = new HashMap<>();
      dataMap.put("collectors", collectors);
      collectors.put("perf", true);
      collectors.put("webVitals", true);
      collectors.put("api", true);
      collectors.put("staticResource", true);
      collectors.put("consoleError", true);
      collectors.put("jsError", true);
      collectors.put("action", true);
      /*============================collectors end=============================================*/

      /*============================reportConfig start=============================================*/
      HashMap<String, Object> eventFlush = new HashMap<>();
      dataMap.put("reportConfig", eventFlush);
      eventFlush.put("flushTime", 3000);
      eventFlush.put("maxEventCount", 20);
      /*============================reportConfig end=============================================*/
    }
    jsBridgeResponseBean.setData(dataMap);

    Logger.verbose(
        TAG, "buildCallbackMethod" + JSON.toJSONString(jsBridgeResponseBean));

    // The JSON goes inside single quotes, and JSON encoding escapes double quotes but not single
    // ones, so it must also be escaped for a single-quoted literal.
    String js =
        "javascript:window.__ALRBridge.handleMessageFromNative('%s')";

    // The JSON is a format argument, not part of the format string, so any percent signs inside it
    // are copied literally.
    return String.format(js, escapeSingleQuotedJs(JSON.toJSONString(jsBridgeResponseBean)));
  }

  /**
   * Escapes text for a single-quoted JavaScript literal so that the page reads back the original
   * characters. Backslashes are doubled so JSON escapes survive: the JSON text x\"y becomes x\\"y,
   * which JavaScript turns back into x\"y. Each character is examined once, so no escape is
   * applied twice. U+2028 and U+2029 are escaped because older JavaScript treats them as line
   * terminators inside literals.
   */
  private static String escapeSingleQuotedJs(String value) {
    StringBuilder sb = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\':
          sb.append("\\\\");
          break;
        case '\'':
          sb.append("\\'");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\r':
          sb.append("\\r");
          break;
        case '\u2028':
          sb.append("\\u2028");
          break;
        case '\u2029':
          sb.append("\\u2029");
          break;
        default:
          sb.append(c);
          break;
      }
    }
    return sb.toString();
  }
}
