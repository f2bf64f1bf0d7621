/*
 * Exposes workout snapshot storage, the workout panel, rest-complete announcements and backup
 * sharing to the web layer as a Capacitor plugin. Arguments such as the scope and revision are
 * validated first, and snapshot methods resolve with the object built by json. Failures reject
 * with a code chosen from the exception type. Activity launches are posted to the UI thread, and
 * the call is resolved or rejected there.
 */
package app.setline.local;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;

import org.json.JSONObject;

@CapacitorPlugin(name = "SetlineWorkout")
public final class SetlineWorkoutPlugin extends Plugin {
  /**
   * The repository is looked up from the plugin's context on each call rather than cached.
   */
  private WorkoutRepository repository() {
    return WorkoutRepository.get(getContext());
  }

  @PluginMethod
  public void getSnapshot(PluginCall call) {
    try {
      call.resolve(json(repository().snapshot(scope(call))));
    } catch (Exception error) {
      reject(call, error);
    }
  }

  @PluginMethod
  public void saveSnapshot(PluginCall call) {
    try {
      String scope = scope(call);
      long revision = revision(call);
      Object rawWorkout = call.getData().opt("workout");
      // has() and the type test tell a missing workout, which is rejected, apart from an explicit
      // null, which is passed on as null; any non-object value is rejected.
      if (!call.getData().has("workout")
          || !(rawWorkout == JSONObject.NULL || rawWorkout instanceof JSONObject)) {
        throw new IllegalArgumentException("Workout must be an object or null");
      }
      JSONObject workout = rawWorkout == JSONObject.NULL ? null : (JSONObject) rawWorkout;
      // A missing settings key gives null, which is passed to save as is.
      JSObject settings = call.getObject("settings");
      call.resolve(json(repository().save(scope, revision, workout, settings)));
    } catch (Exception error) {
      reject(call, error);
    }
  }

  @PluginMethod
  public void closeSession(PluginCall call) {
    try {
      // Closing saves a null workout and null settings at the expected revision.
      call.resolve(json(repository().save(scope(call), revision(call), null, null)));
    } catch (Exception error) {
      reject(call, error);
    }
  }

  /** Enables the workout panel for the scope and opens it on the UI thread. */
  @PluginMethod
  public void openPanel(PluginCall call) {
    try {
      String scope = scope(call);
      // The panel is enabled before the launch is posted, so a failure here rejects without
      // touching the UI.
      repository().enablePanel(scope);
      getActivity()
          .runOnUiThread(
              () -> {
                try {
                  Intent intent =
                      WorkoutPanelActivity.intent(getActivity(), scope)
                          .putExtra("requestNotifications", true);
                  // Exercise and set IDs are forwarded only when present.
                  if (call.getString("exerciseId") != null) {
                    intent.putExtra("exerciseId", call.getString("exerciseId"));
                  }
                  if (call.getString("setId") != null) {
                    intent.putExtra("setId", call.getString("setId"));
                  }
                  getActivity().startActivity(intent);
                  // The call resolves with the scope's current snapshot only after the activity
                  // start has been requested.
                  call.resolve(json(repository().snapshot(scope)));
                } catch (Exception error) {
                  reject(call, error);
                }
              });
    } catch (Exception error) {
      reject(call, error);
    }
  }

  @PluginMethod
  public void announceRestComplete(PluginCall call) {
    try {
      String scope = scope(call);
      String endsAtValue = call.getString("restEndsAt");
      if (endsAtValue == null || call.getString("workoutId") == null) {
        throw new IllegalArgumentException("Current workout and rest timestamp are required");
      }
      long endsAt;
      try {
        // Instant.parse needs a full ISO-8601 instant with a zone, such as a trailing Z; the
        // result is passed on as epoch milliseconds.
        endsAt = Instant.parse(endsAtValue).toEpochMilli();
      } catch (DateTimeException error) {
        throw new IllegalArgumentException("Rest timestamp must be an ISO-8601 instant", error);
      }
      JSObject result = new JSObject();
      result.put(
          "announced",
          WorkoutNotifications.announceRestComplete(
              getContext(), scope, call.getString("workoutId"), endsAt));
      call.resolve(result);
    } catch (Exception error) {
      reject(call, error);
    }
  }

  @PluginMethod
  public void shareBackup(PluginCall call) {
    try {
      String json = BackupSharePayload.validate(call.getString("json"));
      String filename = BackupSharePayload.filename(call.getString("filename"));
      File directory = new File(getContext().getCacheDir(), "setline-backups");
      if (!directory.isDirectory() && !directory.mkdirs()) {
        throw new IllegalStateException("Could not prepare backup cache");
      }
      File file = new File(directory, filename);
      // Canonical paths confirm that the file sits directly inside the backup directory, a second
      // guard after the filename is sanitized.
      if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())) {
        throw new IllegalArgumentException("Invalid backup filename");
      }
      try (FileOutputStream output = new FileOutputStream(file)) {
        output.write(json.getBytes(StandardCharsets.UTF_8));
        // Flushes the bytes to storage before the file is handed to another app.
        output.getFD().sync();
      }
      Uri uri =
          FileProvider.getUriForFile(
              getContext(), getContext().getPackageName() + ".backups", file);
      Intent shareIntent =
          new Intent(Intent.ACTION_SEND)
              .setType("application/json")
              .putExtra(Intent.EXTRA_STREAM, uri)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // ClipData carries the URI so that the read-grant flag reaches the app picked in the
      // chooser.
      shareIntent.setClipData(ClipData.newUri(getContext().getContentResolver(), filename, uri));
      getActivity()
          .runOnUiThread(
              () -> {
                try {
                  getActivity()
                      .startActivity(Intent.createChooser(shareIntent, "Share Setez backup"));
                  call.resolve();
                } catch (Exception error) {
                  // A chooser failure gets its own SHARE_UNAVAILABLE code instead of the generic
                  // mapping.
                  call.reject("No app could open the backup share sheet", "SHARE_UNAVAILABLE", error);
                }
              });
    } catch (Exception error) {
      reject(call, error);
    }
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    // The event carries no data, so listeners must fetch the snapshot themselves.
    notifyListeners("snapshotChanged", new JSObject());
  }

  private static String scope(PluginCall call) {
    String scope = call.getString("scope");
    // Only "demo" and "local" pass; anything else, null included, throws IllegalArgumentException.
    SnapshotStore.checkScope(scope);
    return scope;
  }

  private static long revision(PluginCall call) {
    Object value = call.getData().opt("expectedRevision");
    // The cap is 2^53 − 2, so the next revision, one higher, is still 2^53 − 1, the largest safe
    // JavaScript integer.
    if (!WorkoutCommands.number(value, 0, 9_007_199_254_740_990D, true)) {
      throw new IllegalArgumentException("Expected revision must be a nonnegative safe integer");
    }
    return ((Number) value).longValue();
  }

  private static JSObject json(SnapshotStore.Snapshot snapshot) {
    JSObject object = new JSObject();
    object.put("scope", snapshot.scope);
    object.put("revision", snapshot.revision);
    // A null workout is written as JSONObject.NULL so that the key stays present.
    object.put("workout", snapshot.workout == null ? JSONObject.NULL : snapshot.workout);
    object.put("accepted", snapshot.accepted);
    return object;
  }

  private static void reject(PluginCall call, Exception error) {
    // IllegalArgumentException maps to INVALID_ARGUMENT and every other exception to
    // NATIVE_STORAGE_ERROR; a null message falls back to generic text.
    call.reject(
        error.getMessage() == null ? "Native workout operation failed" : error.getMessage(),
        error instanceof IllegalArgumentException ? "INVALID_ARGUMENT" : "NATIVE_STORAGE_ERROR",
        error);
  }
}
