package ir.briroto.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the widgets on the widget's own tick broadcast and when the
 * clock or the time zone changes.
 */
public class HomeWidgetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Clock and time zone changes also trigger a redraw, so date-based content follows the new
        // local time.
        if (
            HomeWidgetState.ACTION_TICK.equals(action) ||
            Intent.ACTION_TIMEZONE_CHANGED.equals(action) ||
            Intent.ACTION_TIME_CHANGED.equals(action)
        ) {
            PomodoroWidget.updateAll(context);
        }
    }
}
