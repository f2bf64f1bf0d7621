/*
 * Checks WorkoutCommands.apply, which turns a workout, optional settings and a command into a
 * Result holding the new workout, a changed flag, a message and the next exercise and set. Every
 * call uses the fixed instant NOW, so rest ends become exact millisecond offsets. The helpers also
 * check that the input workout is never mutated and that each change stamps updatedAt with NOW.
 */
package app.setline.local;

import static app.setline.local.WorkoutCommands.Action.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;

/** WorkoutCommands: every action's rejections and clamps, rest arithmetic and the next set. */
public class WorkoutCommandsTest {
  private static final long NOW = Instant.parse("2026-12-16T10:00:00Z").toEpochMilli();

  private static WorkoutCommands.Result apply(JSONObject workout, WorkoutCommands.Action action,
      String exercise, String set, String values) throws Exception {
    String before = workout.toString();
    WorkoutCommands.Result result = WorkoutCommands.apply(workout, null,
        new WorkoutCommands.Command(action, exercise, set, values == null ? null
            : new JSONObject(values)), NOW);
    assertEquals(before, workout.toString());
    if (result.changed) assertEquals(Instant.ofEpochMilli(NOW).toString(),
        result.workout.getString("updatedAt"));
    return result;
  }

  private static String rejected(JSONObject workout, WorkoutCommands.Action action,
      String exercise, String set, String values) throws Exception {
    WorkoutCommands.Result result = apply(workout, action, exercise, set, values);
    assertFalse(result.changed);
    assertEquals(workout.toString(), result.workout.toString());
    return result.message;
  }

  /**
   * Builds the rest state: an end time as a millisecond offset from NOW, the paused seconds
   * remaining and the set that started the rest. Null writes JSON null.
   */
  private static JSONObject rest(Object endsAtOffsetMillis, Object paused, Object source)
      throws Exception {
    return Fixtures.workout().put("restEndsAt", endsAtOffsetMillis == null ? JSONObject.NULL
            : Instant.ofEpochMilli(NOW + (Integer) endsAtOffsetMillis).toString())
        .put("restPausedRemaining", paused == null ? JSONObject.NULL : paused)
        .put("restSourceSetId", source == null ? JSONObject.NULL : source);
  }

  private static long endOffset(WorkoutCommands.Result result) throws Exception {
    return Instant.parse(result.workout.getString("restEndsAt")).toEpochMilli() - NOW;
  }

  @Test
  public void restArithmetic() throws Exception {
    assertEquals("NO_REST", rejected(rest(null, null, null), PAUSE_REST, null, null, null));
    // With 4.2 seconds left, pausing stores 5 remaining seconds, which shows the remainder is
    // rounded up, and it clears the end time.
    WorkoutCommands.Result paused = apply(rest(4_200, null, "s2"), PAUSE_REST, null, null, null);
    assertEquals(5, paused.workout.getLong("restPausedRemaining"));
    assertTrue(paused.workout.isNull("restEndsAt"));
    // Pausing a rest that has already ended clears the rest instead of storing a remainder.
    WorkoutCommands.Result expired = apply(rest(-1_000, null, "s2"), PAUSE_REST, null, null, null);
    assertTrue(expired.workout.isNull("restPausedRemaining"));
    assertTrue(expired.workout.isNull("restSourceSetId"));

    assertEquals(45_000, endOffset(apply(rest(null, 45, "s2"), RESUME_REST, null, null, null)));
    assertEquals("NO_REST", rejected(rest(null, 0, "s2"), RESUME_REST, null, null, null));
    // For SKIP_REST, a leftover source set alone counts as a rest and is cleared. With nothing at
    // all the result is NO_REST.
    assertTrue(apply(rest(null, null, "s2"), SKIP_REST, null, null, null).workout
        .isNull("restSourceSetId"));
    assertEquals("NO_REST", rejected(rest(null, null, null), SKIP_REST, null, null, null));

    // Adding time with no rest starts a rest from now. Adding 15 seconds to a rest that ended 5
    // seconds ago also counts from now, giving 15 s rather than 10 s.
    assertEquals(30_000, endOffset(apply(rest(null, null, null), ADD_REST_30, null, null, null)));
    assertEquals(15_000, endOffset(apply(rest(-5_000, null, "s2"), ADD_REST_15, null, null, null)));
    assertEquals(55_000, endOffset(apply(rest(70_000, null, "s2"), SUBTRACT_REST_15, null, null,
        null)));
    assertEquals("NO_REST", rejected(rest(-5_000, null, null), SUBTRACT_REST_15, null, null, null));
    // Subtracting from an ended rest that has a source set clears the source. Subtracting 15 s
    // from 10 s left ends the rest rather than going negative.
    assertTrue(apply(rest(-5_000, null, "s2"), SUBTRACT_REST_15, null, null, null).workout
        .isNull("restSourceSetId"));
    assertTrue(apply(rest(10_000, null, "s2"), SUBTRACT_REST_15, null, null, null).workout
        .isNull("restEndsAt"));
    // A rest ending 24 hours from now cannot grow, so the add is NO_CHANGE. A paused rest changes
    // its seconds: 10 + 30 = 40, 10 − 15 clears it, and 86,400 is capped.
    assertEquals("NO_CHANGE", rejected(rest(86_400_000, null, "s2"), ADD_REST_15, null, null, null));

    assertEquals(40, apply(rest(null, 10, "s2"), ADD_REST_30, null, null, null).workout
        .getLong("restPausedRemaining"));
    assertTrue(apply(rest(null, 10, "s2"), SUBTRACT_REST_15, null, null, null).workout
        .isNull("restPausedRemaining"));
    assertEquals("NO_CHANGE", rejected(rest(null, 86_400, "s2"), ADD_REST_30, null, null, null));
  }

  @Test
  public void setActionsRejectAndClamp() throws Exception {
    JSONObject workout = Fixtures.workout();
    // Lookup failures come first: an unknown exercise, or a set belonging to another exercise,
    // gives UNAVAILABLE_SET.
    assertEquals("UNAVAILABLE_SET", rejected(workout, EDIT, "squat", "s2", null));
    assertEquals("UNAVAILABLE_SET", rejected(workout, EDIT, "bench", "p1", null));
    assertEquals("ALREADY_COMPLETED", rejected(workout, COMPLETE, "bench", "s1", null));
    assertEquals("ALREADY_UNDONE", rejected(workout, UNDO, "bench", "s2", null));
    // Edits must use known keys and whole reps. A completion is also refused when its values are
    // null, as on s3, or when reps are zero.
    assertEquals("INVALID_SET", rejected(workout, EDIT, "bench", "s2", "{\"note\":1}"));
    assertEquals("INVALID_SET", rejected(workout, EDIT, "bench", "s2", "{\"reps\":2.5}"));
    assertEquals("INVALID_SET", rejected(workout, COMPLETE, "bench", "s3", null));
    assertEquals("INVALID_SET", rejected(workout, COMPLETE, "bench", "s2", "{\"reps\":0}"));
    // Weight and rep actions report NO_VALUES when there is nothing to work from: s3 holds no
    // weight, reps or previous values, and plank is a duration exercise with a zero increment.
    assertEquals("NO_VALUES", rejected(workout, INCREASE, "bench", "s3", null));
    assertEquals("NO_VALUES", rejected(workout, PREVIOUS_WEIGHT, "bench", "s3", null));
    assertEquals("NO_VALUES", rejected(workout, LAST_WEIGHT, "bench", "s3", null));
    assertEquals("NO_VALUES", rejected(workout, REPS_UP, "plank", "p1", null));
    assertEquals("NO_VALUES", rejected(workout, INCREASE, "plank", "p1", null));
    assertEquals("NO_CHANGE", rejected(workout, EDIT, "bench", "s2", "{\"reps\":5}"));
    // The increment must be a positive number, not a numeric string, and setting the current 2.5
    // again is NO_CHANGE.
    assertEquals("INVALID_INCREMENT", rejected(workout, SET_INCREMENT, "bench", null,
        "{\"increment\":\"5\"}"));
    assertEquals("INVALID_INCREMENT", rejected(workout, SET_INCREMENT, "bench", null,
        "{\"increment\":0}"));
    assertEquals("NO_CHANGE", rejected(workout, SET_INCREMENT, "bench", null,
        "{\"increment\":2.5}"));

    // Values sent with the command replace the set's values before stepping: 1 − 2.5 clamps to 0,
    // and 4999 + 2.5 clamps to 5000.
    assertEquals(0, Fixtures.set(apply(workout, DECREASE, "bench", "s2",
        "{\"weightKg\":1}").workout, 0, 1)
        .getDouble("weightKg"), 0);
    assertEquals(5000, Fixtures.set(apply(workout, INCREASE, "bench", "s2",
        "{\"weightKg\":4999}").workout, 0, 1)
        .getDouble("weightKg"), 0);
    JSONObject capped = Fixtures.workout();
    capped.getJSONArray("exercises").getJSONObject(0).getJSONArray("sets").getJSONObject(1)
        .put("weightKg", 5000).put("reps", 0);
    // At 5000 kg and zero reps the steps have nowhere to go, so both report NO_CHANGE. With
    // increment 0 there is no step at all.
    assertEquals("NO_CHANGE", rejected(capped, INCREASE, "bench", "s2", null));
    assertEquals("NO_CHANGE", rejected(capped, REPS_DOWN, "bench", "s2", null));
    JSONObject noIncrement = Fixtures.workout();
    noIncrement.getJSONArray("exercises").getJSONObject(0).put("increment", 0);
    assertEquals("NO_VALUES", rejected(noIncrement, INCREASE, "bench", "s2", null));

    JSONObject history = Fixtures.workout();
    JSONObject drop = history.getJSONArray("exercises").getJSONObject(0).getJSONArray("sets")
        .getJSONObject(2);
    drop.put("type", "WORKING").put("weightKg", 70).put("reps", 7)
        .put("completedAt", "2026-12-16T09:10:00Z");
    history.getJSONArray("exercises").getJSONObject(0).getJSONArray("sets").getJSONObject(0)
        .put("type", "WORKING");
    // With s1 and s3 both completed working sets, LAST_VALUES copies s3's 70 × 7 onto s2.
    JSONObject last =
        Fixtures.set(apply(history, LAST_VALUES, "bench", "s2", null).workout, 0, 1);
    assertEquals(70, last.getDouble("weightKg"), 0);
    assertEquals(7, last.getInt("reps"));
    // The drop variable still points at the set inside history, so raising its reps past the limit
    // makes the copied values invalid.
    drop.put("reps", 10_001);
    assertEquals("INVALID_SET", rejected(history, LAST_VALUES, "bench", "s2", null));

    JSONObject skipped = Fixtures.workout();
    skipped.getJSONArray("exercises").getJSONObject(0).put("skipped", true);
    // A skipped exercise's sets cannot be edited, and TOGGLE_SKIP flips the flag back to false.
    assertEquals("UNAVAILABLE_SET", rejected(skipped, EDIT, "bench", "s2", null));
    assertFalse(apply(skipped, TOGGLE_SKIP, "bench", null, null).workout.getJSONArray("exercises")
        .getJSONObject(0).getBoolean("skipped"));
  }

  @Test
  public void completionStartsTheRestAndMovesToTheNextOpenSet() throws Exception {
    WorkoutCommands.Result done = apply(Fixtures.workout(), COMPLETE, "bench", "s2", null);
    assertEquals(Instant.ofEpochMilli(NOW).toString(),
        Fixtures.set(done.workout, 0, 1).getString("completedAt"));
    // Completing s2 starts bench's 90-second rest with s2 as its source and points to the next
    // open set, s3.
    assertEquals(90_000, endOffset(done));
    assertEquals("s2", done.workout.getString("restSourceSetId"));
    assertEquals("s3", done.nextSetId);

    WorkoutCommands.Result last = apply(Fixtures.workout(), COMPLETE, "bench", "s4",
        "{\"weightKg\":50,\"reps\":3}");
    // From s4 the search moves forward to plank's p1 even though s3 is still open. Completing p1
    // finds no later set, and plank's 0-second rest starts no timer.
    assertEquals("plank", last.nextExerciseId);
    assertEquals("p1", last.nextSetId);
    WorkoutCommands.Result end = apply(Fixtures.workout(), COMPLETE, "plank", "p1", null);
    assertNull(end.nextSetId);
    assertTrue(end.workout.isNull("restEndsAt"));
    // apply is called directly here because the helper always passes null settings. With
    // autoStartTimer false, completing a set starts no rest.
    WorkoutCommands.Result off = WorkoutCommands.apply(Fixtures.workout(),
        new JSONObject().put("autoStartTimer", false),
        new WorkoutCommands.Command(COMPLETE, "bench", "s2", null), NOW);
    assertTrue(off.workout.isNull("restEndsAt"));

    JSONObject resting = done.workout;
    // Undoing another set keeps the rest, but undoing its source set s2 clears it.
    assertFalse(apply(resting, UNDO, "bench", "s1", null).workout.isNull("restEndsAt"));
    assertTrue(apply(resting, UNDO, "bench", "s2", null).workout.isNull("restEndsAt"));
    // Skipping the resting exercise clears the rest and jumps to plank. Skipping plank leaves no
    // next set even though bench sets remain open.
    WorkoutCommands.Result skip = apply(resting, TOGGLE_SKIP, "bench", null, null);
    assertTrue(skip.workout.isNull("restEndsAt"));
    assertEquals("p1", skip.nextSetId);
    assertNull(apply(Fixtures.workout(), TOGGLE_SKIP, "plank", null, null).nextSetId);
  }
}
