/*
 * Checks RestAlertClaim.next, which returns a claim string when the current workout's rest has
 * finished and null otherwise, so a finished rest is announced only once.
 */
package app.setline.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

/** RestAlertClaim's conditions for announcing a finished rest. */
public class RestAlertClaimTest {
  @Test
  public void onlyAFinishedRestOfTheCurrentWorkoutIsClaimedOnce() throws Exception {
    JSONObject workout = new JSONObject().put("id", "a:b").put("restEndsAt", "1970-01-01T00:00:05Z");
    assertEquals("3:a:b:5000", RestAlertClaim.next(workout, "a:b", 5000, 5000, null));
    // Passing back the claim just returned yields null, while a claim from an earlier rest end
    // (4000) is replaced by a new one.
    assertNull(RestAlertClaim.next(workout, "a:b", 5000, 6000, "3:a:b:5000"));
    assertEquals("3:a:b:5000", RestAlertClaim.next(workout, "a:b", 5000, 6000, "3:a:b:4000"));
    assertNull(RestAlertClaim.next(null, "a:b", 5000, 6000, null));
    assertNull(RestAlertClaim.next(workout, "", 5000, 6000, null));
    assertNull(RestAlertClaim.next(workout, "other", 5000, 6000, null));
    // One millisecond before the end, a given end that differs from restEndsAt, a zero end, and an
    // unparseable or null restEndsAt all yield no claim.
    assertNull(RestAlertClaim.next(workout, "a:b", 5000, 4999, null));
    assertNull(RestAlertClaim.next(workout, "a:b", 4000, 6000, null));
    assertNull(RestAlertClaim.next(workout, "a:b", 0, 6000, null));
    assertNull(RestAlertClaim.next(workout.put("restEndsAt", "soon"), "a:b", 5000, 6000, null));
    assertNull(RestAlertClaim.next(workout.put("restEndsAt", JSONObject.NULL), "a:b", 5000, 6000,
        null));
  }
}
