/*
 * Applies one user command to an active workout held as JSON and reports whether anything changed.
 * apply copies the workout by reparsing its text and edits the copy. It returns either that copy,
 * flagged changed and with a fresh updatedAt, or the untouched source with a reason code. Rest
 * actions work on the workout-level fields restEndsAt, restPausedRemaining and restSourceSetId.
 * The other actions locate an exercise, and usually a set, by id and edit their values. After
 * COMPLETE or a skip they also find the next unfinished set. The static validators judge set
 * values by the exercise's measurementType.
 */
package app.setline.local;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Active-workout commands. A change is applied to a copy of the workout; a rejected command returns the
 * original workout with a reason.
 */
public final class WorkoutCommands {
    /**
     * The six rest actions act on the workout as a whole; every other action names an exercise,
     * and all but SET_INCREMENT and TOGGLE_SKIP also name a set in it.
     */
    public enum Action {EDIT, COMPLETE, UNDO, PREVIOUS_WEIGHT, PREVIOUS_VALUES, LAST_WEIGHT, LAST_VALUES,
            INCREASE, DECREASE, REPS_UP, REPS_DOWN, PAUSE_REST, RESUME_REST, SKIP_REST, ADD_REST_30,
            ADD_REST_15, SUBTRACT_REST_15, SET_INCREMENT, TOGGLE_SKIP}

    /**
     * exerciseId and setId are matched against the id fields in the workout's arrays. values holds
     * set fields to merge for set actions (only weightKg, reps and durationSeconds pass
     * validation), or an increment entry for SET_INCREMENT.
     */
    public static final class Command {
        public final Action action;
        public final String exerciseId;
        public final String setId;
        public final JSONObject values;

        public Command(Action action, String exerciseId, String setId, JSONObject values) {
            this.action = action;
            this.exerciseId = exerciseId;
            this.setId = setId;
            this.values = values;
        }
    }

    /**
     * When changed is false, workout is the caller's own source object and message is a reason
     * code such as NO_REST; when true, message is null. nextExerciseId and nextSetId are filled
     * only after COMPLETE or a skip, and stay null when no unfinished set follows.
     */
    public static final class Result {
        public final JSONObject workout;
        public final boolean changed;
        public final String message;
        public String nextExerciseId;
        public String nextSetId;

        Result(JSONObject workout, boolean changed, String message) {
            this.workout = workout;
            this.changed = changed;
            this.message = message;
        }
    }

    public static Result apply(JSONObject source, JSONObject settings, Command command, long nowMillis) {
        // A null source still yields a Result, whose workout is null.
        if (source == null || command == null || command.action == null) return unchanged(source, "NO_WORKOUT");
        try {
            // Reparsing gives a deep copy, so a command rejected midway can return source even
            // though the copy was already partly edited.
            JSONObject workout = new JSONObject(source.toString());
            // ISO-8601 UTC text, e.g. 0 ms gives 1970-01-01T00:00:00Z; the same stamp is written
            // to updatedAt and completedAt.
            String now = Instant.ofEpochMilli(nowMillis).toString();
            switch (command.action) {
                case PAUSE_REST:
                    if (workout.isNull("restEndsAt")) return unchanged(source, "NO_REST");
                    // Seconds left are rounded up, so 1200 ms left pauses with 2 seconds. An end
                    // already passed gives 0, which ends the rest instead of storing a zero pause.
                    long remaining = Math.max(0, (long) Math.ceil((Instant.parse(workout.getString("restEndsAt")).toEpochMilli() - nowMillis) / 1000.0));
                    if (remaining == 0) clearRest(workout); else workout.put("restEndsAt", JSONObject.NULL).put("restPausedRemaining", remaining);
                    break;
                case RESUME_REST:
                    // Only a positive restPausedRemaining counts as a paused rest; resuming turns
                    // it back into an absolute end counted from now.
                    if (workout.isNull("restPausedRemaining") || workout.optLong("restPausedRemaining") <= 0) return unchanged(source, "NO_REST");
                    workout.put("restEndsAt", Instant.ofEpochMilli(nowMillis + workout.getLong("restPausedRemaining") * 1000L).toString()).put("restPausedRemaining", JSONObject.NULL);
                    break;
                case SKIP_REST:
                    // Skip succeeds if any rest field is set, including a rest that has run out
                    // but still names its source set.
                    if (workout.isNull("restEndsAt") && workout.isNull("restPausedRemaining") && workout.isNull("restSourceSetId")) return unchanged(source, "NO_REST");
                    clearRest(workout);
                    break;
                case ADD_REST_30:
                case ADD_REST_15:
                case SUBTRACT_REST_15:
                    int delta = command.action == Action.ADD_REST_30 ? 30 : command.action == Action.ADD_REST_15 ? 15 : -15;
                    if (!workout.isNull("restPausedRemaining")) {
                        // A paused rest stays paused and is clamped to 0..86400 seconds; e.g. 10 s
                        // paused minus 15 gives 0, which ends the rest.
                        long adjusted = Math.min(86_400L, Math.max(0L, workout.optLong("restPausedRemaining") + delta));
                        if (adjusted == 0) clearRest(workout); else workout.put("restPausedRemaining", adjusted);
                    } else {
                        // Without a stored end the count starts from now, so adding 30 with no
                        // rest running starts a fresh 30-second rest.
                        long currentEnd = workout.isNull("restEndsAt") ? nowMillis : Instant.parse(workout.getString("restEndsAt")).toEpochMilli();
                        // Subtracting from a rest that is over or absent is refused only when no
                        // source set is recorded; otherwise it falls through and clears the
                        // leftover fields.
                        if (delta < 0 && currentEnd <= nowMillis && workout.isNull("restSourceSetId")) return unchanged(source, "NO_REST");
                        // An end in the past is first moved up to now, and the result is capped at
                        // 24 hours from now; e.g. an end 10 s ago plus 15 gives now + 15 s.
                        long adjustedEnd = Math.min(nowMillis + 86_400_000L, Math.max(nowMillis, currentEnd) + delta * 1000L);
                        if (adjustedEnd <= nowMillis) clearRest(workout);
                        else workout.put("restEndsAt", Instant.ofEpochMilli(adjustedEnd).toString()).put("restPausedRemaining", JSONObject.NULL);
                    }
                    // Clamping can leave the JSON identical, e.g. adding to a pause already at
                    // 86400, and that is reported as NO_CHANGE.
                    if (workout.toString().equals(source.toString())) return unchanged(source, "NO_CHANGE");
                    break;
                default:
                    // A null exerciseId or no matching id gives UNAVAILABLE_SET.
                    JSONObject exercise = find(workout.getJSONArray("exercises"), command.exerciseId);
                    if (exercise == null) return unchanged(source, "UNAVAILABLE_SET");
                    // These two change exercise options and need no set. They return early,
                    // skipping the NO_CHANGE comparison below, and TOGGLE_SKIP always counts as a
                    // change.
                    if (command.action == Action.SET_INCREMENT || command.action == Action.TOGGLE_SKIP) {
                        if (command.action == Action.SET_INCREMENT) {
                            Object increment = command.values == null ? null : command.values.opt("increment");
                            // increment must be a JSON number from 0.0001 to 5000; strings and
                            // missing values are refused.
                            if (!number(increment, 0.0001, 5000, false)) return unchanged(source, "INVALID_INCREMENT");
                            // An absent stored increment reads as NaN and never equals the new
                            // one, so it is always stored.
                            if (exercise.optDouble("increment") == ((Number) increment).doubleValue()) return unchanged(source, "NO_CHANGE");
                            exercise.put("increment", increment);
                        } else {
                            exercise.put("skipped", !exercise.optBoolean("skipped"));
                            // Skipping the exercise whose set started the current rest also ends
                            // that rest; unskipping leaves rest alone.
                            if (exercise.optBoolean("skipped") && find(exercise.getJSONArray("sets"), workout.optString("restSourceSetId")) != null) clearRest(workout);
                        }
                        workout.put("updatedAt", now);
                        Result optionChanged = new Result(workout, true, null);
                        // Only a skip, not an unskip, points the caller at the first unfinished
                        // set of a later, unskipped exercise.
                        if (command.action == Action.TOGGLE_SKIP && exercise.optBoolean("skipped")) nextExercise(workout, command.exerciseId, optionChanged);
                        return optionChanged;
                    }
                    JSONObject set = find(exercise.getJSONArray("sets"), command.setId);
                    // A skipped exercise rejects every set action, UNDO included.
                    if (set == null || exercise.optBoolean("skipped")) return unchanged(source, "UNAVAILABLE_SET");
                    // A set counts as planned while completedAt is null or missing.
                    boolean planned = set.isNull("completedAt");
                    if (command.action == Action.UNDO) {
                        if (planned) return unchanged(source, "ALREADY_UNDONE");
                        set.put("completedAt", JSONObject.NULL);
                        // Undoing the set that started the rest cancels that rest; undoing any
                        // other set keeps it running.
                        if (command.setId.equals(workout.optString("restSourceSetId"))) clearRest(workout);
                    } else {
                        if (!planned) return unchanged(source, "ALREADY_COMPLETED");
                        // Draft values are merged before the action-specific steps, so COMPLETE
                        // with values saves and completes in one call. A draft with an unknown key
                        // or an out-of-range number is refused as a whole.
                        if (command.values != null) {
                            if (!validDraft(command.values)) return unchanged(source, "INVALID_SET");
                            Iterator<String> keys = command.values.keys();
                            while (keys.hasNext()) { String key = keys.next(); set.put(key, command.values.get(key)); }
                        }
                        if (command.action == Action.EDIT || command.action == Action.COMPLETE) {
                            if (command.action == Action.COMPLETE) {
                                // Completion checks the merged values against the exercise type,
                                // so reps of 0 passes as a draft but cannot be completed.
                                if (!validSet(exercise, set)) return unchanged(source, "INVALID_SET");
                                set.put("completedAt", now);
                                // Missing settings or a missing autoStartTimer mean the timer
                                // starts. A restSeconds of 0 or none starts no rest, and a new
                                // rest replaces any running or paused one.
                                if ((settings == null || settings.optBoolean("autoStartTimer", true)) && exercise.optInt("restSeconds") > 0) {
                                    workout.put("restEndsAt", Instant.ofEpochMilli(nowMillis + exercise.getLong("restSeconds") * 1000L).toString()).put("restPausedRemaining", JSONObject.NULL).put("restSourceSetId", command.setId);
                                }
                            }
                        } else if (command.action == Action.INCREASE || command.action == Action.DECREASE) {
                            if (!weighted(exercise) || set.isNull("weightKg")) return unchanged(source, "NO_VALUES");
                            double increment = exercise.optDouble("increment", 0);
                            // A missing increment reads as 0 and is refused as NO_VALUES instead
                            // of leaving the weight as it was.
                            if (!Double.isFinite(increment) || increment <= 0) return unchanged(source, "NO_VALUES");
                            double adjusted = set.getDouble("weightKg") + (command.action == Action.INCREASE ? 1 : -1) * increment;
                            // Clamped to 0..5000 kg and rounded to four decimals; e.g. DECREASE
                            // from 1.25 with increment 2.5 gives 0.
                            set.put("weightKg", Math.round(Math.min(5000, Math.max(0, adjusted)) * 10000) / 10000.0);
                        } else if (command.action == Action.REPS_UP || command.action == Action.REPS_DOWN) {
                            // Reps move by one within 0..10000; duration exercises and sets whose
                            // reps are null are refused.
                            if ("DURATION".equals(exercise.optString("measurementType")) || set.isNull("reps")) return unchanged(source, "NO_VALUES");
                            set.put("reps", Math.min(10000, Math.max(0, set.getInt("reps") + (command.action == Action.REPS_UP ? 1 : -1))));
                        } else {
                            // PREVIOUS_* reads the previousValues object stored on this set.
                            // LAST_* uses the most recently completed other set of the same type
                            // in this exercise.
                            JSONObject previous = command.action == Action.PREVIOUS_WEIGHT || command.action == Action.PREVIOUS_VALUES ? set.optJSONObject("previousValues") : latestSameType(exercise, set);
                            if (previous == null) return unchanged(source, "NO_VALUES");
                            if (command.action == Action.PREVIOUS_WEIGHT || command.action == Action.LAST_WEIGHT) {
                                if (!weighted(exercise) || previous.isNull("weightKg")) return unchanged(source, "NO_VALUES");
                                set.put("weightKg", previous.get("weightKg"));
                            } else for (String key : new String[] {"weightKg", "reps", "durationSeconds"}) set.put(key, previous.opt(key) == null ? JSONObject.NULL : previous.opt(key));
                            // Copied values are revalidated, because stored data may hold numbers
                            // that a draft would refuse.
                            if (!validDraft(setValues(set))) return unchanged(source, "INVALID_SET");
                        }
                    }
                    // Set actions end here; e.g. EDIT with the stored values, or REPS_DOWN at 0,
                    // reports NO_CHANGE.
                    if (workout.toString().equals(source.toString())) return unchanged(source, "NO_CHANGE");
            }
            workout.put("updatedAt", now);
            Result result = new Result(workout, true, null);
            // Only COMPLETE looks for the next set to offer.
            if (command.action == Action.COMPLETE) next(workout, command.exerciseId, command.setId, result);
            return result;
        } catch (JSONException | DateTimeException ex) {
            // Malformed JSON, missing arrays or unparsable timestamps come out as one unchecked
            // exception rather than as a Result.
            throw new IllegalArgumentException("Invalid workout command data", ex);
        }
    }

    /**
     * Duration exercises need a whole durationSeconds of 1..86400. All others need whole reps of
     * 1..10000, and weighted types also need a weightKg of 0..5000. Values must be JSON numbers,
     * not strings.
     */
    public static boolean validSet(JSONObject exercise, JSONObject set) {
        if ("DURATION".equals(exercise.optString("measurementType"))) return number(set.opt("durationSeconds"), 1, 86_400, true);
        if (!number(set.opt("reps"), 1, 10_000, true)) return false;
        return !weighted(exercise) || number(set.opt("weightKg"), 0, 5000, false);
    }

    /**
     * Only WEIGHT_REPS and ASSISTED_REPS carry weight; any other or missing measurementType has
     * none.
     */
    static boolean weighted(JSONObject exercise) {
        return "WEIGHT_REPS".equals(exercise.optString("measurementType")) || "ASSISTED_REPS".equals(exercise.optString("measurementType"));
    }

    /**
     * Non-numbers, NaN and infinities fail; with integer set, 3.5 fails and 3.0 passes.
     */
    static boolean number(Object value, double min, double max, boolean integer) {
        if (!(value instanceof Number)) return false;
        double v = ((Number) value).doubleValue();
        return Double.isFinite(v) && v >= min && v <= max && (!integer || v == Math.floor(v));
    }

    /**
     * Each value may be null or a number from 0 up to 5000 for weightKg, 10000 for reps or 86400
     * for durationSeconds, with reps and seconds whole. An empty draft passes.
     */
    static boolean validDraft(JSONObject values) {
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next(); Object value = values.opt(key);
            if (!("weightKg".equals(key) || "reps".equals(key) || "durationSeconds".equals(key))) return false;
            if (value != null && value != JSONObject.NULL && !number(value, 0, "weightKg".equals(key) ? 5000 : "reps".equals(key) ? 10_000 : 86_400, !"weightKg".equals(key))) return false;
        }
        return true;
    }

    /**
     * Gathers the set's three values into a draft, with missing ones as JSON null, so validDraft
     * can check them.
     */
    private static JSONObject setValues(JSONObject set) throws JSONException { JSONObject out = new JSONObject(); for (String key : new String[] {"weightKg", "reps", "durationSeconds"}) out.put(key, set.opt(key) == null ? JSONObject.NULL : set.opt(key)); return out; }
    private static Result unchanged(JSONObject source, String message) { return new Result(source, false, message); }
    /**
     * Linear search on the id field; a null id never matches, and with duplicate ids the first one
     * wins.
     */
    private static JSONObject find(JSONArray values, String id) throws JSONException { if (id == null) return null; for (int i = 0; i < values.length(); i++) { JSONObject value = values.getJSONObject(i); if (id.equals(value.optString("id"))) return value; } return null; }
    /**
     * Skips the current set, unfinished sets and sets of another type; sets that both lack a type
     * match as empty strings. On equal completion times the earlier set in the array is kept.
     */
    private static JSONObject latestSameType(JSONObject exercise, JSONObject current) throws JSONException { JSONArray sets = exercise.getJSONArray("sets"); JSONObject best = null; long bestTime = Long.MIN_VALUE; for (int i = 0; i < sets.length(); i++) { JSONObject set = sets.getJSONObject(i); if (set.optString("id").equals(current.optString("id")) || set.isNull("completedAt") || !set.optString("type").equals(current.optString("type"))) continue; long time = Instant.parse(set.getString("completedAt")).toEpochMilli(); if (time > bestTime) { bestTime = time; best = set; } } return best; }
    /**
     * All three rest fields are nulled together so no partial rest state is left.
     */
    private static void clearRest(JSONObject workout) throws JSONException { workout.put("restEndsAt", JSONObject.NULL).put("restPausedRemaining", JSONObject.NULL).put("restSourceSetId", JSONObject.NULL); }
    /**
     * Walks unskipped exercises in array order and takes the first unfinished set after the
     * completed one, so earlier unfinished sets are never offered. The fields stay null when every
     * later set is done.
     */
    private static void next(JSONObject workout, String completedExerciseId, String completedSetId, Result result) throws JSONException { boolean foundCurrent = false; JSONArray exercises = workout.getJSONArray("exercises"); for (int ei = 0; ei < exercises.length(); ei++) { JSONObject exercise = exercises.getJSONObject(ei); if (exercise.optBoolean("skipped")) continue; JSONArray sets = exercise.getJSONArray("sets"); for (int si = 0; si < sets.length(); si++) { JSONObject set = sets.getJSONObject(si); if (foundCurrent && set.isNull("completedAt")) { result.nextExerciseId = exercise.getString("id"); result.nextSetId = set.getString("id"); return; } if (completedExerciseId.equals(exercise.optString("id")) && completedSetId.equals(set.optString("id"))) foundCurrent = true; } } }
    /**
     * Looks only after the skipped exercise, passes over other skipped ones, and takes the first
     * unfinished set it meets.
     */
    private static void nextExercise(JSONObject workout, String skippedExerciseId, Result result) throws JSONException { boolean after = false; JSONArray exercises = workout.getJSONArray("exercises"); for (int i = 0; i < exercises.length(); i++) { JSONObject exercise = exercises.getJSONObject(i); if (skippedExerciseId.equals(exercise.optString("id"))) { after = true; continue; } if (!after || exercise.optBoolean("skipped")) continue; JSONArray sets = exercise.getJSONArray("sets"); for (int si = 0; si < sets.length(); si++) if (sets.getJSONObject(si).isNull("completedAt")) { result.nextExerciseId = exercise.getString("id"); result.nextSetId = sets.getJSONObject(si).getString("id"); return; } } }
}
