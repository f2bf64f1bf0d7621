/*
 * Starts the Capacitor bridge activity, registering the workout plugin before super.onCreate so
 * the bridge includes it.
 */
package app.setline.local;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(SetlineWorkoutPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
