// Stand-in for the Capacitor runtime, which loads this plugin and can't run here: see README.md.
// It creates the registered plugins and calls their methods by name with JSON, as the real bridge
// does for the web half's JavaScript; there is no WebView.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.load(this);
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException("Could not create plugin " + pluginClass.getName(), error);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    for (Plugin plugin : plugins.values()) plugin.handleOnResume();
  }

  /** Calls a @PluginMethod by plugin and method name, as JavaScript does; an unknown one is rejected. */
  public PluginCall call(String pluginName, String methodName, JSObject data) {
    PluginCall call = new PluginCall(data);
    Plugin plugin = plugins.get(pluginName);
    Method method = null;
    if (plugin != null) {
      for (Method candidate : plugin.getClass().getMethods()) {
        if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)) {
          method = candidate;
        }
      }
    }
    if (method == null) {
      call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED", null);
      return call;
    }
    try {
      method.invoke(plugin, call);
    } catch (IllegalAccessException | InvocationTargetException error) {
      call.reject(String.valueOf(error.getCause()), "UNKNOWN", null);
    }
    return call;
  }

  /** Hands the plugin's events of that name to listener, as JavaScript's addListener does. */
  public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
    plugins.get(pluginName).addListener(eventName, listener);
  }
}
