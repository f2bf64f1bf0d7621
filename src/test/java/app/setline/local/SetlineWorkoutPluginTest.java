/*
 * Drives SetlineWorkoutPlugin the way the web side does, calling each method by name through a
 * started MainActivity and reading the resolved result or the error code. Every test starts from a
 * reset repository singleton and cleared static caches, so stored snapshots, settings and rest
 * claims come only from calls made within that test.
 */
package app.setline.local;

import static app.setline.local.Fixtures.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The plugin's jobs, called by name through the bridge from a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SetlineWorkoutPluginTest {
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    // Reset runs before the activity starts so the plugin sees no repository or cached maps left
    // by an earlier test.
    Fixtures.reset();
    activity = Fixtures.start();
  }

  /**
   * The workout is spliced in as raw JSON, so the string "null" sends a JSON null. Null settings
   * leave the key out of the request entirely, and the last save in the revision test relies on
   * that to keep the earlier settings.
   */
  private PluginCall save(long revision, Object workout, String settings) throws Exception {
    return call(activity, "saveSnapshot", "{\"scope\":\"local\",\"expectedRevision\":" + revision
        + ",\"workout\":" + workout + (settings == null ? "" : ",\"settings\":" + settings) + "}");
  }

  @Test
  public void startRegistersThePluginUnderItsName() throws Exception {
    // Only a non-null result is checked, so this passes whenever the plugin is registered as
    // SetlineWorkout and answers the demo scope.
    assertTrue(activity.call("SetlineWorkout", "getSnapshot", new JSObject("{\"scope\":\"demo\"}"))
        .getResult() != null);
  }

  @Test
  public void getSnapshotAnswersTheScopeAndRejectsOthers() throws Exception {
    JSObject result = call(activity, "getSnapshot", "{\"scope\":\"local\"}").getResult();
    assertEquals("local", result.getString("scope"));
    assertEquals(0, result.getLong("revision"));
    // An empty scope still carries a workout key set to JSON null, with revision 0 and accepted
    // false.
    assertTrue(result.has("workout") && result.isNull("workout"));
    assertFalse(result.getBoolean("accepted"));
    assertEquals("INVALID_ARGUMENT",
        call(activity, "getSnapshot", "{\"scope\":\"cloud\"}").getErrorCode());
  }

  @Test
  public void saveSnapshotStoresDurablyAndChecksRevisionAndWorkout() throws Exception {
    // The settings show filtering: unit and vibration survive, while the string "true" for sound
    // and the unknown extra key are dropped, as the reloaded settings below confirm.
    JSObject saved = save(0, Fixtures.workout(), "{\"unit\":\"LB\",\"sound\":\"true\","
        + "\"vibration\":true,\"extra\":1}").getResult();
    assertTrue(saved.getBoolean("accepted"));
    assertEquals(1, saved.getLong("revision"));

    Fixtures.reset(); // a new WorkoutRepository reads what was stored in SharedPreferences
    WorkoutRepository repository = WorkoutRepository.get(RuntimeEnvironment.getApplication());
    assertEquals("w1", repository.snapshot("local").workout.getString("id"));
    assertEquals("{\"unit\":\"LB\",\"vibration\":true}", repository.settings("local").toString());

    // A second save at revision 0 is refused without an error. The reply carries the current
    // revision 1 and the stored workout, so the caller can catch up.
    JSObject stale = save(0, "null", null).getResult();
    assertFalse(stale.getBoolean("accepted"));
    assertEquals(1, stale.getLong("revision"));
    assertEquals("w1", stale.getJSONObject("workout").getString("id"));

    JSONObject invalid = Fixtures.workout();
    invalid.getJSONArray("exercises").getJSONObject(0).put("measurementType", "LAPS");
    assertEquals("INVALID_ARGUMENT", save(1, invalid, null).getErrorCode());
    // A request with no workout key is rejected, unlike one with an explicit JSON null.
    assertEquals("INVALID_ARGUMENT", call(activity, "saveSnapshot",
        "{\"scope\":\"local\",\"expectedRevision\":1}").getErrorCode());
    assertEquals("INVALID_ARGUMENT", save(-1, "null", null).getErrorCode());

    // Saving without settings moves the revision to 2 but leaves the stored LB unit in place.
    JSObject kept = save(1, Fixtures.workout(), null).getResult();
    assertEquals(2, kept.getLong("revision"));
    assertEquals("LB", repository.settings("local").getString("unit"));
  }

  @Test
  public void closeSessionClearsTheWorkoutAndKeepsSettings() throws Exception {
    save(0, Fixtures.workout(), "{\"unit\":\"LB\"}");
    // Closing needs the current revision just as a save does, and here moves it from 1 to 2.
    JSObject closed = call(activity, "closeSession", "{\"scope\":\"local\",\"expectedRevision\":1}")
        .getResult();
    assertTrue(closed.getBoolean("accepted"));
    assertEquals(2, closed.getLong("revision"));
    assertTrue(closed.isNull("workout"));
    assertEquals("LB", WorkoutRepository.get(activity).settings("local").getString("unit"));
  }

  @Test
  public void openPanelStartsThePanelWithTheExtras() throws Exception {
    // With no workout stored, opening fails with a storage error and starts no activity.
    PluginCall empty = call(activity, "openPanel", "{\"scope\":\"local\"}");
    assertEquals("NATIVE_STORAGE_ERROR", empty.getErrorCode());
    assertEquals("Start a workout before opening controls", empty.getErrorMessage());
    assertNull(shadowOf(activity).getNextStartedActivity());

    save(0, Fixtures.workout(), null);
    JSObject opened = call(activity, "openPanel",
        "{\"scope\":\"local\",\"exerciseId\":\"bench\",\"setId\":\"s3\"}").getResult();
    assertEquals(1, opened.getLong("revision"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(WorkoutPanelActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("local", started.getStringExtra("scope"));
    assertEquals("bench", started.getStringExtra("exerciseId"));
    assertEquals("s3", started.getStringExtra("setId"));
    assertTrue(started.getBooleanExtra("requestNotifications", false));
    WorkoutRepository repository = WorkoutRepository.get(activity);
    // Opening the panel also enables it for the scope's current workout.
    assertTrue(repository.panelEnabled("local", repository.snapshot("local").workout));
  }

  @Test
  public void announceRestCompleteAnnouncesAFinishedRestOnce() throws Exception {
    // The rest ended five seconds ago, so the first request announces it and the identical repeat
    // is refused.
    String endsAt = Instant.ofEpochMilli(System.currentTimeMillis() - 5_000).toString();
    save(0, Fixtures.workout().put("restEndsAt", endsAt), null);
    String request = "{\"scope\":\"local\",\"workoutId\":\"w1\",\"restEndsAt\":\"" + endsAt + "\"}";
    assertTrue(call(activity, "announceRestComplete", request).getResult().getBoolean("announced"));
    assertFalse(call(activity, "announceRestComplete", request).getResult().getBoolean("announced"));
    assertEquals("INVALID_ARGUMENT", call(activity, "announceRestComplete",
        "{\"scope\":\"local\",\"restEndsAt\":\"" + endsAt + "\"}").getErrorCode());
    // A restEndsAt without a zone offset is rejected, as is a request that lacks a workoutId.
    assertEquals("INVALID_ARGUMENT", call(activity, "announceRestComplete",
        "{\"scope\":\"local\",\"workoutId\":\"w1\",\"restEndsAt\":\"2026-12-16T09:00:00\"}")
        .getErrorCode());
  }

  @Test
  public void shareBackupWritesTheFileAndSharesItsUri() throws Exception {
    String json = "{\"backup\":[1,2]}";
    // The name "../my  backup!" becomes my-backup-.json under setline-backups in the cache
    // directory, and the file must hold the JSON byte for byte.
    PluginCall shared = call(activity, "shareBackup", new JSObject()
        .put("json", json).put("filename", "../my  backup!").toString());
    assertTrue(shared.getResult() != null);
    File file = new File(activity.getCacheDir(), "setline-backups/my-backup-.json");
    assertEquals(json, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("content", uri.getScheme());
    assertEquals("app.setline.local.backups", uri.getAuthority());
    // Reading through the content resolver proves the shared URI resolves, through the
    // app.setline.local.backups provider, to the written file.
    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(json.getBytes(StandardCharsets.UTF_8), input.readAllBytes());
    }

    // A JSON array and text that is not JSON are both refused.
    assertEquals("INVALID_ARGUMENT",
        call(activity, "shareBackup", "{\"json\":\"[1,2]\"}").getErrorCode());
    assertEquals("INVALID_ARGUMENT",
        call(activity, "shareBackup", "{\"json\":\"not json\"}").getErrorCode());
  }

  @Test
  public void everyResumeFiresSnapshotChanged() {
    // The activity is created and started but not resumed, so the listener is in place before the
    // first onResume. Two resumes around one pause give two events.
    ActivityController<MainActivity> controller =
        org.robolectric.Robolectric.buildActivity(MainActivity.class).create().start();
    List<JSObject> events = new ArrayList<>();
    controller.get().addListener("SetlineWorkout", "snapshotChanged", events::add);
    controller.resume().pause().resume();
    assertEquals(2, events.size());
  }
}
