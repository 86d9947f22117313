package ir.briroto.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;

/**
 * End-of-phase and check-in alerts, and the short start and pause cues. An alert plays its sound,
 * vibrates and, unless the app is on screen, posts a notification with its follow-up actions. A
 * receiver's PendingResult is finished once the sound is over.
 */
final class StudyAlert {
    static final String CHANNEL = "study-timer-alert";
    private static final String PREFS = "studygpt-study-alert";
    private static final String LAST_KEY = "lastKey";
    private static final int NOTIFICATION_ID = 7402;
    private static final int OPEN_REQUEST = 7403;
    private static final int NEXT_REQUEST = 7404;
    private static final int CHECKIN_REQUEST = 7405;
    private static final long[] ALERT_PATTERN = {0, 400, 200, 400};
    private static final long[] CUE_PATTERN = {0, 60};

    /** Set by MainActivity while it is resumed: on screen, an alert only sounds and vibrates. */
    static volatile boolean foreground;

    /** The alert sound now playing, so cancel can stop it. Cues are left to end by themselves. */
    private static Sound alertSound;

    private StudyAlert() {}

    static void fire(
        Context context,
        String key,
        String kind,
        String sound,
        boolean vibrate,
        boolean alarmStream,
        String title,
        String body,
        BroadcastReceiver.PendingResult pendingResult
    ) {
        fire(context, key, kind, sound, vibrate, alarmStream, title, body, null, pendingResult);
    }

    /**
     * Alerts once per key: a repeated alarm or page call for the same phase stays silent.
     * `next` labels the action that starts the next phase; null leaves it out.
     */
    static void fire(
        Context context,
        String key,
        String kind,
        String sound,
        boolean vibrate,
        boolean alarmStream,
        String title,
        String body,
        String next,
        BroadcastReceiver.PendingResult pendingResult
    ) {
        synchronized (StudyAlert.class) {
            if (key.equals(prefs(context).getString(LAST_KEY, null))) {
                finish(pendingResult);
                return;
            }
            prefs(context).edit().putString(LAST_KEY, key).apply();
        }
        if (!foreground) post(context, kind, title, body, next);
        if (vibrate) vibrate(context, ALERT_PATTERN);
        synchronized (StudyAlert.class) {
            if (alertSound != null) end(alertSound);
            alertSound = play(context, soundFor(sound), alarmStream, pendingResult);
        }
    }

    static void cue(Context context, String kind, boolean vibrate, BroadcastReceiver.PendingResult pendingResult) {
        if (vibrate) vibrate(context, CUE_PATTERN);
        play(context, "pause".equals(kind) ? R.raw.cue_pause : R.raw.cue_start, false, pendingResult);
    }

    /** Removes the alert notification and stops its sound. */
    static void cancel(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
        synchronized (StudyAlert.class) {
            if (alertSound != null) end(alertSound);
        }
    }

    static boolean canNotify(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, context.getString(R.string.timer_notification_channel), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.timer_notification_channel_description));
        // The alert plays its own chosen sound and pattern, so the channel stays silent.
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }

    private static void post(Context context, String kind, String title, String body, String next) {
        if (!canNotify(context)) return;
        ensureChannel(context);
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_timer)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(PendingIntent.getActivity(context, OPEN_REQUEST, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH);
        if (next != null) {
            builder.addAction(0, next, timerAction(context, NEXT_REQUEST, StudyTimerState.ACTION_START));
        }
        // A missed check-in has paused the timer, and the receiver confirms only a running one.
        if ("checkin".equals(kind) && "running".equals(StudyTimerState.get(context).optString("status"))) {
            builder.addAction(0, context.getString(R.string.timer_checkin_confirm), timerAction(context, CHECKIN_REQUEST, "ir.briroto.app.timer.CHECKIN"));
        }
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS may have been revoked; the sound still plays.
        }
    }

    static PendingIntent timerAction(Context context, int request, String action) {
        return PendingIntent.getBroadcast(
            context,
            request,
            new Intent(context, StudyTimerReceiver.class).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /** The raw sound a preference names; any other name plays nothing. */
    private static int soundFor(String name) {
        if ("chime".equals(name)) return R.raw.alert_chime;
        if ("soft".equals(name)) return R.raw.alert_soft;
        if ("bell".equals(name)) return R.raw.alert_bell;
        if ("digital".equals(name)) return R.raw.alert_digital;
        return 0;
    }

    private static void vibrate(Context context, long[] pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }

    /** Plays a raw sound once; null when there is nothing to play, the result then finished. */
    private static Sound play(Context context, int res, boolean alarmStream, BroadcastReceiver.PendingResult pendingResult) {
        if (res == 0) {
            finish(pendingResult);
            return null;
        }
        Sound sound = new Sound(pendingResult);
        try {
            // The alarm stream sounds even when notification sounds are turned down.
            sound.player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(alarmStream ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            sound.player.setDataSource(context, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + res));
            sound.player.setOnCompletionListener(done -> end(sound));
            sound.player.setOnErrorListener((failed, what, extra) -> {
                end(sound);
                return true;
            });
            sound.player.prepare();
            sound.player.start();
            return sound;
        } catch (IOException | RuntimeException error) {
            end(sound);
            return null;
        }
    }

    /** Releases the player and finishes its broadcast, once, whichever of completion, error or cancel comes first. */
    private static synchronized void end(Sound sound) {
        if (sound.ended) return;
        sound.ended = true;
        sound.player.release();
        if (alertSound == sound) alertSound = null;
        finish(sound.pendingResult);
    }

    private static void finish(BroadcastReceiver.PendingResult pendingResult) {
        if (pendingResult != null) pendingResult.finish();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static final class Sound {
        final MediaPlayer player = new MediaPlayer();
        final BroadcastReceiver.PendingResult pendingResult;
        boolean ended;

        Sound(BroadcastReceiver.PendingResult pendingResult) {
            this.pendingResult = pendingResult;
        }
    }
}
