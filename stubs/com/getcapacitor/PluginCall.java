// Stand-in for the Capacitor runtime, which loads this plugin and can't run here: see README.md.
package com.getcapacitor;

import org.json.JSONObject;

/** One call from JavaScript: its data, and what the plugin resolved or rejected. */
public class PluginCall {
  private final JSObject data;
  private JSObject result;
  private String errorMessage;
  private String errorCode;

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public JSObject getData() {
    return data;
  }

  /** The value under key when it is a string, else null. */
  public String getString(String key) {
    Object value = data.opt(key);
    return value instanceof String ? (String) value : null;
  }

  /** The value under key when it is an object, else null. */
  public JSObject getObject(String key) {
    JSONObject value = data.optJSONObject(key);
    try {
      return value == null ? null : new JSObject(value.toString());
    } catch (org.json.JSONException error) {
      return null;
    }
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    this.result = result;
  }

  public void reject(String message, String code, Exception error) {
    errorMessage = message;
    errorCode = code;
  }

  /** What was resolved, or null. */
  public JSObject getResult() {
    return result;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getErrorCode() {
    return errorCode;
  }
}
