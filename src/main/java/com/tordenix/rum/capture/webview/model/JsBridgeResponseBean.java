/*
 * A plain holder filled through its setters; none of the three fields is required, and any field
 * left unset stays null.
 */
package com.tordenix.rum.capture.webview.model;

/**
 * A message from native code to a page: type, the callback id it answers, and its data.
 */
public class JsBridgeResponseBean {
  public String type;
  public String callback_id;
  public Object data;

  public void setType(String type) {
    this.type = type;
  }

  public void setCallback_id(String callback_id) {
    this.callback_id = callback_id;
  }

  public void setData(Object data) {
    this.data = data;
  }
}
