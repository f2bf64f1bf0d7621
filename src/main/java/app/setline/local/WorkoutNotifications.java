/*
 * Keeps the ongoing workout notification and the rest-end alarm in step with the stored workout of
 * a scope, and raises a rest-complete reminder when rest ends. sync redraws the notification from
 * the current snapshot and re-arms a wake-up alarm at the rest end. restComplete takes the workout
 * id and end time the alarm intent carries, and alerts only if both still match.
 * announceRestComplete asks RestAlertClaim.next for a claim against the last one recorded, stores
 * it in preferences and memory, and then plays feedback. Every entry point swallows runtime
 * failures.
 */
package app.setline.local;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Ongoing workout notification, rest alarm scheduling and the rest-complete reminder. */
public final class WorkoutNotifications {
    private static final String ONGOING = "setline-training-v1";
    private static final String REST = "setline-rest-brief-v2";
    /**
     * Last recorded claim per package and scope, filled from preferences on first use; read and
     * written only inside the synchronized announceRestComplete.
     */
    private static final Map<String, String> durableAlerts = new HashMap<>();
    /**
     * Each scope gets its own notification id and request code: 3101 for local, 3102 otherwise.
     * The rest-complete reminder uses that value plus 10.
     */
    static int id(String scope) { SnapshotStore.checkScope(scope); return "local".equals(scope) ? 3101 : 3102; }
    /**
     * Before Android 13 posting notifications needs no runtime permission.
     */
    public static boolean permitted(Context context) { return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED; }

    public static void sync(Context context, String scope) {
        try {
            WorkoutRepository repository = WorkoutRepository.get(context);
            SnapshotStore.Snapshot snapshot = repository.snapshot(scope);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            AlarmManager alarm = context.getSystemService(AlarmManager.class);
            // Built before cancelling, so it matches the alarm set last time: matching uses
            // request code and intent action, not extras.
            PendingIntent alarmIntent = alarm(context, scope, snapshot.workout);
            if (alarm != null) alarm.cancel(alarmIntent);
            if (manager == null) return;
            // Any pending rest-complete reminder is cleared on every sync.
            manager.cancel(id(scope) + 10);
            // With the panel off or permission denied, the ongoing notification is removed; the
            // alarm was already cancelled, so no rest alert follows.
            if (!repository.panelEnabled(scope, snapshot.workout) || !permitted(context)) { manager.cancel(id(scope)); return; }
            channels(manager);
            JSONObject workout = snapshot.workout;
            // 0 when no rest is running, so the countdown branch below is skipped.
            long end = end(workout);
            Notification.Builder builder = new Notification.Builder(context, ONGOING)
                    .setSmallIcon(R.drawable.ic_workout_notification).setContentTitle("Setez training")
                    .setContentText("Tap to open workout controls")
                    .setContentIntent(panel(context, scope)).setOngoing(true).setOnlyAlertOnce(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC).setCategory(Notification.CATEGORY_STATUS);
            // A future end shows a chronometer counting down to it; a paused rest shows static
            // text instead.
            if (end > System.currentTimeMillis()) {
                builder.setWhen(end).setShowWhen(true).setUsesChronometer(true).setChronometerCountDown(true)
                        .setContentText("Rest countdown · tap for workout controls");
            } else if (workout != null && !workout.isNull("restPausedRemaining")) builder.setContentText("Rest paused · tap for workout controls");
            manager.notify(id(scope), builder.build());
            // Armed only for a future end. setAndAllowWhileIdle may fire during idle mode but can
            // be delayed.
            if (end > System.currentTimeMillis() && alarm != null) alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, end, alarmIntent);
        } catch (RuntimeException ignored) {
            // Notification failures are ignored.
        }
    }

    static void restComplete(Context context, String scope, String workoutId, long endAt) {
        try {
            WorkoutRepository repository = WorkoutRepository.get(context);
            SnapshotStore.Snapshot snapshot = repository.snapshot(scope);
            // Returns silently unless the stored workout still has this id and exactly this rest
            // end, and that end has passed. A rest changed after the alarm was set therefore
            // raises nothing.
            if (snapshot.workout == null || workoutId == null || !workoutId.equals(snapshot.workout.optString("id")) || end(snapshot.workout) != endAt || endAt > System.currentTimeMillis()
                    || !repository.panelEnabled(scope, snapshot.workout) || !permitted(context)) return;
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) return;
            channels(manager);
            NotificationChannel channel = manager.getNotificationChannel(REST);
            // The reminder is posted only when notifications and the rest channel are enabled and
            // the claim succeeds. The ongoing notification below is rewritten either way.
            if (manager.areNotificationsEnabled() && channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE
                    && announceRestComplete(context, scope, workoutId, endAt)) manager.notify(id(scope) + 10, new Notification.Builder(context, REST)
                    .setSmallIcon(R.drawable.ic_workout_notification).setContentTitle("Rest complete")
                    .setContentText("Your next set is ready. Tap for controls.")
                    .setContentIntent(panel(context, scope)).setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_REMINDER).build());
            manager.notify(id(scope), new Notification.Builder(context, ONGOING)
                    .setSmallIcon(R.drawable.ic_workout_notification).setContentTitle("Setez training")
                    .setContentText("Rest complete · tap for workout controls")
                    .setContentIntent(panel(context, scope)).setOngoing(true).setOnlyAlertOnce(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC).build());
        } catch (RuntimeException ignored) {
            // Notification failures are ignored.
        }
    }

    /**
     * Synchronized so that two callers in one process cannot both claim the same rest end. The
     * preferences commit must succeed before the memory copy is updated and feedback plays. A null
     * claim or a failed write means no announcement.
     */
    static synchronized boolean announceRestComplete(Context context, String scope, String workoutId, long endAt) {
        try {
            SnapshotStore.checkScope(scope);
            WorkoutRepository repository = WorkoutRepository.get(context);
            SharedPreferences preferences = context.getSharedPreferences("setline.rest-alerts.v1", Context.MODE_PRIVATE);
            String durableKey = "announced." + scope, memoryKey = context.getPackageName() + ":" + scope;
            // The durable value is read once per key in a process, then served from memory.
            if (!durableAlerts.containsKey(memoryKey)) durableAlerts.put(memoryKey, preferences.getString(durableKey, null));
            JSONObject workout = repository.snapshot(scope).workout;
            String next = RestAlertClaim.next(workout, workoutId, endAt, System.currentTimeMillis(), durableAlerts.get(memoryKey));
            if (next == null || !preferences.edit().putString(durableKey, next).commit()) return false;
            durableAlerts.put(memoryKey, next);
            JSONObject settings = repository.settings(scope);
            // Sound and vibration are played here because the rest channel is created silent;
            // missing settings mean neither plays.
            RestFeedback.play(context, settings != null && settings.optBoolean("sound"), settings != null && settings.optBoolean("vibration"));
            return true;
        } catch (RuntimeException ignored) {
            // Any failure counts as not announced.
            return false;
        }
    }

    /**
     * Rest end in epoch milliseconds, or 0 when there is no workout or no end.
     */
    static long end(JSONObject workout) { return workout == null || workout.isNull("restEndsAt") ? 0 : Instant.parse(workout.optString("restEndsAt")).toEpochMilli(); }
    private static PendingIntent panel(Context context, String scope) { return PendingIntent.getActivity(context, id(scope), WorkoutPanelActivity.intent(context, scope), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); }
    /**
     * Carries the scope, the workout id (empty when there is none) and the end time, so a later
     * restComplete can check that the alarm still applies.
     */
    private static PendingIntent alarm(Context context, String scope, JSONObject workout) { return PendingIntent.getBroadcast(context, id(scope), new Intent(context, RestAlarmReceiver.class).setAction("app.setline.local.REST_COMPLETE").putExtra("scope", scope).putExtra("workoutId", workout == null ? "" : workout.optString("id")).putExtra("restEndsAt", end(workout)), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); }
    /**
     * Recreating an existing channel keeps its importance and sound as they are, so calling this
     * on every sync is harmless.
     */
    private static void channels(NotificationManager manager) {
        NotificationChannel ongoing = new NotificationChannel(ONGOING, "Workout controls", NotificationManager.IMPORTANCE_LOW);
        ongoing.setSound(null, null); manager.createNotificationChannel(ongoing);
        NotificationChannel rest = new NotificationChannel(REST, "Rest reminders", NotificationManager.IMPORTANCE_DEFAULT);
        rest.setSound(null, null); rest.enableVibration(false); manager.createNotificationChannel(rest);
    }
}
