/*
 * Handles the rest-complete alarm broadcast: it checks the action and scope, then passes the
 * workout ID and rest end time to the notification code.
 */
package app.setline.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class RestAlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (!"app.setline.local.REST_COMPLETE".equals(intent.getAction())) return;
    String scope = intent.getStringExtra("scope");
    try {
      SnapshotStore.checkScope(scope);
      // A missing restEndsAt extra is passed on as 0.
      WorkoutNotifications.restComplete(
          context,
          scope,
          intent.getStringExtra("workoutId"),
          intent.getLongExtra("restEndsAt", 0));
    } catch (RuntimeException ignored) {
      // Invalid or foreign alarms are discarded.
    }
  }
}
