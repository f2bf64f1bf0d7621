/*
 * Keeps one process-wide store of workout snapshots per scope, backed by a private preferences
 * file, and announces accepted changes. Writes go through the snapshot store; when one is
 * accepted, a task posted to the main thread refreshes notifications and then calls each
 * registered listener. The same preferences file also records which workout has the native control
 * panel turned on, keyed by scope.
 */
package app.setline.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class WorkoutRepository {
    private static WorkoutRepository instance;
    private final Context context;
    private final SharedPreferences preferences;
    private final SnapshotStore store;
    /**
     * Bound to the main looper, so notification sync and listener calls run on the UI thread
     * whichever thread made the write.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets listeners be added or removed while a dispatch loop is iterating.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private WorkoutRepository(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("setline.workout.v1",
                Context.MODE_PRIVATE);
        this.store = new SnapshotStore(new SnapshotStore.Backend() {
            // Values read from or committed to preferences, loaded once per key.
            private final Map<String, String> durable = new HashMap<>();

            public String read(String key) {
                // Testing containsKey rather than null caches a missing preference as null, so
                // absent keys are not read again.
                if (!durable.containsKey(key)) {
                    durable.put(key, preferences.getString("snapshot." + key, null));
                }
                return durable.get(key);
            }

            public boolean commit(String key, String value) {
                // commit() writes synchronously and reports success. The cache is updated only on
                // success, so a later read never returns a value the file lacks.
                boolean ok = preferences.edit().putString("snapshot." + key, value).commit();
                if (ok) durable.put(key, value);
                return ok;
            }
        });
    }

    public static synchronized WorkoutRepository get(Context context) {
        // The application context outlives activities, so the singleton keeps that instead of the
        // caller's context.
        if (instance == null) instance = new WorkoutRepository(context.getApplicationContext());
        return instance;
    }

    public SnapshotStore.Snapshot snapshot(String scope) {
        return store.get(scope);
    }

    public JSONObject settings(String scope) {
        return store.settings(scope);
    }

    public SnapshotStore.Snapshot save(String scope, long revision, JSONObject workout,
            JSONObject settings) {
        SnapshotStore.Snapshot result = store.save(scope, revision, workout, settings);
        // Listeners hear only of accepted writes; a rejected result is returned without any
        // notification.
        if (result.accepted) changed(scope);
        return result;
    }

    public SnapshotStore.Snapshot command(String scope, long revision, WorkoutCommands.Command command) {
        SnapshotStore.Snapshot result = store.command(scope, revision, command,
                System.currentTimeMillis());
        if (result.accepted) changed(scope);
        return result;
    }

    public void enablePanel(String scope) {
        SnapshotStore.Snapshot state = store.get(scope);
        if (state.workout == null) {
            throw new IllegalStateException("Start a workout before opening controls");
        }
        // The choice is tied to the current workout's id. A later workout with a different id
        // reads as disabled until this is called again.
        boolean saved = preferences.edit()
                .putString("panel." + scope, state.workout.optString("id"))
                .commit();
        if (!saved) throw new IllegalStateException("Could not save native panel choice");
        WorkoutNotifications.sync(context, scope);
    }

    public boolean panelEnabled(String scope, JSONObject workout) {
        SnapshotStore.checkScope(scope);
        // Compares against the stored id, or "" when nothing was saved for this scope.
        return workout != null && workout.optString("id").equals(
                preferences.getString("panel." + scope, ""));
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void changed(String scope) {
        // Posting defers the work until after the caller returns. Notifications are synced before
        // listeners run.
        main.post(() -> {
            WorkoutNotifications.sync(context, scope);
            for (Listener listener : listeners) listener.changed(scope);
        });
    }

    public interface Listener {
        void changed(String scope);
    }
}
