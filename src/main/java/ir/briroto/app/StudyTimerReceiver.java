/*
 * Routes timer broadcasts into StudyTimerState. The widget tick goes to widgetTick; every other
 * action goes to reduce, with a goAsync handle for complete, start and toggle and null otherwise.
 */
package ir.briroto.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StudyTimerReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action == null) return;
    if (StudyTimerState.ACTION_WIDGET_TICK.equals(action)) {
      StudyTimerState.widgetTick(context);
      return;
    }
    // Only complete, start and toggle keep the broadcast alive asynchronously.
    boolean async = StudyTimerState.ACTION_COMPLETE.equals(action)
        || StudyTimerState.ACTION_START.equals(action)
        || StudyTimerState.ACTION_TOGGLE.equals(action);
    // goAsync is valid only inside onReceive, so the handle is taken here and passed on.
    StudyTimerState.reduce(context, action, async ? goAsync() : null);
  }
}
