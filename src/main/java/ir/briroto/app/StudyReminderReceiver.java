package ir.briroto.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StudyReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Only the reminder alarm's own action posts; fire ignores a missing or consumed id.
    if (!StudyReminders.ACTION_FIRE.equals(intent.getAction())) return;
    StudyReminders.fire(context, intent.getStringExtra(StudyReminders.EXTRA_ID));
  }
}
