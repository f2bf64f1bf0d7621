/*
 * Shows a full-screen panel for one workout scope, which can appear over the lock screen. It has
 * exercise navigation at the top, a table of sets with editable number fields, and a dock with
 * quick actions and a rest timer. render() rebuilds the whole view tree from a fresh repository
 * snapshot on every change, resume or exercise switch, and updateSelection() rebuilds only the
 * dock. Typed values live in the drafts map and outlive rebuilds. Each draft records a signature
 * of the saved set it started from, and that signature is compared with the latest saved state
 * before any command runs. Commands carry the revision read at render time, and a rejected command
 * is reported and followed by a rebuild.
 */
package app.setline.local;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a repository listener, the activity is registered in onResume and removed in onPause, so
 * changed() only triggers rebuilds while the panel is in the foreground.
 */
public final class WorkoutPanelActivity extends ComponentActivity implements WorkoutRepository.Listener {
  /**
   * Intent extra keys. SCOPE is required and checked. EXERCISE_ID and SET_ID preselect a row.
   * REQUEST_NOTIFICATIONS asks onCreate to prompt once for the notification permission.
   */
  public static final String SCOPE = "scope";
  public static final String EXERCISE_ID = "exerciseId";
  public static final String SET_ID = "setId";
  public static final String REQUEST_NOTIFICATIONS = "requestNotifications";

  /**
   * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise the
   * notification prompt's answer.
   */
  private static final int REQUEST_NOTIFICATION_CODE = 41;
  /**
   * Palette shared by the window bars, surfaces, text, muted labels and the accent stroke around
   * the selected row.
   */
  private static final int BACKGROUND = Color.rgb(11, 14, 19);
  private static final int SURFACE = Color.rgb(23, 29, 40);
  private static final int FOREGROUND = Color.rgb(230, 234, 255);
  private static final int MUTED = Color.rgb(152, 163, 184);
  private static final int ACCENT = Color.rgb(138, 174, 255);

  /**
   * Tracks which kind of input last had focus. It decides whether the dock's last two actions step
   * reps or step by the exercise increment. Duration exercises are forced to DURATION.
   */
  private enum NumericField { WEIGHT, REPS, DURATION }

  /**
   * Unsaved text for one set. original is the signature() of the saved set when the draft was
   * built and unit is the display unit at that time; a mismatch with either marks the draft as
   * conflicting. weight and count hold the raw typed strings, and countName is "sec" or "reps".
   */
  private static final class Draft {
    final String original;
    final String unit;
    String weight;
    String count;
    final String countName;

    Draft(String original, String unit, String weight, String count, String countName) {
      this.original = original;
      this.unit = unit;
      this.weight = weight;
      this.count = count;
      this.countName = countName;
    }
  }

  private WorkoutRepository repository;
  /**
   * Validated in onCreate and onNewIntent; every repository call and notification sync uses it.
   */
  private String scope;
  /**
   * The selected ids may be null or stale. selectExercise and selectSet replace them with a
   * fallback during render.
   */
  private String selectedExerciseId;
  private String selectedSetId;
  /**
   * The snapshot read by the last render. Its revision goes with most commands, so a change saved
   * elsewhere afterwards makes those commands stale.
   */
  private SnapshotStore.Snapshot snapshot;
  /**
   * May be null; unit() then falls back to "KG".
   */
  private JSONObject settings;
  private JSONObject selectedExercise;
  /**
   * One container per set id, in table order. It is cleared and refilled on each render and used
   * for the selection outline and for scrolling.
   */
  private final Map<String, LinearLayout> setRows = new LinkedHashMap<>();
  /**
   * Unlike the view maps, drafts are not cleared by render. They leave only when a save succeeds,
   * the user discards them, or the scope changes.
   */
  private final Map<String, Draft> drafts = new LinkedHashMap<>();
  /**
   * Dock buttons keyed by action, so updateQuickEnabled can re-evaluate them whenever a draft
   * changes.
   */
  private final Map<WorkoutCommands.Action, Button> quickButtons = new HashMap<>();
  private Chronometer chronometer;
  private ScrollView tableScroll;
  private LinearLayout table;
  private LinearLayout header;
  private LinearLayout dock;
  private LinearLayout headings;
  /**
   * Hint lines under rows, kept so adaptLayout can hide them when the keyboard leaves little room.
   */
  private final List<TextView> previousLabels = new ArrayList<>();
  /**
   * Both flags are written by adaptLayout from the measured height and read when rows and the dock
   * are rebuilt.
   */
  private boolean compactDock;
  private boolean compactIme;
  private NumericField selectedField;

  /**
   * The scope is checked before the intent is built, using the same check onCreate repeats.
   * SINGLE_TOP lets a panel already on top receive onNewIntent instead of stacking a second copy.
   */
  public static Intent intent(Context context, String scope) {
    SnapshotStore.checkScope(scope);
    return new Intent(context, WorkoutPanelActivity.class)
        .putExtra(SCOPE, scope)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Lets the panel be shown above the lock screen.
    setShowWhenLocked(true);

    // Back goes through closePanel so drafts are saved first; if saving fails the activity stays
    // open and shows the reason.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        closePanel();
      }
    });

    // Content draws behind the system bars. render's insets listener pads the frame instead.
    // Light-appearance is turned off for both bars to suit the dark bar colour.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
      .setAppearanceLightStatusBars(false);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
      .setAppearanceLightNavigationBars(false);
    getWindow().setStatusBarColor(BACKGROUND);
    getWindow().setNavigationBarColor(BACKGROUND);
    repository = WorkoutRepository.get(this);
    scope = getIntent().getStringExtra(SCOPE);
    // A missing or invalid scope ends the activity before rendering. The isFinishing guard in
    // onResume then keeps the listener from being registered.
    try { SnapshotStore.checkScope(scope); } catch (IllegalArgumentException error) { finish(); return; }
    selectedExerciseId = getIntent().getStringExtra(EXERCISE_ID);
    selectedSetId = getIntent().getStringExtra(SET_ID);
    // On recreation, saved state overrides the intent extras so the selection and typed drafts
    // survive. If "selectedField" is absent, valueOf("") throws and the field stays null;
    // normalizeSelectedField then picks a default.
    if (saved != null) {
      selectedExerciseId = saved.getString(EXERCISE_ID);
      selectedSetId = saved.getString(SET_ID);
      restoreDrafts(saved.getString("drafts"));
      try { selectedField = NumericField.valueOf(saved.getString("selectedField", "")); }
      catch (IllegalArgumentException ignored) {}
    }
    // render can itself call finish() when there is no workout or the panel is disabled, which is
    // why isFinishing is checked next.
    render();
    // The prompt is shown only on Android 13 or later, only when posting is not yet permitted, and
    // only when the caller asked. The extra is removed from the intent before asking.
    if (!isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && !WorkoutNotifications.permitted(this)
        && getIntent().getBooleanExtra(REQUEST_NOTIFICATIONS, false)) {
      getIntent().removeExtra(REQUEST_NOTIFICATIONS);
      requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
          REQUEST_NOTIFICATION_CODE);
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent() calls see the new extras rather than the launching ones.
    setIntent(intent);
    String newScope = intent.getStringExtra(SCOPE);
    try {
      SnapshotStore.checkScope(newScope);
    } catch (IllegalArgumentException error) {
      finish();
      return;
    }
    // Switching scope resets the selection and drops the drafts of the previous scope without
    // saving them.
    if (!newScope.equals(scope)) {
      scope = newScope;
      selectedExerciseId = null;
      selectedSetId = null;
      selectedField = null;
      drafts.clear();
    }
    // EXERCISE_ID switches exercise and takes SET_ID with it, which becomes null when absent so
    // selectSet picks the first open set. The field resets only when the exercise really changes.
    // SET_ID alone moves the selection within the current exercise.
    if (intent.hasExtra(EXERCISE_ID)) {
      if (!Objects.equals(intent.getStringExtra(EXERCISE_ID), selectedExerciseId)) {
        selectedField = null;
      }
      selectedExerciseId = intent.getStringExtra(EXERCISE_ID);
      selectedSetId = intent.getStringExtra(SET_ID);
    } else if (intent.hasExtra(SET_ID)) {
      selectedSetId = intent.getStringExtra(SET_ID);
    }
    render();
  }

  @Override protected void onResume() {
    super.onResume();
    // The guard skips activities that ended in onCreate. The extra render picks up changes made
    // while the listener was detached.
    if (repository != null && scope != null && !isFinishing()) {
      repository.addListener(this);
      render();
      WorkoutNotifications.sync(this, scope);
    }
  }

  @Override protected void onPause() {
    if (repository != null) {
      repository.removeListener(this);
      // Drafts are saved silently here. Any that cannot be saved, because of a conflict or an
      // error, stay in memory and show up again on the next render.
      if (scope != null && snapshot != null) saveDrafts(false);
    }
    // The chronometer is stopped while paused; onResume renders again and starts a new one.
    if (chronometer != null) chronometer.stop();
    super.onPause();
  }

  /**
   * Drafts are stored as a JSON array of objects holding the set id and each Draft field, with the
   * same keys restoreDrafts reads. A JSONException stops the loop, and the entries written so far
   * are still saved.
   */
  @Override protected void onSaveInstanceState(Bundle saved) {
    saved.putString(EXERCISE_ID, selectedExerciseId);
    saved.putString(SET_ID, selectedSetId);
    JSONArray array = new JSONArray();
    if (selectedField != null) saved.putString("selectedField", selectedField.name());
    try {
      for (Map.Entry<String, Draft> entry : drafts.entrySet()) {
        Draft draft = entry.getValue();
        array.put(new JSONObject()
            .put("id", entry.getKey())
            .put("original", draft.original)
            .put("unit", draft.unit)
            .put("weight", draft.weight)
            .put("count", draft.count)
            .put("countName", draft.countName));
      }
    } catch (JSONException ignored) {
    }
    saved.putString("drafts", array.toString());
    super.onSaveInstanceState(saved);
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions,
      int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    // Notifications are re-synced and the panel re-rendered whatever the user answered.
    if (code == REQUEST_NOTIFICATION_CODE) {
      WorkoutNotifications.sync(this, scope);
      render();
    }
  }

  @Override public void changed(String changedScope) {
    // Repository changes for other scopes are ignored.
    if (scope.equals(changedScope) && !isFinishing()) render();
  }

  /**
   * Rebuilds the whole UI from the repository. The old chronometer is stopped and the view maps
   * are cleared because every view is replaced. Any exception while reading or building replaces
   * the panel with a recovery message, and drafts are not touched.
   */
  private void render() {
    if (chronometer != null) {
      chronometer.stop();
      chronometer = null;
    }
    setRows.clear();
    quickButtons.clear();
    previousLabels.clear();
    try {
      snapshot = repository.snapshot(scope);
      JSONObject workout = snapshot.workout;
      // Without a workout, or when the repository reports the panel is off for this scope, there
      // is nothing to show, so the activity ends.
      if (workout == null || !repository.panelEnabled(scope, workout)) {
        finish();
        return;
      }
      settings = repository.settings(scope);
      // The keep-screen-on flag follows the "keepAwake" setting on every render, so turning the
      // setting off clears it again.
      if (settings != null && settings.optBoolean("keepAwake")) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      List<JSONObject> exercises = objects(workout.getJSONArray("exercises"));
      // selectExercise can rewrite selectedExerciseId and selectedSetId when the stored ids no
      // longer match.
      selectedExercise = selectExercise(exercises);
      normalizeSelectedField();

      FrameLayout frame = new FrameLayout(this);
      frame.setBackgroundColor(BACKGROUND);
      frame.setContentDescription("Workout viewport");
      LinearLayout root = column();
      // Making the root focusable lets root.requestFocus() below keep focus off the number fields
      // after each rebuild.
      root.setFocusableInTouchMode(true);
      frame.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT));
      // From Android 11 the padding combines system bars, keyboard and cutout insets. Earlier
      // versions take, per side, the larger of the system window inset and the cutout's safe
      // inset. adaptLayout is posted so it measures the height after the new padding has been laid
      // out.
      frame.setOnApplyWindowInsetsListener((view, insets) -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
              | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
          view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        } else {
          DisplayCutout cutout = insets.getDisplayCutout();
          view.setPadding(
              Math.max(insets.getSystemWindowInsetLeft(),
                  cutout == null ? 0 : cutout.getSafeInsetLeft()),
              Math.max(insets.getSystemWindowInsetTop(),
                  cutout == null ? 0 : cutout.getSafeInsetTop()),
              Math.max(insets.getSystemWindowInsetRight(),
                  cutout == null ? 0 : cutout.getSafeInsetRight()),
              Math.max(insets.getSystemWindowInsetBottom(),
                  cutout == null ? 0 : cutout.getSafeInsetBottom()));
        }
        boolean ime = WindowInsetsCompat.toWindowInsetsCompat(insets, view)
            .isVisible(WindowInsetsCompat.Type.ime());
        view.post(() -> adaptLayout(view, ime));
        return insets;
      });

      header = column();
      header.setPadding(dp(16), dp(6), dp(16), dp(8));
      root.addView(header);

      // fillViewport and the weight of 1 let the table take all the height left between the header
      // and the dock.
      tableScroll = new ScrollView(this);
      tableScroll.setFillViewport(true);
      table = column();
      table.setPadding(dp(16), dp(8), dp(16), dp(12));
      tableScroll.addView(table);
      root.addView(tableScroll, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

      dock = column();
      dock.setContentDescription("Set quick actions");
      dock.setPadding(dp(16), dp(8), dp(16), dp(12));
      dock.setBackgroundColor(SURFACE);
      // Drafts whose set is no longer in the workout. Only the first one gets a review button;
      // after it is handled, the rebuild offers the next.
      List<String> orphans = orphanDrafts(workout);
      if (!orphans.isEmpty()) {
        table.addView(button("Review unsaved draft", () -> reviewOrphan(orphans.get(0)), true));
      }

      // With no exercises there is no dock or navigation, only a way to close.
      if (selectedExercise == null) {
        table.addView(text("No exercises available", 16, FOREGROUND));
        header.addView(button("Close controls", this::closePanel, true));
      } else {
        addExerciseNavigation(header, exercises);
        List<JSONObject> sets = objects(selectedExercise.getJSONArray("sets"));
        selectSet(sets);
        addTable(table, selectedExercise, sets);
        // The dock is added after the scroll view so it sits at the bottom. updateSelection fills
        // it once setRows is populated.
        root.addView(dock);
        updateSelection();
      }

      root.requestFocus();
      setContentView(frame);
      // Asking for insets again runs the listener for the new tree. Posting scrollSelected waits
      // until rows have a height.
      frame.requestApplyInsets();
      frame.post(this::scrollSelected);
    } catch (Exception error) {
      LinearLayout fallback = column();
      fallback.setPadding(dp(20), dp(48), dp(20), dp(24));
      fallback.setBackgroundColor(BACKGROUND);
      fallback.addView(text("Workout recovery could not be loaded. "
          + "Your saved data has been preserved.", 18, FOREGROUND));
      fallback.addView(button("Close controls", this::finish, true));
      setContentView(fallback);
    }
  }

  /**
   * Builds the rest row from the workout's rest fields. A future end time shows a live countdown.
   * Otherwise it shows the paused remainder in seconds or 00:00. WorkoutNotifications.end is
   * compared with System.currentTimeMillis, so it is treated as wall-clock milliseconds.
   */
  private void addTimer(LinearLayout layout, JSONObject workout, long revision) {
    LinearLayout row = row();
    long end = WorkoutNotifications.end(workout);
    boolean paused = !workout.isNull("restPausedRemaining");
    if (end > System.currentTimeMillis()) {
      chronometer = new Chronometer(this);
      chronometer.setTextColor(FOREGROUND);
      chronometer.setTextSize(22);
      chronometer.setTypeface(android.graphics.Typeface.MONOSPACE);
      chronometer.setCountDown(true);
      chronometer.setContentDescription("Rest countdown");
      // Turns the wall-clock end into the chronometer's elapsed-realtime base. Example: with the
      // end 90,000 ms away, the base is elapsedRealtime + 90,000 and the display counts down from
      // 01:30.
      chronometer.setBase(SystemClock.elapsedRealtime() + end - System.currentTimeMillis());
      chronometer.setOnChronometerTickListener(c -> {
        // On the first tick at or past the end, the chronometer stops, shows 00:00 and announces
        // completion.
        if (System.currentTimeMillis() >= end) {
          c.stop();
          c.setText("00:00");
          WorkoutNotifications.announceRestComplete(this, scope,
              workout.optString("id"), end);
        }
      });
      row.addView(chronometer, weighted());
      chronometer.start();
    } else {
      // An end time that has already passed still triggers the announcement when the row is built.
      if (end > 0) {
        WorkoutNotifications.announceRestComplete(this, scope, workout.optString("id"), end);
      }
      TextView rest = text(time(paused ? workout.optLong("restPausedRemaining") : 0), 22, FOREGROUND);
      rest.setSingleLine(true);
      rest.setContentDescription(paused ? "Rest paused" : "Rest countdown");
      row.addView(rest, weighted());
    }
    // Play/pause works only while rest is paused or running. Skip also works when any end time is
    // set. −15s follows play/pause, and +15s is always available.
    Button play = button(paused ? "▶" : "Ⅱ",
        () -> perform(paused ? WorkoutCommands.Action.RESUME_REST : WorkoutCommands.Action.PAUSE_REST,
            revision, null, null, null), paused || end > System.currentTimeMillis());
    play.setContentDescription(paused ? "Resume rest" : "Pause rest");
    row.addView(play, square());
    Button skip = button("⇥",
        () -> perform(WorkoutCommands.Action.SKIP_REST, revision, null, null, null),
        paused || end > 0);
    skip.setContentDescription("Skip rest");
    Button minus = button("−15s",
        () -> perform(WorkoutCommands.Action.SUBTRACT_REST_15, revision, null, null, null),
        paused || end > System.currentTimeMillis());
    minus.setTextSize(12);
    minus.setSingleLine(true);
    minus.setContentDescription("Subtract 15 seconds rest");
    Button plus = button("+15s",
        () -> perform(WorkoutCommands.Action.ADD_REST_15, revision, null, null, null), true);
    plus.setTextSize(12);
    plus.setSingleLine(true);
    plus.setContentDescription("Add 15 seconds rest");
    row.addView(minus, timerCell());
    row.addView(plus, timerCell());
    row.addView(skip, square());
    layout.addView(row);
  }

  /**
   * The selected exercise's position is found by id and stays 0 if none matches. The previous and
   * next buttons are disabled at the ends, so get(selectedIndex ± 1) stays in range.
   */
  private void addExerciseNavigation(LinearLayout layout, List<JSONObject> exercises) {
    int index = 0;
    for (int candidate = 0; candidate < exercises.size(); candidate++) {
      if (selectedExerciseId.equals(exercises.get(candidate).optString("id"))) index = candidate;
    }
    int selectedIndex = index;
    LinearLayout row = row();
    Button previous = button("‹", () -> chooseExercise(exercises.get(selectedIndex - 1)),
        selectedIndex > 0);
    previous.setContentDescription("Previous exercise");
    row.addView(previous, square());
    TextView name = text(selectedExercise.optString("name"), 16, FOREGROUND);
    name.setSingleLine(true);
    name.setEllipsize(TextUtils.TruncateAt.END);
    name.setTypeface(null, android.graphics.Typeface.BOLD);
    name.setContentDescription("Choose exercise");
    name.setTooltipText(selectedExercise.optString("name"));
    // Tapping the name opens a single-choice list of every exercise with the current one checked.
    // Picking one dismisses the dialog and switches to it.
    name.setOnClickListener(ignored -> {
      String[] names = new String[exercises.size()];
      for (int item = 0; item < exercises.size(); item++) {
        names[item] = exercises.get(item).optString("name");
      }
      new AlertDialog.Builder(this)
          .setTitle("Exercise")
          .setSingleChoiceItems(names, selectedIndex, (dialog, selected) -> {
            dialog.dismiss();
            chooseExercise(exercises.get(selected));
          })
          .setNegativeButton("Close", null)
          .show();
    });
    row.addView(name, weighted());
    Button next = button("›", () -> chooseExercise(exercises.get(selectedIndex + 1)),
        selectedIndex < exercises.size() - 1);
    next.setContentDescription("Next exercise");
    row.addView(next, square());
    Button done = button("×", this::closePanel, true);
    done.setContentDescription("Close controls");
    row.addView(done, square());
    layout.addView(row);
  }

  /**
   * The set and field are cleared so the next render picks the exercise's first open set and a
   * default field.
   */
  private void chooseExercise(JSONObject exercise) {
    selectedExerciseId = exercise.optString("id");
    selectedSetId = null;
    selectedField = null;
    render();
  }

  /**
   * Duration exercises are always forced to DURATION. Otherwise a null field, a DURATION field, or
   * WEIGHT on an unweighted exercise becomes WEIGHT when weighted or REPS when not. REPS stays
   * REPS on a weighted exercise.
   */
  private void normalizeSelectedField() {
    if (selectedExercise == null) return;
    if ("DURATION".equals(selectedExercise.optString("measurementType"))) {
      selectedField = NumericField.DURATION;
      return;
    }
    if (selectedField == null || selectedField == NumericField.DURATION
        || selectedField == NumericField.WEIGHT && !WorkoutCommands.weighted(selectedExercise)) {
      selectedField = WorkoutCommands.weighted(selectedExercise)
          ? NumericField.WEIGHT
          : NumericField.REPS;
    }
  }

  /**
   * Builds the heading row and one row per set. A set without a stored draft gets a fresh one
   * built from its saved values, but that draft is only put into drafts once its text is edited.
   */
  private void addTable(LinearLayout layout, JSONObject exercise, List<JSONObject> sets)
      throws JSONException {
    boolean duration = "DURATION".equals(exercise.optString("measurementType"));
    boolean weighted = WorkoutCommands.weighted(exercise);
    String unit = unit();
    headings = row();
    headings.addView(text("Set", 11, MUTED), new LinearLayout.LayoutParams(dp(48), dp(30)));
    if (weighted) headings.addView(centerText(unit.toLowerCase(Locale.ROOT), 11, MUTED), weighted());
    headings.addView(centerText(duration ? "sec" : "reps", 11, MUTED), weighted());
    headings.addView(centerText("✓", 13, MUTED), square());
    layout.addView(headings);
    if (exercise.optBoolean("skipped")) layout.addView(text("Skipped", 12, MUTED));
    for (int index = 0; index < sets.size(); index++) {
      JSONObject set = sets.get(index);
      String id = set.getString("id");
      String label = label(sets, index);
      String signature = signature(exercise, set);
      // Open sets need values entered. Skipped exercises never do.
      boolean needsAttention = set.isNull("completedAt") && !exercise.optBoolean("skipped");
      Draft draft = drafts.get(id);
      // Example: a draft started at 100 kg, then 102.5 kg was saved from elsewhere. The signatures
      // differ, so the row stays editable for review but its complete button is disabled.
      boolean changed = draft != null && (!draft.original.equals(signature) || !draft.unit.equals(unit));
      if (draft == null) {
        draft = new Draft(signature, unit,
            set.isNull("weightKg") ? "" : format(WorkoutInput.displayWeight(
                set.optDouble("weightKg"), unit)),
            set.isNull(duration ? "durationSeconds" : "reps")
                ? "" : format(set.optDouble(duration ? "durationSeconds" : "reps")),
            duration ? "sec" : "reps");
      }

      LinearLayout container = column();
      container.setContentDescription("Set row " + id);
      setRows.put(id, container);
      LinearLayout line = row();
      line.setPadding(dp(3), dp(4), dp(3), dp(4));
      // The input line has a fixed 64dp height, which scrollSelected uses as the part to keep
      // visible.
      container.addView(line, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, dp(64)));
      Button number = button(label, () -> selectRow(id), true);
      number.setTextColor("WARMUP".equals(set.optString("type")) ? MUTED : FOREGROUND);
      number.setContentDescription("Select set " + label);
      line.addView(number, new LinearLayout.LayoutParams(dp(44), dp(48)));
      // Inputs stay editable for open sets and for drafts that need review.
      EditText weightInput = weighted
          ? numeric("Set " + label + " weight " + draft.unit.toLowerCase(Locale.ROOT), draft.weight,
              false, needsAttention || changed)
          : null;
      EditText countInput = numeric("Set " + label
          + ("sec".equals(draft.countName) ? " duration seconds" : " reps"), draft.count, true,
          needsAttention || changed);
      if (weightInput != null) {
        line.addView(weightInput, inputCell());
      }
      line.addView(countInput, inputCell());
      Draft currentDraft = draft;
      // Copies both fields into the draft and stores it under the set id, so the first keystroke
      // turns the row's fresh draft into a stored one. Quick buttons are then re-evaluated.
      // numeric() sets the initial text before watch() attaches this watcher, so filling the row
      // creates no draft.
      Runnable remember = () -> {
        currentDraft.weight = weightInput == null ? "" : weightInput.getText().toString();
        currentDraft.count = countInput.getText().toString();
        drafts.put(id, currentDraft);
        updateQuickEnabled();
      };
      if (weightInput != null) watch(weightInput, id, NumericField.WEIGHT, remember);
      watch(countInput, id, duration ? NumericField.DURATION : NumericField.REPS, remember);
      boolean completed = !set.isNull("completedAt");
      // A completed set is undone without values. An open set is completed with values parsed from
      // the draft, and parse errors reach the user as a toast. The button is disabled for skipped
      // exercises and conflicting drafts.
      Button status = statusButton(completed, () -> {
        try {
          perform(completed ? WorkoutCommands.Action.UNDO : WorkoutCommands.Action.COMPLETE,
              snapshot.revision, exercise.optString("id"), id,
              completed ? null : values(exercise, currentDraft));
        } catch (IllegalArgumentException error) {
          notice(error.getMessage());
        }
      }, !exercise.optBoolean("skipped") && !changed);
      status.setContentDescription((completed ? "Undo set " : "Complete set ") + label);
      line.addView(status, timerCell());

      String previousText = previousLabel(exercise, set);
      if (!previousText.isEmpty()) {
        TextView previous = text(previousText, 11, MUTED);
        previous.setPadding(dp(51), 0, dp(4), dp(5));
        previous.setContentDescription("Previous values set " + label);
        // Hint lines start hidden when the panel is already in keyboard-compact mode.
        previous.setVisibility(compactIme ? View.GONE : View.VISIBLE);
        container.addView(previous);
        previousLabels.add(previous);
      }
      layout.addView(container, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
  }

  /**
   * Gaining focus moves the selection. The dock is rebuilt only when the row or field actually
   * changes, which leaves the table and the focused field in place. Losing focus does nothing.
   */
  private void watch(EditText input, String setId, NumericField field, Runnable remember) {
    input.setOnFocusChangeListener((view, focused) -> {
      if (!focused) return;
      boolean changed = selectedField != field || !setId.equals(selectedSetId);
      selectedField = field;
      selectedSetId = setId;
      if (changed) updateSelection();
    });
    input.addTextChangedListener(new TextWatcher() {
      // Runs on every text edit, including deletions.
      @Override public void onTextChanged(CharSequence s, int start, int oldCount, int newCount) {
        remember.run();
      }
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void afterTextChanged(Editable value) {}
    });
  }

  private void selectRow(String setId) {
    if (!setId.equals(selectedSetId)) {
      selectedSetId = setId;
      updateSelection();
    }
  }

  /**
   * Outlines the selected row and rebuilds only the dock. The highlight pass still runs when there
   * is no dock. The old chronometer is stopped because addTimer creates a new one. selectSet may
   * replace a stale selectedSetId.
   */
  private void updateSelection() {
    for (Map.Entry<String, LinearLayout> entry : setRows.entrySet()) {
      boolean active = entry.getKey().equals(selectedSetId);
      entry.getValue().setSelected(active);
      GradientDrawable background = rounded(Color.TRANSPARENT);
      if (active) background.setStroke(dp(1), ACCENT);
      entry.getValue().setBackground(background);
    }
    if (dock == null || selectedExercise == null) return;
    if (chronometer != null) {
      chronometer.stop();
      chronometer = null;
    }
    dock.removeAllViews();
    quickButtons.clear();
    List<JSONObject> sets;
    try {
      sets = objects(selectedExercise.getJSONArray("sets"));
    } catch (JSONException ignored) {
      return;
    }
    JSONObject selected = selectSet(sets);
    if (selected == null) return;
    int setIndex = sets.indexOf(selected);
    boolean needsAttention = selected.isNull("completedAt") && !selectedExercise.optBoolean("skipped");
    LinearLayout info = row();
    info.addView(text("Set " + label(sets, setIndex)
            + (draftConflict(selectedExercise, selected) ? " · review draft" : ""), 12, ACCENT),
        weighted());
    Button overflow = button("•••", () -> showSetActions(selectedExercise, selected), true);
    overflow.setContentDescription("Selected set actions");
    // In the normal layout the overflow menu and increment picker sit on the info row. In compact
    // mode they move into the scrolling row, and the info row is left out.
    if (!compactDock) {
      info.addView(overflow, square());
      if (WorkoutCommands.weighted(selectedExercise)) {
        info.addView(incrementPicker(selectedExercise), incrementCell());
      }
      dock.addView(info);
    }
    // Always six actions in a fixed order. The last two step reps when REPS is the field and step
    // by the exercise increment otherwise. Example: an increment formatted as "2.5" gives the
    // labels "−2.5" and "+2.5".
    boolean reps = selectedField == NumericField.REPS;
    WorkoutCommands.Action[] actions = {
        WorkoutCommands.Action.PREVIOUS_WEIGHT, WorkoutCommands.Action.PREVIOUS_VALUES,
        WorkoutCommands.Action.LAST_WEIGHT, WorkoutCommands.Action.LAST_VALUES,
        reps ? WorkoutCommands.Action.REPS_DOWN : WorkoutCommands.Action.DECREASE,
        reps ? WorkoutCommands.Action.REPS_UP : WorkoutCommands.Action.INCREASE
    };
    String step = reps ? "1 rep" : format(WorkoutInput.displayWeight(
        selectedExercise.optDouble("increment"), unit()));
    String[] labels = {"Previous weight", "Previous values", "Last weight", "Repeat last",
        "−" + step, "+" + step};
    if (compactDock) {
      HorizontalScrollView scroller = new HorizontalScrollView(this);
      scroller.setHorizontalScrollBarEnabled(true);
      scroller.setContentDescription("Scroll set quick actions");
      LinearLayout row = row();
      row.addView(overflow, square());
      if (WorkoutCommands.weighted(selectedExercise)) {
        row.addView(incrementPicker(selectedExercise), incrementCell());
      }
      for (int index = 0; index < actions.length; index++) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(112), dp(44));
        params.setMargins(dp(2), dp(3), dp(2), dp(3));
        row.addView(quickButton(actions[index], labels[index], selected, needsAttention), params);
      }
      scroller.addView(row);
      dock.addView(scroller);
    } else {
      // Two rows of three: index = row * 3 + column covers 0..5 in the order of the actions array.
      for (int row = 0; row < 2; row++) {
        LinearLayout line = row();
        for (int column = 0; column < 3; column++) {
          int index = row * 3 + column;
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
              0, dp(44), 1);
          params.setMargins(dp(2), dp(3), dp(2), dp(3));
          line.addView(quickButton(actions[index], labels[index], selected, needsAttention), params);
        }
        dock.addView(line);
      }
    }
    // The rest row goes last. The buttons are then re-checked against the current drafts, and the
    // dock is hidden while keyboard-compact.
    addTimer(dock, snapshot.workout, snapshot.revision);
    updateQuickEnabled();
    dock.setVisibility(compactIme ? View.GONE : View.VISIBLE);
    scrollSelected();
  }

  private Button quickButton(WorkoutCommands.Action action, String label, JSONObject set,
      boolean needsAttention) {
    // Starts enabled only for rows that still need values; updateQuickEnabled then narrows this to
    // actions that would change something.
    Button button = button(label, () -> quick(action, set), needsAttention);
    button.setTextSize(11);
    button.setContentDescription(label + " for selected set");
    quickButtons.put(action, button);
    return button;
  }

  /**
   * height is the inner height after the inset padding. Below 420dp the dock becomes compact. With
   * the keyboard up and under 240dp, the header, headings, hint lines and dock are hidden and the
   * table padding drops. Example: 200dp inner height with the keyboard shown sets both flags. The
   * dock is rebuilt only when compactDock flips, since visibility changes need no rebuild.
   */
  private void adaptLayout(View root, boolean ime) {
    int height = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom();
    if (height <= 0 || header == null || table == null) return;
    boolean compact = height < dp(420);
    boolean compactIme = ime && height < dp(240);
    boolean changed = compact != compactDock;
    compactDock = compact;
    this.compactIme = compactIme;
    header.setVisibility(compactIme ? View.GONE : View.VISIBLE);
    if (headings != null) headings.setVisibility(compactIme ? View.GONE : View.VISIBLE);
    for (TextView previous : previousLabels) {
      previous.setVisibility(compactIme ? View.GONE : View.VISIBLE);
    }
    table.setPadding(dp(16), compactIme ? 0 : dp(8), dp(16), compactIme ? 0 : dp(12));
    if (dock != null) {
      dock.setVisibility(compactIme ? View.GONE : View.VISIBLE);
      if (changed) updateSelection();
    }
    tableScroll.post(this::scrollSelected);
  }

  /**
   * Needs a laid-out row, so a zero height returns early. Only the row's first 64dp, its input
   * line, is brought on screen, without animation.
   */
  private void scrollSelected() {
    LinearLayout row = setRows.get(selectedSetId);
    if (row == null || row.getHeight() <= 0) return;
    Rect visible = new Rect(0, 0, row.getWidth(), Math.min(row.getHeight(), dp(64)));
    row.requestRectangleOnScreen(visible, true);
  }

  /**
   * Offers four fixed increments plus the exercise's current one if it is not among them, in
   * sorted order. Example: a current 0.5 gives 0.5, 1.25, 2.5, 5, 10, each shown in the display
   * unit.
   */
  private Spinner incrementPicker(JSONObject exercise) {
    List<Double> options = new ArrayList<>();
    Collections.addAll(options, 1.25, 2.5, 5.0, 10.0);
    double current = exercise.optDouble("increment");
    if (!options.contains(current)) options.add(current);
    Collections.sort(options);
    List<String> labels = new ArrayList<>();
    for (double value : options) {
      labels.add(format(WorkoutInput.displayWeight(value, unit()))
          + " " + unit().toLowerCase(Locale.ROOT));
    }
    Spinner spinner = new Spinner(this);
    spinner.setContentDescription("Workout exercise increment");
    spinner.setAdapter(new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_dropdown_item, labels) {
      @Override public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextSize(12);
        view.setTextColor(FOREGROUND);
        view.setSingleLine(true);
        view.setPadding(dp(4), 0, 0, 0);
        return view;
      }
    });
    // The spinner can report this initial selection through the listener. The equality check there
    // stops it from sending a command.
    spinner.setSelection(options.indexOf(current));
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        double next = options.get(position);
        if (next == exercise.optDouble("increment")) return;
        try {
          perform(WorkoutCommands.Action.SET_INCREMENT, snapshot.revision,
              exercise.optString("id"), null, new JSONObject().put("increment", next));
        } catch (JSONException ignored) {
        }
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    return spinner;
  }

  /**
   * Each button is enabled only for an open set in an unskipped exercise without a draft conflict,
   * and only if a trial WorkoutCommands.apply on the current workout with the row's draft values
   * reports a change. Any IllegalArgumentException from that trial disables the button.
   */
  private void updateQuickEnabled() {
    if (snapshot == null || selectedExercise == null || selectedSetId == null) return;
    JSONObject selected = find(selectedExercise.optJSONArray("sets"), selectedSetId);
    if (selected == null) return;
    for (Map.Entry<WorkoutCommands.Action, Button> entry : quickButtons.entrySet()) {
      boolean enabled = selected.isNull("completedAt") && !selectedExercise.optBoolean("skipped")
          && !draftConflict(selectedExercise, selected);
      if (enabled) {
        // Only enable actions that would actually change the workout.
        try {
          enabled = WorkoutCommands.apply(snapshot.workout, settings,
              new WorkoutCommands.Command(entry.getKey(), selectedExerciseId, selectedSetId,
                  rowValues(selectedExercise, selected)), System.currentTimeMillis()).changed;
        } catch (IllegalArgumentException ignored) {
          enabled = false;
        }
      }
      entry.getValue().setEnabled(enabled);
      entry.getValue().setAlpha(enabled ? 1f : .4f);
    }
  }

  /**
   * The row's draft values go with the action, or null when the row has no draft.
   */
  private void quick(WorkoutCommands.Action action, JSONObject set) {
    try {
      perform(action, snapshot.revision, selectedExerciseId, set.optString("id"),
          rowValues(selectedExercise, set));
    } catch (IllegalArgumentException error) {
      notice(error.getMessage());
    }
  }

  /**
   * A conflicting draft leaves only "Review draft". Otherwise open sets get "Save values" and,
   * unless measured by duration, one-rep steps. Completed sets get undo, and every menu can skip
   * or resume the exercise. labels and actions are built in step so the tapped index selects the
   * matching action.
   */
  private void showSetActions(JSONObject exercise, JSONObject set) {
    if (draftConflict(exercise, set)) {
      new AlertDialog.Builder(this)
          .setTitle("Set actions")
          .setItems(new String[] { "Review draft" }, (dialog, which) -> reviewDraft(exercise, set))
          .setNegativeButton("Close", null)
          .show();
      return;
    }
    List<String> labels = new ArrayList<>();
    List<Runnable> actions = new ArrayList<>();
    if (set.isNull("completedAt") && !exercise.optBoolean("skipped")) {
      labels.add("Save values");
      actions.add(() -> quick(WorkoutCommands.Action.EDIT, set));
      if (!"DURATION".equals(exercise.optString("measurementType"))) {
        labels.add("−1 rep");
        actions.add(() -> quick(WorkoutCommands.Action.REPS_DOWN, set));
        labels.add("+1 rep");
        actions.add(() -> quick(WorkoutCommands.Action.REPS_UP, set));
      }
    }
    if (!set.isNull("completedAt") && !exercise.optBoolean("skipped")) {
      labels.add("Undo completion");
      actions.add(() -> perform(WorkoutCommands.Action.UNDO, snapshot.revision,
          exercise.optString("id"), set.optString("id"), null));
    }
    labels.add(exercise.optBoolean("skipped") ? "Resume exercise" : "Skip exercise");
    actions.add(() -> perform(WorkoutCommands.Action.TOGGLE_SKIP, snapshot.revision,
        exercise.optString("id"), null, null));
    new AlertDialog.Builder(this)
        .setTitle("Set actions")
        .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
        .setNegativeButton("Close", null)
        .show();
  }

  /**
   * Returns null when the set has never been edited, and the command then goes out without values.
   */
  private JSONObject rowValues(JSONObject exercise, JSONObject set) {
    Draft draft = drafts.get(set.optString("id"));
    if (draft == null) return null;
    return values(exercise, draft);
  }

  /**
   * Parses the draft into the command's value object. Blank or unparsable input that yields null
   * is stored as JSONObject.NULL so the key is still present. Counts are capped at 86400 for
   * durations and 10000 for reps. JSONException is rethrown as IllegalArgumentException so callers
   * catch a single type.
   */
  private JSONObject values(JSONObject exercise, Draft draft) {
    try {
      JSONObject values = new JSONObject();
      if (WorkoutCommands.weighted(exercise)) {
        Object weight = WorkoutInput.weightKg(draft.weight, draft.unit);
        values.put("weightKg", weight == null ? JSONObject.NULL : weight);
      }
      boolean duration = "DURATION".equals(exercise.optString("measurementType"));
      Object count = WorkoutInput.number(draft.count, duration ? 86400.0 : 10000.0, true);
      values.put(duration ? "durationSeconds" : "reps",
          count == null ? JSONObject.NULL : count);
      return values;
    } catch (JSONException error) {
      throw new IllegalArgumentException("Invalid values", error);
    }
  }

  private void perform(WorkoutCommands.Action action, long revision, String exerciseId,
      String setId, JSONObject values) {
    // A set with a draft is re-read from the latest snapshot first. If the set is gone or the
    // draft now conflicts, nothing is sent and the panel re-renders to show the conflict.
    if (setId != null && drafts.containsKey(setId)) {
      SnapshotStore.Snapshot current = repository.snapshot(scope);
      JSONObject exercise = current.workout == null ? null
          : find(current.workout.optJSONArray("exercises"), exerciseId);
      JSONObject set = exercise == null ? null : find(exercise.optJSONArray("sets"), setId);
      if (set == null || draftConflict(exercise, set)) {
        notice("Saved values changed. Review your draft before saving.");
        render();
        return;
      }
    }
    try {
      SnapshotStore.Snapshot result = repository.command(scope, revision,
          new WorkoutCommands.Command(action, exerciseId, setId, values));
      // On success the set's draft is dropped, and the selection follows the next exercise and set
      // the result names. Rejections are turned into a toast, and the panel re-renders in both
      // cases.
      if (result.accepted) {
        if (setId != null) drafts.remove(setId);
        if (result.nextExerciseId != null) {
          if (!result.nextExerciseId.equals(selectedExerciseId)) selectedField = null;
          selectedExerciseId = result.nextExerciseId;
          selectedSetId = result.nextSetId;
        }
      } else {
        notice("STALE_REVISION".equals(result.message)
            ? "Workout changed. Latest saved values loaded; try again."
            : "INVALID_SET".equals(result.message)
                ? "Enter valid weight/reps or duration before completing."
            : "ALREADY_COMPLETED".equals(result.message) ? "This set is already complete."
            : "No values changed.");
      }
      render();
    } catch (Exception error) {
      notice("Could not save this action. Your last saved workout is preserved.");
    }
  }

  /**
   * Saves drafts one at a time as EDIT commands, re-reading the snapshot before each so every
   * command carries the latest revision. Iterating over a copy of the keys allows removal inside
   * the loop. The first missing set, conflict or rejection stops the loop and returns false,
   * leaving the remaining drafts. NO_CHANGE counts as saved. Dialogs and toasts appear only when
   * notifyFailure is true.
   */
  private boolean saveDrafts(boolean notifyFailure) {
    try {
      for (String setId : new ArrayList<>(drafts.keySet())) {
        Draft draft = drafts.get(setId);
        SnapshotStore.Snapshot current = repository.snapshot(scope);
        // With no workout left there is nothing to save into, which counts as success.
        if (current.workout == null) return true;
        JSONArray exercises = current.workout.getJSONArray("exercises");
        JSONObject exercise = null;
        JSONObject set = null;
        // Every exercise is searched, so a draft still finds its set after the set has moved to
        // another exercise.
        for (int exerciseIndex = 0; exerciseIndex < exercises.length(); exerciseIndex++) {
          JSONObject candidate = exercises.getJSONObject(exerciseIndex);
          set = find(candidate.getJSONArray("sets"), setId);
          if (set != null) {
            exercise = candidate;
            break;
          }
        }
        if (set == null) {
          if (notifyFailure) reviewOrphan(setId);
          return false;
        }
        if (!draft.original.equals(signature(exercise, set)) || !draft.unit.equals(unit())) {
          if (notifyFailure) {
            notice("Saved values changed. Review your draft before saving.");
            render();
            reviewDraft(exercise, set);
          }
          return false;
        }
        SnapshotStore.Snapshot result = repository.command(scope, current.revision,
            new WorkoutCommands.Command(WorkoutCommands.Action.EDIT,
                exercise.optString("id"), setId, values(exercise, draft)));
        if (!result.accepted && !"NO_CHANGE".equals(result.message)) {
          if (notifyFailure) notice("Could not save values. Try again.");
          return false;
        }
        drafts.remove(setId);
      }
      return true;
    } catch (Exception error) {
      if (notifyFailure) {
        notice(error instanceof IllegalArgumentException ? error.getMessage()
            : "Could not save values. Your saved workout is preserved.");
      }
      return false;
    }
  }

  private void closePanel() {
    // The panel closes only when every draft was saved; otherwise the dialog or toast from
    // saveDrafts stays on screen.
    if (saveDrafts(true)) finish();
  }

  /**
   * Example: a draft with original "100|8|null|null|false|" and unit "KG" conflicts once the saved
   * reps become 9 or the display unit changes to "LB".
   */
  private boolean draftConflict(JSONObject exercise, JSONObject set) {
    Draft draft = drafts.get(set.optString("id"));
    return draft != null && (!draft.original.equals(signature(exercise, set))
        || !draft.unit.equals(unit()));
  }

  /**
   * Compares the draft with the set as saved now, wherever it lives. The revision, workout id and
   * unit captured here are checked again by applyReviewedDraft. "Keep draft" changes nothing, and
   * "Use saved values" drops the draft and re-renders.
   */
  private void reviewDraft(JSONObject exercise, JSONObject savedSet) {
    String setId = savedSet.optString("id");
    Draft draft = drafts.get(setId);
    if (draft == null) return;
    SnapshotStore.Snapshot current = repository.snapshot(scope);
    JSONObject currentExercise = exerciseForSet(current.workout, setId);
    JSONObject currentSet = currentExercise == null ? null
        : find(currentExercise.optJSONArray("sets"), setId);
    if (currentSet == null) {
      reviewOrphan(setId);
      return;
    }
    // The unit is read fresh from the repository, not from the cached settings.
    JSONObject latestSettings = repository.settings(scope);
    String savedUnit = latestSettings == null ? "KG"
        : latestSettings.optString("unit", "KG");
    String workoutId = current.workout.optString("id");
    boolean duration = "DURATION".equals(currentExercise.optString("measurementType"));
    String currentCountName = duration ? "sec" : "reps";
    String countKey = "sec".equals(currentCountName) ? "durationSeconds" : "reps";
    String savedWeight = currentSet.isNull("weightKg") ? "—"
        : format(WorkoutInput.displayWeight(currentSet.optDouble("weightKg"), savedUnit));
    String savedCount = currentSet.isNull(countKey)
        ? "—" : format(currentSet.optDouble(countKey));
    new AlertDialog.Builder(this)
        .setTitle("Review draft")
        .setMessage("Your draft: " + draftText(draft)
            + "\nSaved: " + savedWeight + " " + savedUnit.toLowerCase(Locale.ROOT)
            + " · " + savedCount + " " + currentCountName)
        .setNegativeButton("Keep draft", null)
        .setNeutralButton("Use my draft", (dialog, which) -> applyReviewedDraft(
            setId, workoutId, current.revision, savedUnit))
        .setPositiveButton("Use saved values", (dialog, which) -> {
          drafts.remove(setId);
          render();
        })
        .show();
  }

  /**
   * Writes the reviewed draft straight into a copy of the saved workout and stores it with
   * repository.save. Parsing the JSON text makes a deep copy, so the snapshot object is not
   * altered. The save proceeds only if the revision, workout id and unit still match what the
   * dialog showed.
   */
  private void applyReviewedDraft(String setId, String workoutId, long revision, String unit) {
    Draft draft = drafts.get(setId);
    if (draft == null) return;
    try {
      SnapshotStore.Snapshot current = repository.snapshot(scope);
      JSONObject workout = current.workout == null ? null : new JSONObject(current.workout.toString());
      JSONObject exercise = exerciseForSet(workout, setId);
      JSONObject set = exercise == null ? null : find(exercise.optJSONArray("sets"), setId);
      if (set == null) {
        reviewOrphan(setId);
        return;
      }
      JSONObject latestSettings = repository.settings(scope);
      if (current.revision != revision || !workoutId.equals(workout.optString("id"))
          || !unit.equals(latestSettings == null ? "KG" : latestSettings.optString("unit", "KG"))) {
        notice("Workout changed again. Review the latest saved values.");
        render();
        reviewDraft(exercise, set);
        return;
      }
      String countName = "DURATION".equals(exercise.optString("measurementType")) ? "sec" : "reps";
      // A change between duration and reps since the draft was built is refused, because the count
      // would land in the wrong field.
      if (!draft.countName.equals(countName)) {
        notice("The measurement changed. Copy the draft values and use the saved row.");
        return;
      }
      JSONObject values = values(exercise, draft);
      Iterator<String> keys = values.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        set.put(key, values.get(key));
      }
      // A completed set must still pass WorkoutCommands.validSet after the merge; open sets may
      // hold incomplete values.
      if (!set.isNull("completedAt") && !WorkoutCommands.validSet(exercise, set)) {
        notice("A completed set needs valid values. Your draft is kept.");
        return;
      }
      // Stored as an ISO-8601 UTC instant.
      workout.put("updatedAt", Instant.now().toString());
      SnapshotStore.Snapshot saved = repository.save(scope, revision, workout, null);
      if (saved.accepted) {
        drafts.remove(setId);
        render();
      } else {
        notice("Workout changed again. Review the latest saved values.");
        render();
        JSONObject refreshedExercise = exerciseForSet(saved.workout, setId);
        JSONObject refreshedSet = refreshedExercise == null ? null
            : find(refreshedExercise.optJSONArray("sets"), setId);
        if (refreshedSet == null) reviewOrphan(setId);
        else reviewDraft(refreshedExercise, refreshedSet);
      }
    } catch (Exception error) {
      notice(error instanceof IllegalArgumentException ? error.getMessage()
          : "Could not save the draft. Your values are kept.");
    }
  }

  /**
   * Lists draft ids whose set is missing from every exercise; with a null workout every draft is
   * listed.
   */
  private List<String> orphanDrafts(JSONObject workout) {
    List<String> result = new ArrayList<>();
    for (String id : drafts.keySet()) {
      if (exerciseForSet(workout, id) == null) result.add(id);
    }
    return result;
  }

  /**
   * Returns the exercise holding the set, or null when the workout, its exercises or the set are
   * missing.
   */
  private JSONObject exerciseForSet(JSONObject workout, String setId) {
    JSONArray exercises = workout == null ? null : workout.optJSONArray("exercises");
    if (exercises != null) {
      for (int index = 0; index < exercises.length(); index++) {
        JSONObject exercise = exercises.optJSONObject(index);
        if (exercise != null && find(exercise.optJSONArray("sets"), setId) != null) return exercise;
      }
    }
    return null;
  }

  /**
   * Example: weight "" in KG with count "8" gives "— kg · 8 reps".
   */
  private String draftText(Draft draft) {
    return (draft.weight.isEmpty() ? "—" : draft.weight) + " "
        + draft.unit.toLowerCase(Locale.ROOT) + " · "
        + (draft.count.isEmpty() ? "—" : draft.count) + " " + draft.countName;
  }

  /**
   * Offers to keep, copy or discard a draft whose set is gone. Copying leaves the draft in place.
   */
  private void reviewOrphan(String setId) {
    Draft draft = drafts.get(setId);
    if (draft == null) return;
    new AlertDialog.Builder(this)
        .setTitle("Review unsaved draft")
        .setMessage("This set was removed from the saved workout.\nYour draft: " + draftText(draft))
        .setNegativeButton("Keep draft", null)
        .setNeutralButton("Copy draft", (dialog, which) -> {
          ClipboardManager clipboard = getSystemService(ClipboardManager.class);
          if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("Setline draft", draftText(draft)));
          }
        })
        .setPositiveButton("Discard draft", (dialog, which) -> {
          drafts.remove(setId);
          render();
        })
        .show();
  }

  /**
   * A malformed string or an entry missing a required key stops the restore, and entries read
   * before it are kept. countName defaults to "reps".
   */
  private void restoreDrafts(String value) {
    if (value == null) return;
    try {
      JSONArray array = new JSONArray(value);
      for (int index = 0; index < array.length(); index++) {
        JSONObject object = array.getJSONObject(index);
        drafts.put(object.getString("id"), new Draft(object.getString("original"),
            object.getString("unit"), object.getString("weight"), object.getString("count"),
            object.optString("countName", "reps")));
      }
    } catch (JSONException ignored) {
    }
  }

  /**
   * Falls back in order: the stored id, then the first unskipped exercise with an open set (which
   * also selects that set), then the first unskipped exercise, then the first exercise. Returns
   * null only when the list is empty.
   */
  private JSONObject selectExercise(List<JSONObject> exercises) {
    for (JSONObject exercise : exercises) {
      if (exercise.optString("id").equals(selectedExerciseId)) return exercise;
    }
    for (JSONObject exercise : exercises) {
      if (exercise.optBoolean("skipped")) continue;
      try {
        for (JSONObject set : objects(exercise.getJSONArray("sets"))) {
          if (set.isNull("completedAt")) {
            selectedExerciseId = exercise.optString("id");
            selectedSetId = set.optString("id");
            return exercise;
          }
        }
      } catch (JSONException ignored) {
      }
    }
    for (JSONObject exercise : exercises) {
      if (!exercise.optBoolean("skipped")) {
        selectedExerciseId = exercise.optString("id");
        return exercise;
      }
    }
    if (exercises.isEmpty()) return null;
    selectedExerciseId = exercises.get(0).optString("id");
    return exercises.get(0);
  }

  /**
   * Keeps the stored set if present, else the first open set, else the first set. Returns null
   * only for an empty list.
   */
  private JSONObject selectSet(List<JSONObject> sets) {
    for (JSONObject set : sets) {
      if (set.optString("id").equals(selectedSetId)) return set;
    }
    for (JSONObject set : sets) {
      if (set.isNull("completedAt")) {
        selectedSetId = set.optString("id");
        return set;
      }
    }
    if (sets.isEmpty()) return null;
    selectedSetId = sets.get(0).optString("id");
    return sets.get(0);
  }

  /**
   * Matches on "id" and skips non-object entries; a null array or id finds nothing.
   */
  private static JSONObject find(JSONArray array, String id) {
    if (array == null || id == null) return null;
    for (int index = 0; index < array.length(); index++) {
      JSONObject value = array.optJSONObject(index);
      if (value != null && id.equals(value.optString("id"))) return value;
    }
    return null;
  }

  // Fingerprint of the saved values a draft was started from.
  private String signature(JSONObject exercise, JSONObject set) {
    // JSONObject.opt yields null for a missing key and JSONObject.NULL for an explicit null, and
    // both print as "null", so the two cases compare equal. Example: 100 kg, 8 reps, open, not
    // skipped and no measurementType gives "100|8|null|null|false|".
    return set.opt("weightKg") + "|" + set.opt("reps") + "|" + set.opt("durationSeconds")
        + "|" + set.opt("completedAt") + "|" + exercise.optBoolean("skipped")
        + "|" + exercise.optString("measurementType");
  }

  /**
   * Prefers the structured "previousValues" object and falls back to the plain "previous" string.
   * An empty string or "—" returns "", which hides the hint line. Example for a weighted exercise:
   * "Previous · " plus the converted weight, " kg × 10 reps".
   */
  private String previousLabel(JSONObject exercise, JSONObject set) {
    JSONObject values = set.optJSONObject("previousValues");
    if (values == null) {
      String compatible = set.optString("previous", "—");
      return compatible.isEmpty() || "—".equals(compatible) ? ""
          : "Previous · " + compatible;
    }
    boolean duration = "DURATION".equals(exercise.optString("measurementType"));
    String key = duration ? "durationSeconds" : "reps";
    String countName = "durationSeconds".equals(key) ? "sec" : "reps";
    String count = values.isNull(key) ? "—" : format(values.optDouble(key));
    return "Previous · " + (WorkoutCommands.weighted(exercise) ? (values.isNull("weightKg") ? "—"
        : format(WorkoutInput.displayWeight(values.optDouble("weightKg"), unit())))
        + " " + unit().toLowerCase(Locale.ROOT) + " × " : "")
        + count + " " + countName;
  }

  /**
   * getJSONObject throws on non-object entries, and render's catch turns that into the recovery
   * screen.
   */
  private List<JSONObject> objects(JSONArray array) throws JSONException {
    List<JSONObject> result = new ArrayList<>();
    for (int index = 0; index < array.length(); index++) result.add(array.getJSONObject(index));
    return result;
  }

  /**
   * Counts same-type sets up to and including index. WORKING instead counts everything that is not
   * WARMUP. Example: types [WARMUP, WORKING, DROP, WORKING] label as W1, 1, D1, 3. Types other
   * than WARMUP, DROP and FAILURE get no letter.
   */
  private String label(List<JSONObject> sets, int index) {
    String type = sets.get(index).optString("type");
    int number = 0;
    for (int item = 0; item <= index; item++) {
      if ("WORKING".equals(type)
          ? !"WARMUP".equals(sets.get(item).optString("type"))
          : type.equals(sets.get(item).optString("type"))) number++;
    }
    return ("WARMUP".equals(type) ? "W" : "DROP".equals(type) ? "D"
        : "FAILURE".equals(type) ? "F" : "") + number;
  }

  private String unit() {
    return settings == null ? "KG" : settings.optString("unit", "KG");
  }

  /**
   * Example: 95 seconds gives "01:35". Minutes are not wrapped into hours.
   */
  private String time(long seconds) {
    return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
  }

  /**
   * Selecting all on focus makes typing replace the old value. NO_EXTRACT_UI keeps the keyboard
   * from opening a full-screen editor. integer drops the decimal flag.
   */
  private EditText numeric(String description, String value, boolean integer, boolean enabled) {
    EditText input = new EditText(this);
    input.setTextColor(FOREGROUND);
    input.setTextSize(18);
    input.setSelectAllOnFocus(true);
    input.setContentDescription(description);
    input.setSingleLine(true);
    input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
    input.setGravity(Gravity.CENTER);
    input.setInputType(InputType.TYPE_CLASS_NUMBER
        | (integer ? 0 : InputType.TYPE_NUMBER_FLAG_DECIMAL));
    input.setText(value);
    input.setHint("—");
    input.setHintTextColor(MUTED);
    input.setEnabled(enabled);
    input.setMinimumHeight(dp(48));
    input.setPadding(dp(6), 0, dp(6), 0);
    input.setBackground(rounded(SURFACE));
    return input;
  }

  private String format(double value) {
    // Rounds to four decimals and then strips trailing zeros and a bare point. Example: 2.5 →
    // "2.5000" → "2.5"; 100 → "100.0000" → "100." → "100".
    return String.format(Locale.US, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
  }

  private TextView text(String value, float size, int color) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER_VERTICAL);
    view.setPadding(0, dp(4), 0, dp(4));
    return view;
  }

  private TextView centerText(String value, float size, int color) {
    TextView view = text(value, size, color);
    view.setGravity(Gravity.CENTER);
    return view;
  }

  /**
   * Zero minimum widths let short labels fit the 44dp square cells. Disabled buttons are drawn at
   * 40% opacity.
   */
  private Button button(String label, Runnable action, boolean enabled) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(14);
    button.setMinWidth(0);
    button.setMinHeight(dp(44));
    button.setMinimumWidth(0);
    button.setPadding(dp(4), 0, dp(4), 0);
    button.setTextColor(FOREGROUND);
    button.setBackground(rounded(Color.rgb(31, 39, 53)));
    button.setEnabled(enabled);
    button.setAlpha(enabled ? 1f : .4f);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  private Button statusButton(boolean completed, Runnable action, boolean enabled) {
    // The text is empty, so the only content is the drawn mark: an accent check for completed sets
    // or a muted circle for open ones. Its size is scaled by screen density.
    Button button = new Button(this) {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.7f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(completed ? ACCENT : MUTED);
        if (completed) {
          Path check = new Path();
          check.moveTo(x - 6f * density, y);
          check.lineTo(x - 2f * density, y + 4f * density);
          check.lineTo(x + 7f * density, y - 5f * density);
          canvas.drawPath(check, paint);
        } else {
          canvas.drawCircle(x, y, 7f * density, paint);
        }
      }
    };
    button.setText("");
    button.setMinWidth(0);
    button.setMinHeight(dp(48));
    button.setPadding(0, 0, 0, 0);
    button.setBackground(rounded(Color.rgb(31, 39, 53)));
    button.setEnabled(enabled);
    button.setAlpha(enabled ? 1f : .4f);
    button.setOnClickListener(view -> action.run());
    // Screen readers get the completion state from Android 11 on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      button.setStateDescription(completed ? "Completed" : "Not completed");
    }
    return button;
  }

  private GradientDrawable rounded(int color) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(8));
    return drawable;
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  private LinearLayout row() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  /**
   * Zero width with weight 1 makes these cells share the row's leftover width equally.
   */
  private LinearLayout.LayoutParams weighted() {
    return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
  }

  private LinearLayout.LayoutParams inputCell() {
    LinearLayout.LayoutParams params = weighted();
    params.setMargins(dp(3), 0, dp(3), 0);
    return params;
  }

  private LinearLayout.LayoutParams square() {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(44), dp(44));
    params.setMargins(dp(2), 0, dp(2), 0);
    return params;
  }

  private LinearLayout.LayoutParams timerCell() {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
    params.setMargins(dp(2), 0, dp(2), 0);
    return params;
  }

  private LinearLayout.LayoutParams incrementCell() {
    // The increment cell is wider when the unit is "LB".
    return new LinearLayout.LayoutParams(dp("LB".equals(unit()) ? 112 : 96), dp(48));
  }

  private int dp(int value) {
    // Example: 44dp at density 2.75 gives Math.round(121.0) = 121 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void notice(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }
}
