package ir.briroto.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StudyTimerBootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    // Reboots, app updates and timezone changes can all clear AlarmManager.
    // Restore both persisted schedules.
    StudyTimerState.restore(context);
    // Past reminders are pruned here rather than shown late.
    StudyReminders.restore(context);
  }
}
