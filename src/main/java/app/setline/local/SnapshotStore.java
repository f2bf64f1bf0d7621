/*
 * Keeps one JSON record per scope, holding a revision, a workout or null, and training settings.
 * The workout can be replaced or changed only by a caller who presents the current revision.
 * Instance operations lock on the backend and read and validate the stored record; commit then
 * writes a new record with the revision raised by one. Stale or no-op requests return the stored
 * state with accepted false instead of throwing. Bad input raises IllegalArgumentException, while
 * unreadable storage or a failed commit raises IllegalStateException.
 */
package app.setline.local;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates workout snapshots and commands, and stores snapshots through a revision-checked
 * backend.
 */
public final class SnapshotStore {
  private static final long MAX_SNAPSHOT_BYTES = 2L * 1024L * 1024L;

  /**
   * The second commit argument is the whole serialized record, revision included.
   */
  public interface Backend {
    /** Returns the stored snapshot JSON or null when no snapshot exists. */
    String read(String scope);

    /** Replaces the stored snapshot; returns false when it could not be saved. */
    boolean commit(String scope, String snapshotAndRevision);
  }

  /**
   * The final fields mirror the stored record; the mutable fields are set only by command, to give
   * the next exercise and set or a status message.
   */
  public static final class Snapshot {
    public final String scope;
    public final long revision;
    public final JSONObject workout;
    public final boolean accepted;
    public String nextExerciseId;
    public String nextSetId;
    public String message;

    Snapshot(String scope, long revision, JSONObject workout, boolean accepted) {
      this.scope = scope;
      this.revision = revision;
      this.workout = workout;
      this.accepted = accepted;
    }
  }

  private final Backend backend;

  public SnapshotStore(Backend backend) {
    this.backend = backend;
  }

  public Snapshot get(String scope) {
    // Locking on the backend object makes each read-check-write sequence atomic across every store
    // that shares that backend.
    synchronized (backend) {
      JSONObject stored = read(scope);
      return snapshot(scope, stored, false);
    }
  }

  public JSONObject settings(String scope) {
    synchronized (backend) {
      return read(scope).optJSONObject("settings");
    }
  }

  public Snapshot save(
      String scope, long expectedRevision, JSONObject workout, JSONObject settingsPatch) {
    synchronized (backend) {
      // The range is checked before storage is read, so an out-of-range revision throws rather
      // than coming back as stale.
      checkRevision(expectedRevision);
      JSONObject stored = read(scope);
      long current = stored.optLong("revision");
      // On a mismatch the stored state is returned as not accepted; the new workout is neither
      // validated nor written.
      if (current != expectedRevision) return snapshot(scope, stored, false);
      if (workout != null) validateWorkout(workout);
      JSONObject settings =
          settingsPatch == null ? stored.optJSONObject("settings") : trainingSettings(settingsPatch);
      return commit(scope, expectedRevision, workout, settings);
    }
  }

  public Snapshot command(
      String scope, long expectedRevision, WorkoutCommands.Command command, long nowMillis) {
    synchronized (backend) {
      checkRevision(expectedRevision);
      JSONObject stored = read(scope);
      // Unlike save, a stale command sets message to "STALE_REVISION".
      if (stored.optLong("revision") != expectedRevision) {
        Snapshot stale = snapshot(scope, stored, false);
        stale.message = "STALE_REVISION";
        return stale;
      }
      WorkoutCommands.Result result =
          WorkoutCommands.apply(
              stored.optJSONObject("workout"), stored.optJSONObject("settings"), command, nowMillis);
      // A command that changes nothing returns the stored state with the command's message, and
      // nothing is saved.
      if (!result.changed) {
        Snapshot unchanged = snapshot(scope, stored, false);
        unchanged.message = result.message;
        return unchanged;
      }
      // The command's output is validated like any saved workout before it is committed.
      validateWorkout(result.workout);
      // Settings are carried over unchanged from the stored record.
      Snapshot committed = commit(scope, expectedRevision, result.workout, stored.optJSONObject("settings"));
      committed.nextExerciseId = result.nextExerciseId;
      committed.nextSetId = result.nextSetId;
      return committed;
    }
  }

  public static void checkScope(String scope) {
    if (!"demo".equals(scope) && !"local".equals(scope)) {
      throw new IllegalArgumentException("Scope must be demo or local");
    }
  }

  private static void checkRevision(long revision) {
    // 9_007_199_254_740_991 is 2^53 − 1; it is rejected so that commit's +1 cannot pass the
    // largest safe JavaScript integer.
    if (revision < 0 || revision >= 9_007_199_254_740_991L) {
      throw new IllegalArgumentException("Invalid snapshot revision");
    }
  }

  /**
   * Missing data yields a fresh record at revision 0 with no workout and empty settings. Present
   * data must parse, carry a valid revision and a workout key, and pass workout validation.
   */
  private JSONObject read(String scope) {
    checkScope(scope);
    String stored = backend.read(scope);
    try {
      if (stored == null) {
        return new JSONObject().put("revision", 0).put("workout", JSONObject.NULL).put("settings", new JSONObject());
      }
      JSONObject value = new JSONObject(stored);
      Object revision = value.opt("revision");
      if (!WorkoutCommands.number(revision, 0, 9_007_199_254_740_991D, true)
          || !value.has("workout")
          || (!value.isNull("workout") && value.optJSONObject("workout") == null)) {
        throw new IllegalStateException("Invalid stored snapshot");
      }
      if (value.optJSONObject("workout") != null) validateWorkout(value.getJSONObject("workout"));
      return value;
    } catch (JSONException | IllegalArgumentException error) {
      // Wrapping as IllegalStateException means a caller mapping by type, as the plugin does,
      // reports NATIVE_STORAGE_ERROR rather than INVALID_ARGUMENT; the stored text is never
      // modified here.
      throw new IllegalStateException("Native workout recovery could not be read; data was preserved", error);
    }
  }

  private Snapshot commit(String scope, long currentRevision, JSONObject workout, JSONObject settings) {
    // For example, an expected revision of 41 commits revision 42.
    long nextRevision = currentRevision + 1;
    try {
      String serialized =
          new JSONObject()
              .put("revision", nextRevision)
              .put("workout", workout == null ? JSONObject.NULL : workout)
              .put("settings", settings == null ? new JSONObject() : settings)
              .toString();
      // The 2 MiB limit applies to the whole serialized record, counted in UTF-8 bytes, and is
      // checked before the backend is touched.
      if (serialized.getBytes(StandardCharsets.UTF_8).length > MAX_SNAPSHOT_BYTES) {
        throw new IllegalArgumentException("Workout snapshot exceeds 2 MiB");
      }
      if (!backend.commit(scope, serialized)) {
        throw new IllegalStateException("Native workout could not be saved durably");
      }
      // The returned snapshot is parsed back from the text that was written, so it reflects
      // exactly what was stored.
      return snapshot(scope, new JSONObject(serialized), true);
    } catch (JSONException error) {
      throw new IllegalArgumentException("Invalid snapshot", error);
    }
  }

  private Snapshot snapshot(String scope, JSONObject stored, boolean accepted) {
    // A missing revision reads as 0, and a missing or null workout as null.
    return new Snapshot(scope, stored.optLong("revision"), stored.optJSONObject("workout"), accepted);
  }

  private static JSONObject trainingSettings(JSONObject patch) {
    try {
      // The unit is "LB" only for that exact string; anything else, "lb" or absence included,
      // gives "KG".
      JSONObject settings = new JSONObject().put("unit", "LB".equals(patch.optString("unit")) ? "LB" : "KG");
      String[] booleanKeys = {"autoStartTimer", "sound", "vibration", "keepAwake"};
      // Only real Boolean values are copied, so {"sound":"yes","vibration":false} keeps only
      // vibration; unlisted keys are dropped.
      for (String key : booleanKeys) if (patch.opt(key) instanceof Boolean) settings.put(key, patch.getBoolean(key));
      return settings;
    } catch (JSONException error) {
      throw new IllegalArgumentException("Invalid training settings", error);
    }
  }

  static void validateWorkout(JSONObject workout) {
    try {
      text(workout, "id");
      text(workout, "title");
      timestamp(workout, "startedAt", false);
      timestamp(workout, "updatedAt", false);
      timestamp(workout, "restEndsAt", true);
      // restPausedRemaining may be absent or null; otherwise it must pass the 0 to 86,400 check.
      if (!workout.isNull("restPausedRemaining")
          && !WorkoutCommands.number(workout.opt("restPausedRemaining"), 0, 86_400, true)) {
        throw new IllegalArgumentException("Invalid rest duration");
      }
      JSONArray exercises = workout.getJSONArray("exercises");
      if (exercises.length() > 1000) throw new IllegalArgumentException("Too many exercises");
      int totalSets = 0;
      // One set holds both kinds of ID under prefixes, so exercise IDs and set IDs must each be
      // unique across the workout, though an exercise and a set may share one.
      Set<String> ids = new HashSet<>();
      for (int exerciseIndex = 0; exerciseIndex < exercises.length(); exerciseIndex++) {
        JSONObject exercise = exercises.getJSONObject(exerciseIndex);
        text(exercise, "id");
        text(exercise, "name");
        if (!ids.add("exercise:" + exercise.getString("id"))) {
          throw new IllegalArgumentException("Duplicate exercise ID");
        }
        String measurement = exercise.getString("measurementType");
        if (!Arrays.asList(
                "WEIGHT_REPS", "ASSISTED_REPS", "BODYWEIGHT_REPS", "REPS_ONLY", "DURATION")
            .contains(measurement)) {
          throw new IllegalArgumentException("Invalid measurement type");
        }
        if (!WorkoutCommands.number(exercise.opt("restSeconds"), 0, 86_400, true)
            || !WorkoutCommands.number(exercise.opt("increment"), 0, 5_000, false)) {
          throw new IllegalArgumentException("Invalid exercise settings");
        }
        JSONArray sets = exercise.getJSONArray("sets");
        // The 5000 limit counts sets across all exercises and is checked after each exercise is
        // added.
        totalSets += sets.length();
        if (totalSets > 5000) throw new IllegalArgumentException("Too many sets");
        for (int setIndex = 0; setIndex < sets.length(); setIndex++) {
          JSONObject set = sets.getJSONObject(setIndex);
          text(set, "id");
          if (!ids.add("set:" + set.getString("id"))) {
            throw new IllegalArgumentException("Duplicate set ID");
          }
          if (!Arrays.asList("WARMUP", "WORKING", "DROP", "FAILURE").contains(set.getString("type"))) {
            throw new IllegalArgumentException("Invalid set type");
          }
          JSONObject draft = new JSONObject();
          for (String key : new String[] {"weightKg", "reps", "durationSeconds"}) {
            // Missing keys become JSONObject.NULL, so validDraft always sees all three fields.
            draft.put(key, set.opt(key) == null ? JSONObject.NULL : set.opt(key));
          }
          if (!WorkoutCommands.validDraft(draft)) {
            throw new IllegalArgumentException("Invalid set values");
          }
          timestamp(set, "completedAt", true);
          if (!set.isNull("completedAt") && !WorkoutCommands.validSet(exercise, set)) {
            throw new IllegalArgumentException("Completed set requires valid values");
          }
        }
      }
    } catch (JSONException | DateTimeException error) {
      throw new IllegalArgumentException("Invalid workout snapshot", error);
    }
  }

  private static void text(JSONObject value, String name) throws JSONException {
    String text = value.getString(name);
    // Length counts UTF-16 chars, so 1 to 65,536 are allowed.
    if (text.isEmpty() || text.length() > 64 * 1024) {
      throw new IllegalArgumentException("Invalid " + name);
    }
  }

  private static void timestamp(JSONObject value, String name, boolean nullable) throws JSONException {
    // isNull is also true for a missing key, so nullable timestamps may be omitted.
    if (nullable && value.isNull(name)) return;
    // The parse only validates; a malformed value throws DateTimeException, which validateWorkout
    // converts.
    Instant.parse(value.getString(name));
  }
}
