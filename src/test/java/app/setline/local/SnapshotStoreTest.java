/*
 * Exercises SnapshotStore against an in-memory Backend, so each record is visible as the exact
 * string the store committed. The tests cover the revision check for saves and commands, the
 * limits enforced by validateWorkout, and the store's refusal to read or replace a record it
 * cannot parse.
 */
package app.setline.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** SnapshotStore's revision check, validation limits and handling of a corrupt record. */
public class SnapshotStoreTest {
  private final Map<String, String> stored = new HashMap<>();
  /**
   * The backend keeps whatever it is given and reports every commit as successful, so every
   * rejection seen here comes from SnapshotStore itself.
   */
  private final SnapshotStore store = new SnapshotStore(new SnapshotStore.Backend() {
    public String read(String scope) {
      return stored.get(scope);
    }

    public boolean commit(String scope, String value) {
      stored.put(scope, value);
      return true;
    }
  });

  @Test
  public void revisionsMustMatchAndStayInRange() throws Exception {
    assertTrue(store.save("demo", 0, Fixtures.workout(), null).accepted);
    String first = stored.get("demo");
    SnapshotStore.Snapshot stale = store.save("demo", 0, null, null);
    assertFalse(stale.accepted);
    assertEquals(1, stale.revision);
    assertEquals("w1", stale.workout.getString("id"));
    // The refused stale save leaves the committed string untouched, not just the returned
    // snapshot.
    assertEquals(first, stored.get("demo"));

    WorkoutCommands.Command skip =
        new WorkoutCommands.Command(WorkoutCommands.Action.TOGGLE_SKIP, "bench", null, null);
    // Commands carry an expected revision too. TOGGLE_SKIP on bench at revision 1 commits revision
    // 2 and moves the next exercise to plank.
    assertEquals("STALE_REVISION", store.command("demo", 0, skip, 0).message);
    SnapshotStore.Snapshot committed = store.command("demo", 1, skip, 0);
    assertEquals(2, committed.revision);
    assertEquals("plank", committed.nextExerciseId);
    // A command refused for lack of a rest does not bump the revision, which stays 2.
    assertEquals("NO_REST", store.command("demo", 2, new WorkoutCommands.Command(
        WorkoutCommands.Action.SKIP_REST, null, null, null), 0).message);
    assertEquals(2, store.get("demo").revision);

    // A negative revision and even 2^53 − 1 are refused, as is the cloud scope.
    assertThrows(IllegalArgumentException.class, () -> store.save("demo", -1, null, null));
    assertThrows(IllegalArgumentException.class,
        () -> store.save("demo", 9_007_199_254_740_991L, null, null));
    assertThrows(IllegalArgumentException.class, () -> store.get("cloud"));
  }

  /**
   * Each case mutates a fresh fixture and expects validateWorkout to throw. The put helper wraps
   * JSONException because a Consumer cannot throw checked exceptions.
   */
  private static void rejects(Consumer<JSONObject> change) throws Exception {
    JSONObject workout = Fixtures.workout();
    change.accept(workout);
    assertThrows(IllegalArgumentException.class, () -> SnapshotStore.validateWorkout(workout));
  }

  private static JSONObject exercise(JSONObject workout, int index) {
    return workout.optJSONArray("exercises").optJSONObject(index);
  }

  private static void put(JSONObject object, String key, Object value) {
    try {
      object.put(key, value);
    } catch (org.json.JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  @Test
  public void validationEnforcesTheWorkoutsLimits() throws Exception {
    rejects(workout -> workout.remove("id"));
    rejects(workout -> put(workout, "title", ""));
    rejects(workout -> put(workout, "updatedAt", "yesterday"));
    rejects(workout -> put(workout, "restPausedRemaining", 86_401));
    rejects(workout -> put(exercise(workout, 0), "restSeconds", 1.5));
    rejects(workout -> put(exercise(workout, 0), "increment", 5_001));
    rejects(workout -> put(exercise(workout, 1), "id", "bench"));
    // Renaming plank's set to s1 collides with bench's s1, so set ids must be unique across the
    // whole workout, not just within one exercise.
    rejects(workout -> put(Fixtures.set(workout, 1, 0), "id", "s1"));
    rejects(workout -> put(Fixtures.set(workout, 0, 2), "type", "AMRAP"));
    rejects(workout -> put(Fixtures.set(workout, 0, 2), "reps", 10_001));
    // A completion time on s3, whose weight and reps are null, is rejected.
    rejects(workout -> put(Fixtures.set(workout, 0, 2), "completedAt", "2026-12-16T09:10:00Z"));
    rejects(workout -> {
      JSONArray exercises = new JSONArray();
      for (int index = 0; index <= 1000; index++) exercises.put(new JSONObject());
      put(workout, "exercises", exercises);
    });
    // Adding 4997 sets gives plank 4998 and the workout 5002 in all, which goes past a set limit.
    rejects(workout -> {
      JSONArray sets = exercise(workout, 1).optJSONArray("sets");
      for (int index = 0; index < 4997; index++) {
        JSONObject set = new JSONObject();
        put(set, "id", "x" + index);
        put(set, "type", "WORKING");
        sets.put(set);
      }
    });

    JSONObject shared = Fixtures.workout();
    put(Fixtures.set(shared, 1, 0), "id", "bench"); // an exercise and a set may share an id
    SnapshotStore.validateWorkout(shared);
    // The title plus 40 notes of 60,000 chars each make about 2.46 million chars. Save rejects
    // this with IllegalArgumentException before anything is committed.
    JSONObject large = Fixtures.workout().put("title", "x".repeat(60_000));
    for (int index = 0; index < 40; index++) {
      large.getJSONArray("exercises").getJSONObject(0).put("note" + index, "y".repeat(60_000));
    }
    assertThrows(IllegalArgumentException.class, () -> store.save("local", 0, large, null));
    assertNull(stored.get("local"));
  }

  @Test
  public void aCorruptRecordIsKeptAndNeverOverwritten() {
    // Malformed JSON, a negative revision, a missing workout and a workout that fails validation
    // each make get and save throw IllegalStateException, and the stored string is left exactly as
    // it was.
    for (String corrupt : new String[] {"{not json", "{\"revision\":-1,\"workout\":null}",
        "{\"revision\":1}", "{\"revision\":1,\"workout\":{\"id\":\"w1\"}}"}) {
      stored.put("local", corrupt);
      assertThrows(IllegalStateException.class, () -> store.get("local"));
      assertThrows(IllegalStateException.class, () -> store.save("local", 1, null, null));
      assertEquals(corrupt, stored.get("local"));
    }
  }
}
