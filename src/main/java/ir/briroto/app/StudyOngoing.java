/*
 * Builds or removes the persistent timer notification from a saved timer state object. update
 * reads status, phase and mode from the JSON and asks HomeWidgetLive.timer for the seconds to show
 * at the current time. It then posts a silent ongoing notification whose title, text, color and
 * actions follow that state, or cancels it when there is nothing to show. The buttons are
 * broadcasts to StudyTimerReceiver built by StudyAlert.timerAction, each under its own request
 * code, and the channel is created on the first post that needs it.
 */
package ir.briroto.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * The ongoing timer notification: the phase and the minutes left (or spent, for a stopwatch),
 * with pause or resume and, in a break, skip. Refreshed on every save and by the minute tick.
 */
final class StudyOngoing {
    static final String CHANNEL = "study-timer-ongoing";
    /**
     * Differs from StudyAlert's alert id, so the ongoing notification and an end-of-phase alert
     * can show side by side and be cancelled apart.
     */
    private static final int NOTIFICATION_ID = 7408;
    private static final int OPEN_REQUEST = 7409;
    private static final int TOGGLE_REQUEST = 7412;
    private static final int SKIP_REQUEST = 7413;

    private StudyOngoing() {}

    /**
     * Each call posts under the same id, so it redraws the one notification in place;
     * setOnlyAlertOnce and setSilent keep those redraws quiet.
     */
    static void update(Context context, JSONObject state, boolean enabled) {
        String status = state.optString("status", "idle");
        boolean running = "running".equals(status);
        // A missing status counts as idle, so only running and paused states show anything;
        // calling this after a stop, with the setting off or with notifications blocked clears the
        // notification instead.
        if (!enabled || !StudyAlert.canNotify(context) || (!running && !"paused".equals(status))) {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
            return;
        }
        ensureChannel(context);
        // The seconds shown and whether they count up come from this helper, read at the current
        // wall-clock time, not from the mode field.
        HomeWidgetLive.Timer timer = HomeWidgetLive.timer(state, System.currentTimeMillis());
        String phase = state.optString("phase", "focus");
        boolean focus = "focus".equals(phase);
        String mode = state.optString("mode", "pomodoro");
        // Phase is checked before mode: a short or long break gets its break label in any mode,
        // and only other phases fall through to the stopwatch, countdown or focus label.
        String label = context.getString("short".equals(phase) ? R.string.timer_ongoing_short
            : "long".equals(phase) ? R.string.timer_ongoing_long
            : "stopwatch".equals(mode) ? R.string.timer_ongoing_stopwatch
            : "countdown".equals(mode) ? R.string.timer_ongoing_countdown
            : R.string.timer_ongoing_focus);
        // A stopwatch shows whole minutes spent; a countdown rounds up, so 30 s left reads as 1.
        int minutes = timer.stopwatch() ? timer.shown() / 60 : (timer.shown() + 59) / 60;
        // With 125 s shown, a countdown reads (125 + 59) / 60 = 3 and a stopwatch 125 / 60 = 2,
        // before the digits are converted.
        String time = PomodoroWidget.persianDigits(String.valueOf(minutes));
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A paused state wraps the label in the paused title and takes the track color; a running
        // one takes the accent color in focus and the break color otherwise.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_timer)
            .setContentTitle(running ? label : context.getString(R.string.timer_ongoing_paused_title, label))
            .setContentText(context.getString(timer.stopwatch() ? R.string.timer_ongoing_spent : R.string.timer_ongoing_left, time))
            .setColor(ContextCompat.getColor(context, !running ? R.color.notification_track
                : focus ? R.color.notification_accent : R.color.notification_break))
            .setContentIntent(PendingIntent.getActivity(context, OPEN_REQUEST, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .addAction(0, context.getString(running ? R.string.timer_ongoing_pause : R.string.timer_ongoing_resume),
                StudyAlert.timerAction(context, TOGGLE_REQUEST, StudyTimerState.ACTION_TOGGLE));
        // Any phase other than focus gets a skip button, which sends ACTION_FINISH to the timer
        // receiver.
        if (!focus) {
            builder.addAction(0, context.getString(R.string.timer_ongoing_skip_break),
                StudyAlert.timerAction(context, SKIP_REQUEST, StudyTimerState.ACTION_FINISH));
        }
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS may have been revoked since canNotify was read.
        }
    }

    private static void ensureChannel(Context context) {
        // Channels exist only from API 26; on older systems NotificationCompat ignores the channel
        // id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as it is, so a changed name or description is never applied
        // to a channel already created.
        if (manager == null || manager.getNotificationChannel(CHANNEL) != null) return;
        // Low importance: shown in the shade without sound or heads-up.
        NotificationChannel channel = new NotificationChannel(CHANNEL, context.getString(R.string.timer_ongoing_channel), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.timer_ongoing_channel_description));
        // No launcher badge for a running timer.
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }
}
