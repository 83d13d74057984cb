package com.tordenix.rum.capture.webview.model;

import java.util.ArrayList;
import java.util.Map;

/**
 * An event batch posted by a page: its view ("id", "name") and its events.
 */
public class JsBridgeRequestDataBean {
  public ArrayList<Map<String, Object>> events;
  public Map<String, String> view;

  public ArrayList<Map<String, Object>> getEvents() {
    return events;
  }

  public Map<String, String> getView() {
    return view;
  }
}
