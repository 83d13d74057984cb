/*
 * Injects the bundled webview-sdk.js script into HTML meant for web views. injectHook reads the
 * asset, wraps it in a script tag and hands it to prependToHead. prependToHead parses the HTML
 * with Jsoup and inserts the tag as the first child of the first head element.
 */
package com.tordenix.rum.android.sdk.inject;

import android.content.Context;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.util.AssetReader;
import com.tordenix.rum.android.sdk.logging.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class InjectHelper {
  public static final String TAG = "InjectHelper";

  public static String injectHook(Context context, String originHtml) {
    // Null HTML gives null, and an empty or unreadable script gives back the input unchanged.
    if (originHtml == null) {
      Logger.error(TAG, "injectJSHook failed, originHtml is empty");
      return null;
    }

    String jsHook = AssetReader.read(context, "webview-sdk.js");

    if (TextUtils.isEmpty(jsHook)) {
      Logger.error(TAG, "injectJSHook failed, jsHook is empty");
      return originHtml;
    }

    jsHook = "<script type=\"text/javascript\">" + jsHook + "</script>";
    // 向 head 注入 jsHook
    Logger.verbose(TAG, "injectJSHook. jsHook originHtml ");
    originHtml = prependToHead(jsHook, originHtml);
    return originHtml;
  }

  public static String prependToHead(String jsHook, String originHtml) {
    Document document = Jsoup.parse(originHtml);

    // The output is re-serialized and pretty-printed, so its whitespace may differ from the input
    // even when no head element is found.
    document.outputSettings().prettyPrint(true);

    Elements elements = document.getElementsByTag("head");

    if (!elements.isEmpty()) {
      //如果 head 标签已存在，则插入到其最前面
      Logger.verbose(TAG, "injectJSHook. elements is not empty");

      Element head = elements.get(0);
      head.prepend(jsHook);
    }

    return document.toString();
  }

}
