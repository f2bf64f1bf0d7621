package app.setline.local;

import java.time.DateTimeException;
import java.time.Instant;

import org.json.JSONObject;

final class RestAlertClaim {
  /**
   * Returns a claim only when the alarm still identifies the current workout rest, the rest has
   * ended, and the claim differs from the existing one; otherwise null.
   */
  static String next(
      JSONObject workout, String workoutId, long endsAtMillis, long nowMillis, String existing) {
    if (workout == null
        || workoutId == null
        || workoutId.isEmpty()
        || !workoutId.equals(workout.optString("id"))) {
      return null;
    }
    // Alarms without a positive end time, or firing before it, make no claim.
    if (endsAtMillis <= 0 || endsAtMillis > nowMillis || workout.isNull("restEndsAt")) {
      return null;
    }
    try {
      if (Instant.parse(workout.optString("restEndsAt")).toEpochMilli() != endsAtMillis) {
        return null;
      }
    } catch (DateTimeException ignored) {
      return null;
    }
    // The length prefix keeps the key unambiguous when the ID contains colons; e.g. "a:b" ending
    // at 5000 gives "3:a:b:5000".
    String claim = workoutId.length() + ":" + workoutId + ":" + endsAtMillis;
    return claim.equals(existing) ? null : claim;
  }
}
