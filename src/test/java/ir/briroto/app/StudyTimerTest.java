/*
 * Runs the timer under Robolectric and drives it the ways the app is driven: page calls through
 * AppHost's resolve and reject, broadcasts to StudyTimerReceiver, fired alarms, a boot broadcast,
 * and the activity leaving or returning to the screen. Each test then reads the outcome back
 * through getState, the shadow notification and alarm managers, and the `sounds` list. The
 * broadcast and fireAlarm helpers idle the host after acting, so the receiver's work has finished
 * before anything is asserted. The last few tests call the static phase, round, check-in and
 * elapsed-time functions of StudyTimerState directly.
 */
package ir.briroto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StudyTimerTest {
    private static final String START = StudyTimerState.ACTION_START;
    private static final String TOGGLE = StudyTimerState.ACTION_TOGGLE;
    private static final String FINISH = StudyTimerState.ACTION_FINISH;
    private static final String COMPLETE = StudyTimerState.ACTION_COMPLETE;
    /**
     * The check-in action is spelled out here rather than taken from StudyTimerState, and the
     * check-in alert's button must carry exactly this string.
     */
    private static final String CHECKIN = "ir.briroto.app.timer.CHECKIN";

    /**
     * Every data source the media player was asked to play, in order. Tests compare entries with
     * raw() to learn which sound played, and compare the list's size to learn whether anything new
     * played; JUnit builds a new instance per test, so the list starts empty each time.
     */
    private final List<DataSource> sounds = new ArrayList<>();
    private AppHost app;

    @Before
    public void startApp() {
        // The host plays every raw sound as a 200 ms clip and records which one was asked for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            // MediaInfo takes a duration and a preparation delay, so each clip lasts 200 ms and is
            // ready at once.
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
        app = AppHost.start();
    }

    @Test
    public void setStateRoundTripsAndTransitionsAreSentToThePage() throws Exception {
        // The handle returned here is what app.events reads later to get the stateChanged events
        // the page received.
        String changes = app.listen("StudyTimer", "stateChanged");
        // The state sent carries no id, yet the stored copy comes back with id "timer", so
        // setState supplies it.
        JSONObject state = new JSONObject().put("mode", "countdown").put("phase", "focus")
            .put("status", "idle").put("durationSeconds", 600).put("sessionId", JSONObject.NULL);
        app.resolve("StudyTimer", "setState", new JSONObject().put("state", state));
        JSONObject stored = state();
        assertEquals("countdown", stored.getString("mode"));
        assertEquals(600, stored.getInt("durationSeconds"));
        assertEquals("timer", stored.getString("id"));
        // A call with no state key is refused, and reject returns the refusal message for
        // comparison.
        assertEquals("state is required", app.reject("StudyTimer", "setState", new JSONObject()));

        broadcast(START);
        List<JSONObject> sent = app.events(changes);
        // Several changes may be sent for one action, so only the latest is checked.
        assertEquals("running", sent.get(sent.size() - 1).getJSONObject("state").getString("status"));
    }

    @Test
    public void receiverActionsMoveThePhaseMachineAndFillTheOutbox() throws Exception {
        // No setState precedes this, so START acts on the default state, which the asserts below
        // show is a 1500-second focus followed by a 300-second break.
        broadcast(START);
        assertEquals("running", state().getString("status"));
        // The deadline alarm is armed at the end of the 25-minute focus.
        assertEquals(AppHost.now() + 1_500_000, alarm(COMPLETE).getTriggerAtMs(), 1_000);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        broadcast(TOGGLE);
        assertEquals("paused", state().getString("status"));
        // Two minutes on the shadow clock become exactly 120 elapsed seconds when paused.
        assertEquals(120, state().getInt("elapsedSeconds"));
        broadcast(TOGGLE);
        assertEquals("running", state().getString("status"));
        // Finishing mid-focus leaves the timer idle on the short break, already sized at 300
        // seconds.
        broadcast(FINISH);
        JSONObject finished = state();
        assertEquals("idle", finished.getString("status"));
        assertEquals("short", finished.getString("phase"));
        assertEquals(300, finished.getInt("durationSeconds"));

        // The outbox keeps events in the order they happened: start, pause, resume, complete.
        JSONArray events = events();
        assertEquals("focus.start", events.getJSONObject(0).getString("type"));
        assertEquals(1500, events.getJSONObject(0).getJSONObject("payload").getInt("planned_seconds"));
        assertEquals("focus.pause", events.getJSONObject(1).getString("type"));
        assertEquals("focus.resume", events.getJSONObject(2).getString("type"));
        JSONObject complete = events.getJSONObject(3);
        assertEquals("focus.complete", complete.getString("type"));
        // Finishing after about 120 of 1500 seconds credits no round, just as roundsFor gives 0
        // for 1499 of 1500.
        assertEquals(0, complete.getJSONObject("payload").getInt("rounds"));
        // A completion with study time marks today for the widget.
        JSONObject study = new JSONObject(app.activity.getSharedPreferences("briroto-home-widget", Context.MODE_PRIVATE).getString("study", "{}"));
        assertEquals(HomeWidgetState.epochDay(AppHost.now()), study.getLong("last"));

        app.resolve("StudyTimer", "acknowledgeEvents", new JSONObject().put("ids",
            new JSONArray().put(events.getJSONObject(0).getString("id")).put(events.getJSONObject(1).getString("id"))));
        // Acknowledging two ids removes only those events; the other two stay in order, with the
        // resume now first.
        assertEquals(2, events().length());
        assertEquals("focus.resume", events().getJSONObject(0).getString("type"));
    }

    @Test
    public void phaseEndAlarmAlertsWithTheNextActionAndThePreferredSound() throws Exception {
        app.resolve("StudyTimer", "setAlertPreferences", new JSONObject().put("focusSound", "bell"));
        broadcast(START);
        // The app leaves the screen before the phase ends.
        app.controller.pause().stop();
        // Here the whole 1500 seconds has passed, so the completion event below reports one round.
        fireAlarm(COMPLETE);
        Notification alert = notification(StudyAlert.CHANNEL);
        assertEquals(app.activity.getString(R.string.timer_focus_title), alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.activity.getString(R.string.timer_start_break), alert.actions[0].title.toString());
        assertEquals(START, shadowOf(alert.actions[0].actionIntent).getSavedIntent().getAction());
        // The bell chosen for focus is what plays when focus ends, even though the activity is
        // stopped.
        assertTrue(sounds.contains(raw(R.raw.alert_bell)));
        assertEquals(1, events().getJSONObject(1).getJSONObject("payload").getInt("rounds"));
        assertEquals("short", state().getString("phase"));

        // Starting the break from the alert's action takes the alert away.
        broadcast(START);
        assertNull(find(StudyAlert.CHANNEL));
    }

    @Test
    public void stopwatchCheckInAlertsAndTheConfirmCreditsTheBlock() throws Exception {
        startStopwatch();
        app.controller.pause().stop();
        // In stopwatch mode the COMPLETE alarm first goes off at the 600-second block boundary and
        // raises the check-in, not a phase end.
        fireAlarm(COMPLETE);
        Notification checkin = notification(StudyAlert.CHANNEL);
        assertEquals(app.activity.getString(R.string.timer_checkin_title), checkin.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(CHECKIN, shadowOf(checkin.actions[0].actionIntent).getSavedIntent().getAction());

        broadcast(CHECKIN);
        // Confirming credits the first block and clears the check-in alert.
        assertEquals(1, state().getInt("checkedBlocks"));
        assertNull(find(StudyAlert.CHANNEL));
        JSONObject event = events().getJSONObject(1);
        assertEquals("focus.checkin", event.getString("type"));
        assertEquals(1, event.getJSONObject("payload").getInt("block"));
    }

    @Test
    public void unansweredCheckInPausesAtTheBlockBoundary() throws Exception {
        startStopwatch();
        app.controller.pause().stop();
        // This first alarm only asks for the check-in, which is then left unanswered.
        fireAlarm(COMPLETE);
        // The next alarm targets the end of the grace window; it pauses with only the block credited.
        fireAlarm(COMPLETE);
        JSONObject paused = state();
        assertEquals("paused", paused.getString("status"));
        assertTrue(paused.getBoolean("checkinMissed"));
        // The clock stands at 720 seconds (600 plus 120 of grace), but only the 600 of the
        // confirmed boundary count.
        assertEquals(600, paused.getInt("elapsedSeconds"));
        // The paused timer cannot be confirmed, so the missed alert offers no confirm action.
        Notification missed = notification(StudyAlert.CHANNEL);
        assertEquals(app.activity.getString(R.string.timer_checkin_missed_title), missed.extras.getString(Notification.EXTRA_TITLE));
        assertNull(missed.actions);
    }

    @Test
    public void alertAndCueFromThePageSoundAndPostOnce() throws Exception {
        // With the activity paused, the page's alert also posts a notification.
        app.controller.pause();
        JSONObject alert = new JSONObject().put("key", "page-1").put("sound", "digital")
            .put("title", "Done").put("body", "Well done");
        app.resolve("StudyTimer", "alert", alert);
        assertEquals("Done", notification(StudyAlert.CHANNEL).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(sounds.contains(raw(R.raw.alert_digital)));
        int played = sounds.size();
        // A second alert with the same key plays nothing, which is why the count of sounds is
        // unchanged.
        app.resolve("StudyTimer", "alert", alert);
        assertEquals(played, sounds.size());
        assertEquals("key is required", app.reject("StudyTimer", "alert", new JSONObject()));

        // A cue plays its own sound and posts nothing.
        app.resolve("StudyTimer", "cue", new JSONObject().put("kind", "pause"));
        assertEquals(raw(R.raw.cue_pause), sounds.get(sounds.size() - 1));

        // On screen, an alert sounds without a notification.
        notificationManager().cancelAll();
        app.controller.resume();
        app.resolve("StudyTimer", "alert", alert.put("key", "page-2"));
        assertNull(find(StudyAlert.CHANNEL));
        assertEquals(raw(R.raw.alert_digital), sounds.get(sounds.size() - 1));
    }

    @Test
    public void ongoingNotificationFollowsTheTimerAndItsPreference() throws Exception {
        broadcast(START);
        // Minutes left are shown in Persian digits: 25 at the start, 15 after ten minutes.
        Notification running = notification(StudyOngoing.CHANNEL);
        assertEquals(app.activity.getString(R.string.timer_ongoing_focus), running.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.activity.getString(R.string.timer_ongoing_left, "۲۵"), running.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.activity.getString(R.string.timer_ongoing_pause), running.actions[0].title.toString());
        // The minute tick is armed while the timer runs.
        assertNotNull(alarm(StudyTimerState.ACTION_WIDGET_TICK));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        broadcast(TOGGLE);
        Notification paused = notification(StudyOngoing.CHANNEL);
        assertEquals(app.activity.getString(R.string.timer_ongoing_paused_title, app.activity.getString(R.string.timer_ongoing_focus)),
            paused.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.activity.getString(R.string.timer_ongoing_left, "۱۵"), paused.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.activity.getString(R.string.timer_ongoing_resume), paused.actions[0].title.toString());

        // Finishing makes the timer idle, and an idle timer has no ongoing notification.
        broadcast(FINISH);
        assertNull(find(StudyOngoing.CHANNEL));
        // The break offers a skip; turning the preference off removes the notification.
        broadcast(START);
        // The break's second action is the skip, which sends FINISH.
        assertEquals(FINISH, shadowOf(notification(StudyOngoing.CHANNEL).actions[1].actionIntent).getSavedIntent().getAction());
        app.resolve("StudyTimer", "setAlertPreferences", new JSONObject().put("ongoing", false));
        assertNull(find(StudyOngoing.CHANNEL));
        // Switched back on mid-run, the notification appears and its minute tick is armed again.
        broadcast(FINISH);
        broadcast(START);
        app.resolve("StudyTimer", "setAlertPreferences", new JSONObject().put("ongoing", true));
        assertNotNull(find(StudyOngoing.CHANNEL));
        assertNotNull(alarm(StudyTimerState.ACTION_WIDGET_TICK));
    }

    @Test
    public void permissionAndSettingsCallsAnswer() throws Exception {
        // Before any grant the notification permission reads "prompt".
        assertEquals("prompt", app.resolve("StudyTimer", "checkPermissions").getString("notifications"));
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", app.resolve("StudyTimer", "requestPermissions").getString("notifications"));

        // With exact alarms refused, the status reports them as required but not granted, and
        // asking for access opens the system page for it.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        JSONObject exact = app.resolve("StudyTimer", "getExactAlarmStatus");
        assertTrue(exact.getBoolean("required"));
        assertFalse(exact.getBoolean("granted"));
        app.resolve("StudyTimer", "requestExactAlarmAccess");
        Intent access = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, access.getAction());

        // While the notice channel is enabled, the app-wide notification settings open.
        app.resolve("StudyTimer", "openNotificationSettings");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app.activity.getApplication()).getNextStartedActivity().getAction());
        // With the notice channel muted, its own page opens.
        NotificationChannel notice = notificationManager().getNotificationChannel(StudyReminders.NOTICE_CHANNEL);
        notice.setImportance(NotificationManager.IMPORTANCE_NONE);
        // Registering the channel again is how the test applies the muted importance.
        notificationManager().createNotificationChannel(notice);
        app.resolve("StudyTimer", "openNotificationSettings");
        Intent channel = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals(StudyReminders.NOTICE_CHANNEL, channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void widgetArtIsStoredUnderItsKey() throws Exception {
        // A four-byte Base64 payload serves as both images.
        String png = Base64.encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Base64.NO_WRAP);
        // Before any art is stored, the key reads as null.
        assertTrue(app.resolve("StudyTimer", "getWidgetArtKey").isNull("key"));
        app.resolve("StudyTimer", "setWidgetArt", new JSONObject().put("seated", png).put("away", png).put("key", "art-2"));
        assertEquals("art-2", app.resolve("StudyTimer", "getWidgetArtKey").getString("key"));
        // Leaving out "away" refuses the whole call with one message naming all three fields.
        assertEquals("seated, away and key are required",
            app.reject("StudyTimer", "setWidgetArt", new JSONObject().put("seated", png).put("key", "art-3")));
    }

    @Test
    public void bootSettlesAnOverdueTimer() throws Exception {
        broadcast(START);
        // The device was off past the deadline; its alarm was lost.
        AlarmManager manager = app.activity.getSystemService(AlarmManager.class);
        // Every scheduled alarm is cancelled, so only the boot handling can settle the timer.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) manager.cancel(alarm.operation);
        // Thirty minutes is past the 25-minute focus deadline.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        app.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.activity.getPackageName()));
        app.idle();
        assertEquals("idle", state().getString("status"));
        assertEquals("short", state().getString("phase"));
        // Event 0 is the start, and the completion recorded at boot follows it.
        assertEquals("focus.complete", events().getJSONObject(1).getString("type"));
    }

    @Test
    public void pomodoroPhaseMachine() {
        // The third argument is a round count and the fourth the long-break interval: 3 of 4 gives
        // a short break and 4 of 4 a long one, unless the second argument is false.
        assertEquals("short", StudyTimerState.phaseAfter("focus", true, 3, 4));
        assertEquals("long", StudyTimerState.phaseAfter("focus", true, 4, 4));
        assertEquals("short", StudyTimerState.phaseAfter("focus", false, 4, 4));
        assertEquals("focus", StudyTimerState.phaseAfter("long", true, 4, 4));
        // An interval under 2 is raised to 2, so not every focus earns a long break.
        assertEquals("short", StudyTimerState.phaseAfter("focus", true, 3, 1));
    }

    @Test
    public void roundsPerMode() {
        // A pomodoro round needs the full planned time: 1500 of 1500 gives 1 and 1499 gives 0.
        assertEquals(1, StudyTimerState.roundsFor("pomodoro", 1500, 1500, 0, 1500, 1500, 300));
        assertEquals(0, StudyTimerState.roundsFor("pomodoro", 1500, 1499, 0, 1500, 1500, 300));
        // A countdown counts 1500-second rounds, so 3000 seconds give 2, and a whole 600-second
        // countdown still gives 1.
        assertEquals(2, StudyTimerState.roundsFor("countdown", 3000, 3000, 0, 1500, 1500, 300));
        assertEquals(1, StudyTimerState.roundsFor("countdown", 600, 600, 0, 1500, 1500, 300));
        // Boundaries fall at 1500 and 3000; with one confirmed, 3100 seconds credits 2.
        assertEquals(2, StudyTimerState.roundsFor("stopwatch", 14_400, 3100, 1, 1500, 1500, 300));
        // Only the next unconfirmed boundary is credited, and only within its grace.
        assertEquals(1, StudyTimerState.roundsFor("stopwatch", 14_400, 3100, 0, 1500, 1500, 300));
        // With 100-second blocks, shrinking the grace from 300 to 60 lowers the credit from 31 to
        // 30.
        assertEquals(31, StudyTimerState.roundsFor("stopwatch", 14_400, 3100, 1, 1500, 100, 300));
        assertEquals(30, StudyTimerState.roundsFor("stopwatch", 14_400, 3100, 1, 1500, 100, 60));
        // Resuming at 1600 is 100 seconds past the 1500 boundary and inside the 300 grace, so it
        // confirms; 1900 is 400 past and does not.
        assertTrue(StudyTimerState.confirmsOnResume("stopwatch", 1600, 0, 1500, 300));
        assertFalse(StudyTimerState.confirmsOnResume("stopwatch", 1900, 0, 1500, 300));
    }

    @Test
    public void checkInWindowAndClampedElapsed() throws Exception {
        JSONObject state = new JSONObject().put("mode", "stopwatch").put("phase", "focus").put("status", "running")
            .put("segmentStartedAt", "2026-01-01T00:00:00Z").put("elapsedSeconds", 600).put("durationSeconds", 14_400);
        long start = java.time.Instant.parse("2026-01-01T00:00:00Z").toEpochMilli();
        // No block size is set, and the window asserted shows block 1 ending at 1500 elapsed: with
        // 600 already counted that is 900 seconds after the segment start, and the grace runs 300
        // more, to 1200 seconds.
        long[] window = StudyTimerState.checkin(state);
        assertEquals(1, window[0]);
        assertEquals(start + 900_000, window[2]);
        assertEquals(start + 1_200_000, window[3]);
        // When the boundary coincides with the 1500-second duration there is no check-in, and a
        // paused timer has none either.
        assertNull(StudyTimerState.checkin(state.put("durationSeconds", 1500)));
        assertNull(StudyTimerState.checkin(state.put("durationSeconds", 14_400).put("status", "paused")));

        // Elapsed is whole seconds, 600 plus the 1.999 s since start gives 601; a time before the
        // start adds nothing; and the total is capped at the 1500 duration.
        assertEquals(601, StudyTimerState.clampedElapsed(1500, 600, start, start + 1_999));
        assertEquals(600, StudyTimerState.clampedElapsed(1500, 600, start, start - 5_000));
        assertEquals(1500, StudyTimerState.clampedElapsed(1500, 600, start, start + 3_600_000));
    }

    /** A stopwatch with a check-in every ten minutes and two minutes of grace, started. */
    private void startStopwatch() throws Exception {
        JSONObject stopwatch = new JSONObject().put("mode", "stopwatch").put("phase", "focus").put("status", "idle")
            .put("durationSeconds", 14_400).put("blockSeconds", 600).put("checkinGraceSeconds", 120)
            .put("sessionId", JSONObject.NULL);
        app.resolve("StudyTimer", "setState", new JSONObject().put("state", stopwatch));
        broadcast(START);
    }

    private void broadcast(String action) {
        // The intent is addressed to the receiver class, so it reaches only the receiver and not
        // other listeners.
        app.activity.sendBroadcast(new Intent(app.activity, StudyTimerReceiver.class).setAction(action));
        app.idle();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Only the first scheduled alarm carrying the action is returned.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no alarm for " + action);
        return null;
    }

    /** Moves the clock to the alarm's time and lets the alarm go off. */
    private void fireAlarm(String action) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
        // Math.max keeps the clock from moving backwards when the alarm's time has already passed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, alarm.getTriggerAtMs() - AppHost.now())));
        shadowOf(app.activity.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        app.idle();
    }

    private JSONObject state() throws Exception {
        // Each call asks the page bridge again, so every read sees the latest state.
        return app.resolve("StudyTimer", "getState").getJSONObject("state");
    }

    private JSONArray events() throws Exception {
        return app.resolve("StudyTimer", "getState").getJSONArray("events");
    }

    private NotificationManager notificationManager() {
        return app.activity.getSystemService(NotificationManager.class);
    }

    private Notification find(String channel) {
        // Only the first notification on the channel is returned, and null means none is showing.
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
            if (channel.equals(notification.getChannelId())) return notification;
        }
        return null;
    }

    private Notification notification(String channel) {
        Notification found = find(channel);
        assertNotNull("no notification on " + channel, found);
        return found;
    }

    private DataSource raw(int sound) {
        // The URI carries the numeric resource id, so it must be built the same way as the one the
        // media player received for the comparison to match.
        return DataSource.toDataSource(app.activity, Uri.parse("android.resource://ir.briroto.app/" + sound));
    }
}
