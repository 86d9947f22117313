package ir.briroto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class StudyRemindersTest {
    private static final long HOUR = 3_600_000L;
    private AppHost app;

    @Before
    public void startApp() {
        app = AppHost.start();
    }

    @Test
    public void scheduledReminderIsPostedOnceWhenItsAlarmFires() throws Exception {
        JSONObject result = app.resolve("StudyReminders", "setReminders", items(
            item("math", AppHost.now() + HOUR).put("title", "Math").put("body", "Chapter 3")
                .put("link", "https://app.studyhub.example/#/study/math"),
            item("physics", AppHost.now() + 2 * HOUR)));
        assertEquals(2, result.getInt("scheduled"));
        assertEquals(Arrays.asList("math", "physics"), armed());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        alarms().fireAlarm(alarm);
        app.idle();
        Notification posted = notifications().getNotification("study-reminder/math", StudyReminders.requestCode("math"));
        assertEquals("Math", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chapter 3", posted.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://app.studyhub.example/#/study/math", tap.getDataString());

        // A second delivery of the same alarm finds the reminder consumed.
        app.activity.getSystemService(NotificationManager.class).cancelAll();
        alarm.operation.send();
        app.idle();
        assertEquals(0, notifications().size());
    }

    @Test
    public void groupsReplaceOnlyThemselvesAndBadItemsChangeNothing() throws Exception {
        app.resolve("StudyReminders", "setReminders", items(item("task-1", AppHost.now() + HOUR)));
        JSONObject notices = items(item("notice-1", AppHost.now() + 2 * HOUR)).put("group", "notice");
        assertEquals(1, app.resolve("StudyReminders", "setReminders", notices).getInt("scheduled"));
        assertEquals(Arrays.asList("task-1", "notice-1"), armed());
        // An empty task list clears the task group alone.
        app.resolve("StudyReminders", "setReminders", items());
        assertEquals(Arrays.asList("notice-1"), armed());

        assertEquals("items[1].id is required", app.reject("StudyReminders", "setReminders",
            items(item("ok", AppHost.now() + HOUR), new JSONObject().put("at", AppHost.now() + HOUR))));
        assertEquals("items[0].at must be epoch milliseconds", app.reject("StudyReminders", "setReminders",
            items(new JSONObject().put("id", "late").put("at", String.valueOf(AppHost.now() + HOUR)))));
        assertEquals("group must be task or notice", app.reject("StudyReminders", "setReminders", items().put("group", "other")));
        assertEquals(Arrays.asList("notice-1"), armed());
    }

    @Test
    public void clearAllCancelsAlarmsAndShownReminders() throws Exception {
        app.resolve("StudyReminders", "setReminders", items(item("a", AppHost.now() + HOUR), item("b", AppHost.now() + 2 * HOUR)));
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        app.idle();
        assertEquals(1, notifications().size());
        app.resolve("StudyReminders", "clearAll");
        assertTrue(armed().isEmpty());
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushAndNoticeFlagsAnswer() throws Exception {
        // The build carries no google_app_id, so push is not available.
        assertFalse(app.resolve("StudyReminders", "pushAvailable").getBoolean("available"));
        assertTrue(app.resolve("StudyReminders", "noticeEnabled").getBoolean("enabled"));
        notifications().setNotificationsEnabled(false);
        assertFalse(app.resolve("StudyReminders", "noticeEnabled").getBoolean("enabled"));
    }

    @Test
    public void bootArmsOnlyFutureReminders() throws Exception {
        app.resolve("StudyReminders", "setReminders", items(item("soon", AppHost.now() + HOUR), item("later", AppHost.now() + 3 * HOUR)));
        // The device was off while the first reminder came due; its alarms are gone.
        AlarmManager manager = app.activity.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) manager.cancel(alarm.operation);
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        app.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.activity.getPackageName()));
        app.idle();
        assertEquals(Arrays.asList("later"), armed());
    }

    @Test
    public void upcomingKeepsTheLastCopySortsAndCaps() {
        List<StudyReminders.Reminder> input = new ArrayList<>();
        input.add(new StudyReminders.Reminder("a", 300, "first", ""));
        input.add(new StudyReminders.Reminder("b", 200, "", ""));
        input.add(new StudyReminders.Reminder("a", 100, "second", ""));
        input.add(new StudyReminders.Reminder("past", 50, "", ""));
        input.add(new StudyReminders.Reminder("", 400, "", ""));
        List<StudyReminders.Reminder> upcoming = StudyReminders.upcoming(input, 60);
        assertEquals(2, upcoming.size());
        assertEquals("second", upcoming.get(0).title);
        assertEquals("b", upcoming.get(1).id);
        // A later past copy drops an earlier future one.
        input.add(new StudyReminders.Reminder("b", 10, "", ""));
        assertEquals(1, StudyReminders.upcoming(input, 60).size());

        List<StudyReminders.Reminder> many = new ArrayList<>();
        for (int i = 0; i < 70; i++) many.add(new StudyReminders.Reminder("r" + i, 1000 - i, "", ""));
        List<StudyReminders.Reminder> capped = StudyReminders.upcoming(many, 0);
        assertEquals(StudyReminders.MAX_ITEMS, capped.size());
        assertEquals("r69", capped.get(0).id);
        int code = StudyReminders.requestCode("\u0000negative-hash-\uffff");
        assertTrue(code >= 20_000 && code <= 36_383);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.activity.getSystemService(AlarmManager.class));
    }

    /** The reminder ids whose alarms are armed, in time order. */
    private List<String> armed() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = new ArrayList<>(alarms().getScheduledAlarms());
        scheduled.sort(null);
        List<String> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (StudyReminders.ACTION_FIRE.equals(intent.getAction())) ids.add(intent.getStringExtra(StudyReminders.EXTRA_ID));
        }
        return ids;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.activity.getSystemService(NotificationManager.class));
    }

    private static JSONObject item(String id, long at) throws Exception {
        return new JSONObject().put("id", id).put("at", at);
    }

    private static JSONObject items(JSONObject... items) throws Exception {
        return new JSONObject().put("items", new JSONArray(Arrays.asList(items)));
    }
}
