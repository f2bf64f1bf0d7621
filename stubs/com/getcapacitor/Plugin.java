// Stand-in for the Capacitor runtime, which loads this plugin and can't run here: see README.md.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Base of a plugin that BridgeActivity creates and calls. */
public class Plugin {
  private Activity activity;
  private final Map<String, List<Consumer<JSObject>>> listeners = new LinkedHashMap<>();

  void load(Activity activity) {
    this.activity = activity;
  }

  void addListener(String eventName, Consumer<JSObject> listener) {
    listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
  }

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }

  /** Hands the event's data to each listener of that event. */
  protected void notifyListeners(String eventName, JSObject data) {
    for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) {
      listener.accept(data);
    }
  }

  /** Called by BridgeActivity on each resume. */
  protected void handleOnResume() {}
}
