/*
 * Checks, under Robolectric, that saving workout state through WorkoutRepository drives three
 * outputs. These are the ongoing notification (id 3101), the exact rest alarm in AlarmManager, and
 * the one-time reminder (id 3111) that RestAlarmReceiver posts. setUp grants POST_NOTIFICATIONS
 * before each test, and tests deny it only where they need to. save writes and then drains the
 * main looper, so the notification and alarm updates have run before the shadow managers are read.
 * The last test reaches the panel through MainActivity's plugin calls, the way the web side does.
 */
package app.setline.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The ongoing notification, the rest alarm and its reminder, run as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutNotificationsTest {
  private Application app;
  private WorkoutRepository repository;
  private NotificationManager manager;
  private AlarmManager alarms;

  @Before
  public void setUp() throws Exception {
    Fixtures.reset();
    app = RuntimeEnvironment.getApplication();
    // Granted by default so that the notification assertions hold; the tests that check denial
    // revoke it themselves.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    repository = WorkoutRepository.get(app);
    manager = app.getSystemService(NotificationManager.class);
    alarms = app.getSystemService(AlarmManager.class);
  }

  private void save(JSONObject workout, JSONObject settings) {
    // Reads the current revision just before writing, so a test can save several times in a row
    // without tracking revisions.
    repository.save("local", repository.snapshot("local").revision, workout, settings);
    // Lets the repository's posted work, such as notification and alarm updates, run before the
    // caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Notification posted(int id) {
    // Returns null when nothing is posted under that id, which lets the tests assert that no
    // notification was shown.
    return shadowOf(manager).getNotification(id);
  }

  private static String text(Notification notification) {
    return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  @Test
  public void ongoingNotificationFollowsTheWorkout() throws Exception {
    Fixtures.saveAndEnable(Fixtures.workout());
    Notification ongoing = posted(3101);
    assertEquals(R.drawable.ic_workout_notification, ongoing.getSmallIcon().getResId());
    assertEquals("Tap to open workout controls", text(ongoing));
    Intent opens = shadowOf(ongoing.contentIntent).getSavedIntent();
    assertEquals(WorkoutPanelActivity.class.getName(), opens.getComponent().getClassName());
    assertEquals("local", opens.getStringExtra("scope"));

    // A rest that ends 60_000 ms, one minute, from now.
    long end = System.currentTimeMillis() + 60_000;
    save(Fixtures.workout().put("restEndsAt", Instant.ofEpochMilli(end).toString()), null);
    ongoing = posted(3101);
    assertEquals("Rest countdown · tap for workout controls", text(ongoing));
    // With `when` set to the rest end and the count-down extra on, the notification's chronometer
    // counts down to that moment.
    assertEquals(end, ongoing.when);
    assertTrue(ongoing.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));

    // A paused rest stores its remaining seconds instead of an end time, and the notification text
    // switches to the paused wording.
    save(Fixtures.workout().put("restPausedRemaining", 30), null);
    assertEquals("Rest paused · tap for workout controls", text(posted(3101)));

    // While the permission is denied, a save removes the notification or posts none; granting it
    // again and saving brings it back.
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    save(Fixtures.workout(), null);
    assertNull(posted(3101));
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    save(Fixtures.workout(), null);
    assertNotNull(posted(3101));
    save(Fixtures.workout().put("id", "w2"), null); // another workout: its panel is off
    assertNull(posted(3101));
  }

  @Test
  public void restAlarmPostsOneReminderWithFeedback() throws Exception {
    // Sound and vibration are turned on so that the reminder's feedback can be checked once it
    // fires.
    Fixtures.saveAndEnable(Fixtures.workout());
    long end = System.currentTimeMillis() + 60_000;
    save(Fixtures.workout().put("restEndsAt", Instant.ofEpochMilli(end).toString()),
        new JSONObject().put("sound", true).put("vibration", true));
    // The alarm fires at the rest end, and its intent carries the workout id and end time so the
    // receiver can match it against the stored rest.
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
    assertEquals(end, alarm.getTriggerAtMs());
    Intent fired = shadowOf(alarm.operation).getSavedIntent();
    assertEquals(RestAlarmReceiver.class.getName(), fired.getComponent().getClassName());
    assertEquals("w1", fired.getStringExtra("workoutId"));
    assertEquals(end, fired.getLongExtra("restEndsAt", 0));

    // A rest end one second in the past, so a reminder for it is already due.
    long past = System.currentTimeMillis() - 1_000;
    save(Fixtures.workout().put("restEndsAt", Instant.ofEpochMilli(past).toString()), null);
    assertNull(shadowOf(alarms).getNextScheduledAlarm()); // the changed rest cancelled it
    // This intent still holds the old end time, which no longer matches the stored rest, so no
    // reminder is posted.
    Intent stale = new Intent(fired).putExtra("restEndsAt", end);
    new RestAlarmReceiver().onReceive(app, stale);
    assertNull(posted(3111));
    // Deliveries with the wrong action or with another workout's id are also ignored.
    new RestAlarmReceiver().onReceive(app, new Intent(fired).setAction("other")
        .putExtra("restEndsAt", past));
    assertNull(posted(3111));
    new RestAlarmReceiver().onReceive(app, new Intent(fired).putExtra("workoutId", "w2")
        .putExtra("restEndsAt", past));
    assertNull(posted(3111));

    // Workout id, action and end time all match the stored rest, so the reminder is posted, the
    // ongoing text changes and the phone vibrates.
    Intent due = new Intent(fired).putExtra("restEndsAt", past);
    new RestAlarmReceiver().onReceive(app, due);
    Notification reminder = posted(3111);
    assertEquals("Rest complete", reminder.extras.getCharSequence(Notification.EXTRA_TITLE));
    assertEquals("Rest complete · tap for workout controls", text(posted(3101)));
    assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

    // Delivering the same intent again after the reminder is dismissed posts nothing, so each rest
    // end gives at most one reminder.
    manager.cancel(3111);
    new RestAlarmReceiver().onReceive(app, due);
    assertNull(posted(3111));
  }

  @Test
  public void panelOpenedFromThePluginAsksForNotificationsOnce() throws Exception {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity main = Fixtures.start();
    // Saves through the plugin method as JavaScript would, with expected revision 0 because this
    // is the first save after reset.
    Fixtures.call(main, "saveSnapshot", "{\"scope\":\"local\",\"expectedRevision\":0,\"workout\":"
        + Fixtures.workout() + "}");
    Fixtures.call(main, "openPanel", "{\"scope\":\"local\"}");
    // Builds the panel from the intent that openPanel started; setup takes it through resume,
    // where it asks for the permission.
    WorkoutPanelActivity panel = Robolectric.buildActivity(WorkoutPanelActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(panel).getLastRequestedPermission().requestedPermissions);
    assertNull(posted(3101));

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Passing the grant back to the panel posts the ongoing notification without another save.
    panel.onRequestPermissionsResult(shadowOf(panel).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertNotNull(posted(3101));
  }
}
