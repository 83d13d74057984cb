/*
 * Holds one page-posted batch as public fields with getters. Each event is a map of field names to
 * values, and the list keeps the order the page sent them in.
 */
package com.tordenix.rum.capture.webview.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An event batch posted by a page: its view ("id", "name") and its events; either one missing
 * from the batch reads as empty.
 */
public class JsBridgeRequestDataBean {
  public ArrayList<Map<String, Object>> events = new ArrayList<>();
  public Map<String, String> view = new HashMap<>();

  public ArrayList<Map<String, Object>> getEvents() {
    return events;
  }

  public Map<String, String> getView() {
    return view;
  }
}
