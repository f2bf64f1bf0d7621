package app.setline.local;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Shared test data, and the static state Robolectric keeps between tests, reset. */
final class Fixtures {
  private Fixtures() {}

  /** Bench press (warm-up done, then working, drop and failure sets) and a plank. */
  static JSONObject workout() throws JSONException {
    return new JSONObject("{\"id\":\"w1\",\"title\":\"Push\",\"startedAt\":\"2026-12-16T09:00:00Z\","
        + "\"updatedAt\":\"2026-12-16T09:00:00Z\",\"restEndsAt\":null,\"exercises\":["
        + "{\"id\":\"bench\",\"name\":\"Bench press\",\"measurementType\":\"WEIGHT_REPS\","
        + "\"restSeconds\":90,\"increment\":2.5,\"sets\":["
        + "{\"id\":\"s1\",\"type\":\"WARMUP\",\"weightKg\":40,\"reps\":10,"
        + "\"completedAt\":\"2026-12-16T09:05:00Z\"},"
        + "{\"id\":\"s2\",\"type\":\"WORKING\",\"weightKg\":80,\"reps\":5,\"completedAt\":null,"
        + "\"previousValues\":{\"weightKg\":77.5,\"reps\":6}},"
        + "{\"id\":\"s3\",\"type\":\"DROP\",\"weightKg\":null,\"reps\":null,\"completedAt\":null},"
        + "{\"id\":\"s4\",\"type\":\"FAILURE\",\"weightKg\":null,\"reps\":null,\"completedAt\":null}]},"
        + "{\"id\":\"plank\",\"name\":\"Plank\",\"measurementType\":\"DURATION\",\"restSeconds\":0,"
        + "\"increment\":0,\"sets\":[{\"id\":\"p1\",\"type\":\"WORKING\",\"durationSeconds\":60,"
        + "\"completedAt\":null}]}]}");
  }

  /** The set at index of the exercise at exercise. */
  static JSONObject set(JSONObject workout, int exercise, int index) {
    return workout.optJSONArray("exercises").optJSONObject(exercise).optJSONArray("sets")
        .optJSONObject(index);
  }

  /** A fresh repository singleton, no cached rest claims and no cached FileProvider paths. */
  static void reset() throws ReflectiveOperationException {
    field(WorkoutRepository.class, "instance").set(null, null);
    ((Map<?, ?>) field(WorkoutNotifications.class, "durableAlerts").get(null)).clear();
    ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
  }

  private static Field field(Class<?> type, String name) throws NoSuchFieldException {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  static MainActivity start() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static PluginCall call(MainActivity activity, String method, String json) throws JSONException {
    return activity.call("SetlineWorkout", method, new JSObject(json));
  }

  /** Saves workout for scope local at revision 0 and enables the panel, as the app does. */
  static void saveAndEnable(JSONObject workout) {
    WorkoutRepository repository =
        WorkoutRepository.get(org.robolectric.RuntimeEnvironment.getApplication());
    repository.save("local", repository.snapshot("local").revision, workout, null);
    repository.enablePanel("local");
  }
}
