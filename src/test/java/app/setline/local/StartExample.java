/*
 * Runs one start-up path and prints each plugin reply instead of asserting on it. The path reads
 * the local snapshot, saves a one-exercise workout at revision 0, calls openPanel, and then prints
 * the intent that openPanel started.
 */
package app.setline.local;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android (Robolectric) launches MainActivity, and this example does the web half's
 * part, calling the plugin by name with JSON. Run it with `mvn -B -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    print(activity.call("SetlineWorkout", "getSnapshot", new JSObject("{\"scope\":\"local\"}")));
    String workout = "{\"id\":\"w1\",\"title\":\"Push day\",\"startedAt\":\"2026-12-16T09:00:00Z\","
        + "\"updatedAt\":\"2026-12-16T09:00:00Z\",\"exercises\":[{\"id\":\"bench\","
        + "\"name\":\"Bench press\",\"measurementType\":\"WEIGHT_REPS\",\"restSeconds\":90,"
        + "\"increment\":2.5,\"sets\":[{\"id\":\"s1\",\"type\":\"WARMUP\",\"weightKg\":40,"
        + "\"reps\":10},{\"id\":\"s2\",\"type\":\"WORKING\",\"weightKg\":80,\"reps\":5}]}]}";
    print(activity.call("SetlineWorkout", "saveSnapshot", new JSObject(
        "{\"scope\":\"local\",\"expectedRevision\":0,\"workout\":" + workout + "}")));
    // This call follows the save, because openPanel is rejected while no workout is stored. The
    // next line prints the started panel intent, or null if nothing was started.
    print(activity.call("SetlineWorkout", "openPanel", new JSObject("{\"scope\":\"local\"}")));
    System.out.println("started: " + shadowOf(activity).getNextStartedActivity());
  }

  /**
   * A call either resolves with a result or rejects with a code and a message, so a null result
   * selects the rejected branch.
   */
  private static void print(PluginCall call) {
    System.out.println(call.getResult() != null ? "resolved: " + call.getResult()
        : "rejected: " + call.getErrorCode() + " " + call.getErrorMessage());
  }
}
