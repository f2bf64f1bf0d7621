/*
 * Drives WorkoutPanelActivity through its views, found by content description or visible text, and
 * checks the effects in the repository's stored workout. open stores a fixture workout and
 * launches the panel for scope "local". click first requires the control to be enabled, then
 * drains the main looper so the save and re-render finish before anything is read. The tests cover
 * exercise navigation, completing and undoing sets, quick actions, the rest timer, the set actions
 * menu, and drafts. For drafts they check saving on pause and close, and the review that follows
 * when the stored row changes or the set is removed.
 */
package app.setline.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The panel screen's jobs, used through its views as a person would. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutPanelActivityTest {
  private WorkoutRepository repository;
  /**
   * Kept so that helpers always read the current instance through controller.get(); recreate
   * replaces the activity.
   */
  private ActivityController<WorkoutPanelActivity> controller;

  @Before
  public void setUp() throws Exception {
    Fixtures.reset();
    repository = WorkoutRepository.get(RuntimeEnvironment.getApplication());
  }

  private WorkoutPanelActivity open(JSONObject workout) {
    Fixtures.saveAndEnable(workout);
    controller = Robolectric.buildActivity(WorkoutPanelActivity.class,
        WorkoutPanelActivity.intent(RuntimeEnvironment.getApplication(), "local")).setup();
    return controller.get();
  }

  /**
   * Depth-first search that returns the first view, in child order, whose description or TextView
   * text equals the string exactly; it returns null when none matches, so the tests can also
   * assert absence.
   */
  private static View find(View view, String description) {
    if (description.contentEquals(String.valueOf(view.getContentDescription()))
        || view instanceof TextView && description.contentEquals(((TextView) view).getText())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        View found = find(((ViewGroup) view).getChildAt(index), description);
        if (found != null) return found;
      }
    }
    return null;
  }

  private View view(String description) {
    // Searches only the activity window; dialogs are reached through ShadowAlertDialog instead.
    return find(controller.get().getWindow().getDecorView(), description);
  }

  private String text(String description) {
    return ((TextView) view(description)).getText().toString();
  }

  private void click(String description) {
    // A disabled control fails the test here instead of ignoring the click without a sign.
    View view = view(description);
    assertTrue(description + " enabled", view.isEnabled());
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void type(String description, String value) {
    ((TextView) view(description)).setText(value);
  }

  /** The stored bench press set s1, s2, s3 or s4. */
  private JSONObject set(String id) {
    // "s3" gives substring "3", which parses to 3 and becomes index 2 of exercise 0's sets.
    return Fixtures.set(workout(), 0, Integer.parseInt(id.substring(1)) - 1);
  }

  private JSONObject workout() {
    // Reread on every call, so each assertion sees the latest saved snapshot.
    return repository.snapshot("local").workout;
  }

  private static void chooseItem(String label) {
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    CharSequence[] items = shadowOf(dialog).getItems();
    for (int index = 0; index < items.length; index++) {
      // Matches the item label exactly and drains the looper after clicking; a missing label fails
      // the test with an AssertionError.
      if (label.contentEquals(items[index])) {
        shadowOf(dialog).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    throw new AssertionError("no item " + label);
  }

  private static void press(int which) {
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void showsTheWorkoutAndNavigatesExercises() throws Exception {
    open(Fixtures.workout());
    assertEquals("Bench press", text("Choose exercise"));
    assertNotNull(view("Select set W1"));
    assertNotNull(view("Select set 1"));
    assertNotNull(view("Select set D1"));
    assertNotNull(view("Select set F1"));
    assertEquals("Previous · 77.5 kg × 6 reps", text("Previous values set 1"));
    assertNotNull(view("Set quick actions"));
    // The first exercise has no previous one, so that button starts disabled.
    assertFalse(view("Previous exercise").isEnabled());

    click("Next exercise");
    assertEquals("Plank", text("Choose exercise"));
    assertEquals("60", text("Set 1 duration seconds"));
    click("Previous exercise");
    assertEquals("Bench press", text("Choose exercise"));
    click("Choose exercise");
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    shadowOf(dialog).clickOnItem(1);
    assertEquals("Plank", text("Choose exercise"));

    // Saving a null workout makes the open panel finish itself.
    repository.save("local", 1, null, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void completesASetMovesOnAndUndoes() throws Exception {
    open(Fixtures.workout());
    // Values typed into the row are stored together with the completion.
    type("Set D1 weight kg", "60");
    type("Set D1 reps", "8");
    click("Complete set D1");
    JSONObject done = set("s3");
    assertEquals(60, done.getDouble("weightKg"), 0);
    assertEquals(8, done.getInt("reps"));
    assertFalse(done.isNull("completedAt"));
    // Completing a set starts a rest tied to that set, and the quick actions move on to the next
    // set, F1.
    assertEquals("s3", workout().getString("restSourceSetId"));
    assertFalse(workout().isNull("restEndsAt"));
    assertEquals("Set F1", ((TextView) ((ViewGroup) ((ViewGroup) view("Set quick actions"))
        .getChildAt(0)).getChildAt(0)).getText().toString());

    click("Undo set D1");
    assertTrue(set("s3").isNull("completedAt"));
    assertTrue(workout().isNull("restEndsAt"));

    // Each bad rep value (negative, exponent form, empty) is rejected with a toast, and the stored
    // set stays unchanged.
    for (String bad : new String[] {"-1", "1e3", ""}) {
      type("Set F1 reps", bad);
      type("Set F1 weight kg", "50");
      click("Complete set F1");
      assertNotNull(ShadowToast.getTextOfLatestToast());
      assertTrue(set("s4").isNull("completedAt"));
      assertTrue(set("s4").isNull("reps"));
    }
  }

  @Test
  public void quickActionsChangeTheSelectedSet() throws Exception {
    JSONObject workout = Fixtures.workout();
    // Makes s3 a completed working set of 70 kg × 7, the source for the "Last" and "Repeat last"
    // actions.
    workout.getJSONArray("exercises").getJSONObject(0).getJSONArray("sets").getJSONObject(2)
        .put("type", "WORKING").put("weightKg", 70).put("reps", 7)
        .put("completedAt", "2026-12-16T09:10:00Z");
    open(workout);
    click("Previous weight for selected set");
    assertEquals(77.5, set("s2").getDouble("weightKg"), 0);
    assertEquals(5, set("s2").getInt("reps"));
    // Disabled once the set already holds the previous weight.
    assertFalse(view("Previous weight for selected set").isEnabled());
    click("Previous values for selected set");
    assertEquals(6, set("s2").getInt("reps"));
    click("Last weight for selected set");
    assertEquals(70, set("s2").getDouble("weightKg"), 0);
    // 70 + 2.5 = 72.5, then −2.5 brings it back to 70.
    click("+2.5 for selected set");
    assertEquals(72.5, set("s2").getDouble("weightKg"), 0);
    click("−2.5 for selected set");
    assertEquals(70, set("s2").getDouble("weightKg"), 0);
    click("Repeat last for selected set");
    assertEquals(7, set("s2").getInt("reps"));

    view("Set 1 reps").requestFocus();
    // Each rep step is taken with the reps field focused: 7 becomes 8, then 7 again.
    click("+1 rep for selected set");
    assertEquals(8, set("s2").getInt("reps"));
    view("Set 1 reps").requestFocus();
    click("−1 rep for selected set");
    assertEquals(7, set("s2").getInt("reps"));

    Spinner picker = (Spinner) view("Workout exercise increment");
    picker.setSelection(3); // 1.25, 2.5, 5, 10
    shadowOf(Looper.getMainLooper()).idle();
    // Index 3 of that list is 10, which is stored as the exercise's increment.
    assertEquals(10, workout().getJSONArray("exercises").getJSONObject(0).getDouble("increment"), 0);
  }

  @Test
  public void restTimerCountsDownPausesAndSkips() throws Exception {
    open(Fixtures.workout());
    click("Complete set 1");
    // The chronometer speaks its time as its description, so it is found beside its buttons.
    View countdown = ((ViewGroup) view("Pause rest").getParent()).getChildAt(0);
    assertTrue(((Chronometer) countdown).isCountDown());
    long end = Instant.parse(workout().getString("restEndsAt")).toEpochMilli();
    // More than 85 s remain, which fits the 90 s rest seen after pausing.
    assertTrue(end > System.currentTimeMillis() + 85_000);

    click("Add 15 seconds rest");
    long added = Instant.parse(workout().getString("restEndsAt")).toEpochMilli();
    // The 1_000 ms tolerance allows for the clock moving between clicks.
    assertEquals(15_000, added - end, 1_000);
    click("Subtract 15 seconds rest");
    assertEquals(end, Instant.parse(workout().getString("restEndsAt")).toEpochMilli(), 1_000);

    click("Pause rest");
    assertTrue(workout().isNull("restEndsAt"));
    // Pausing replaces the end time with the seconds left; the label shows 01:29 or 01:30
    // depending on whether a second has ticked.
    assertEquals(90, workout().getLong("restPausedRemaining"), 1);
    assertTrue(text("Rest paused").matches("01:(29|30)"));
    click("Resume rest");
    assertTrue(workout().isNull("restPausedRemaining"));
    // Resuming puts the counting chronometer back in the first slot.
    assertTrue(((ViewGroup) view("Pause rest").getParent()).getChildAt(0) instanceof Chronometer);

    click("Skip rest");
    assertTrue(workout().isNull("restEndsAt"));
    assertTrue(workout().isNull("restSourceSetId"));
    // Skipping clears the rest and the set it came from, and the skip button turns off because no
    // rest is left.
    assertFalse(view("Skip rest").isEnabled());
  }

  @Test
  public void setActionsMenuSavesStepsUndoesAndSkips() throws Exception {
    open(Fixtures.workout());
    type("Set 1 reps", "9");
    click("Selected set actions");
    // Save values stores the typed reps without completing the set.
    chooseItem("Save values");
    assertEquals(9, set("s2").getInt("reps"));
    assertTrue(set("s2").isNull("completedAt"));
    click("Selected set actions");
    chooseItem("+1 rep");
    assertEquals(10, set("s2").getInt("reps"));
    click("Selected set actions");
    chooseItem("−1 rep");
    assertEquals(9, set("s2").getInt("reps"));

    click("Select set W1");
    click("Selected set actions");
    chooseItem("Undo completion");
    assertTrue(set("s1").isNull("completedAt"));

    click("Selected set actions");
    // Skipping marks the exercise and moves to the next one, Plank; resuming clears the mark.
    chooseItem("Skip exercise");
    assertTrue(workout().getJSONArray("exercises").getJSONObject(0).getBoolean("skipped"));
    assertEquals("Plank", text("Choose exercise"));
    click("Previous exercise");
    click("Selected set actions");
    chooseItem("Resume exercise");
    assertFalse(workout().getJSONArray("exercises").getJSONObject(0).getBoolean("skipped"));
  }

  @Test
  public void draftsAreSavedOnPauseAndOnClose() throws Exception {
    open(Fixtures.workout());
    type("Set D1 weight kg", "62.5");
    // Pausing the activity stores the draft.
    controller.pause();
    assertEquals(62.5, set("s3").getDouble("weightKg"), 0);
    controller.resume();

    type("Set F1 reps", "3");
    // Closing stores the draft, then finishes.
    click("Close controls");
    assertEquals(3, set("s4").getInt("reps"));
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void aDraftWhoseRowChangedIsKeptAndReviewed() throws Exception {
    open(Fixtures.workout());
    type("Set D1 weight kg", "60");
    // An edit from outside changes the same row while a draft is typed, and completing the set is
    // blocked until the conflict is resolved.
    repository.command("local", 1, new WorkoutCommands.Command(WorkoutCommands.Action.EDIT,
        "bench", "s3", new JSONObject().put("reps", 3)));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(view("Complete set D1").isEnabled());
    controller.recreate(); // the unsaved draft survives recreation
    assertEquals("60", text("Set D1 weight kg"));
    // The draft was never written, so the store still has no weight for s3.
    assertTrue(set("s3").isNull("weightKg"));
    assertFalse(view("Complete set D1").isEnabled());

    click("Close controls");
    // With a conflicting draft, closing opens a review dialog instead of finishing.
    assertFalse(controller.get().isFinishing());
    press(DialogInterface.BUTTON_NEGATIVE); // keep draft
    click("Close controls");
    press(DialogInterface.BUTTON_NEUTRAL); // use my draft
    // Choosing the draft writes it, which clears the conflict and enables completion again.
    assertEquals(60, set("s3").getDouble("weightKg"), 0);
    assertTrue(view("Complete set D1").isEnabled());

    type("Set D1 weight kg", "65");
    repository.command("local", 3, new WorkoutCommands.Command(WorkoutCommands.Action.EDIT,
        "bench", "s3", new JSONObject().put("reps", 4)));
    shadowOf(Looper.getMainLooper()).idle();
    click("Close controls");
    press(DialogInterface.BUTTON_POSITIVE); // use saved values
    // Choosing the saved values drops the 65 draft, and the field shows the stored 60 again.
    assertEquals(60, set("s3").getDouble("weightKg"), 0);
    assertEquals("60", text("Set D1 weight kg"));
  }

  @Test
  public void aDraftWhoseSetWasRemovedIsCopiedOrDiscarded() throws Exception {
    open(Fixtures.workout());
    type("Set F1 reps", "12");
    JSONObject workout = workout();
    // Removes s4, the F1 set, from the stored workout while its draft is unsaved.
    workout.getJSONArray("exercises").getJSONObject(0).getJSONArray("sets").remove(3);
    repository.save("local", 1, workout, null);
    shadowOf(Looper.getMainLooper()).idle();

    click("Review unsaved draft");
    press(DialogInterface.BUTTON_NEUTRAL); // copy draft
    ClipboardManager clipboard = controller.get().getSystemService(ClipboardManager.class);
    // The copied draft shows a dash for the weight that was never entered.
    assertEquals("— kg · 12 reps", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    click("Review unsaved draft");
    press(DialogInterface.BUTTON_POSITIVE); // discard draft
    // Discarding the draft removes the review control, after which closing finishes right away.
    assertNull(view("Review unsaved draft"));
    click("Close controls");
    assertTrue(controller.get().isFinishing());
  }
}
