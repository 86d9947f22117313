package ir.briroto.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the reminder schedule in SharedPreferences as JSON, one AlarmManager alarm per id, and
 * posts each reminder when its alarm fires.
 */
final class StudyReminders {
  static final String ACTION_FIRE = "ir.briroto.app.reminder.FIRE";
  static final String EXTRA_ID = "id";
  static final String GROUP_TASK = "task";
  static final String GROUP_NOTICE = "notice";
  static final String NOTICE_CHANNEL = "briroto-notice";
  // High-importance alert channel. Its settings are user-owned: once
  // created, Android never recreates them.
  static final String PLAY_CHANNEL = "briroto-play";
  static final int MAX_ITEMS = 64;
  private static final String TAG = "study-reminder";
  // Each reminder posts under this prefix plus its id.
  private static final String TAG_PREFIX = TAG + "/";
  private static final String CHANNEL = TAG;
  private static final String PREFS = "studygpt-study-reminders";
  private static final String ITEMS = "items";
  private static final String TASKS_LINK = "https://app.studyhub.example/#/study/tasks";
  private static final String APP_HOST = "app.studyhub.example";

  private StudyReminders() {}

  static final class Reminder {
    final String id;
    final long at;
    final String title;
    final String body;
    // Which Settings toggle owns this notification: "task" (default, the
    // daily-notifications toggle) or "notice" (developer notices). Persisted
    // entries without the field fall back to "task".
    final String group;
    // Optional target opened by the tap.
    final String link;

    // Task-toggle entry.
    Reminder(String id, long at, String title, String body) {
      this(id, at, title, body, GROUP_TASK, "");
    }

    Reminder(String id, long at, String title, String body, String group, String link) {
      this.id = id;
      this.at = at;
      this.title = title;
      this.body = body;
      this.group = group == null || group.isEmpty() ? GROUP_TASK : group;
      this.link = link == null ? "" : link;
    }
  }

  // Request codes for reminders sit in a fixed range starting at 20000.
  static int requestCode(String id) {
    // The mask keeps the low 14 bits and clears the sign, so even a negative hashCode lands in
    // 20000..36383. Distinct ids can share a code; the per-id data Uri in alarmIntent still keeps
    // their alarm PendingIntents apart.
    return 20_000 + (id.hashCode() & 0x3fff);
  }

  // One id can appear twice. Keep the later occurrence so the latest copy
  // deterministically wins.
  static List<Reminder> upcoming(List<Reminder> reminders, long now) {
    Map<String, Reminder> byId = new LinkedHashMap<>();
    for (Reminder reminder : reminders) {
      // Entries without an id are skipped, since the id keys the alarm, the stored entry and the
      // notification.
      if (reminder == null || reminder.id == null || reminder.id.isEmpty()) continue;
      // Removing first moves a repeated id to the end of the order. If the later copy is past, the
      // earlier future copy is dropped too.
      byId.remove(reminder.id);
      if (reminder.at > now) byId.put(reminder.id, reminder);
    }
    List<Reminder> result = new ArrayList<>(byId.values());
    // Collections.sort is stable, so reminders with the same time keep their last-occurrence
    // order.
    Collections.sort(result, (a, b) -> Long.compare(a.at, b.at));
    // Only the 64 soonest survive; anything later is neither stored nor scheduled.
    if (result.size() > MAX_ITEMS) return new ArrayList<>(result.subList(0, MAX_ITEMS));
    return result;
  }

  // Replaces the task group's schedule.
  static synchronized int replace(Context context, List<Reminder> reminders) {
    return replace(context, GROUP_TASK, reminders);
  }

  // Replaces one group's schedule and returns the number of future alarms
  // registered. Past reminders are ignored instead of firing immediately.
  // Only the same group's alarms are cancelled: a task push must not wipe
  // pending notice alarms, and a notices reset must not touch task ones.
  static synchronized int replace(Context context, String group, List<Reminder> reminders) {
    List<Reminder> next = new ArrayList<>();
    for (Reminder reminder : reminders) {
      if (reminder != null) {
        // Every copy is restamped with this call's group, so one call can only ever write its own
        // group.
        next.add(new Reminder(reminder.id, reminder.at, reminder.title, reminder.body, group, reminder.link));
      }
    }
    // One clock reading for the whole batch, so no entry is judged against a different now.
    List<Reminder> future = upcoming(next, System.currentTimeMillis());
    Set<String> futureIds = new HashSet<>();
    for (Reminder reminder : future) futureIds.add(reminder.id);
    // Cancel this group's alarms whose ids leave the schedule.
    List<Reminder> keep = new ArrayList<>();
    // Entries of other groups are carried over untouched. This group's entries that are absent
    // from the new future set lose their alarm.
    for (Reminder stored : stored(context)) {
      if (!group.equals(stored.group)) keep.add(stored);
      else if (!futureIds.contains(stored.id)) cancelAlarm(context, stored.id);
    }
    // Stored order becomes the other groups first, then this group in time order.
    keep.addAll(future);
    // Persisted before scheduling, so fire() finds each entry when its alarm goes off.
    store(context, keep);
    // Ids that stay in the schedule are not cancelled. Setting the same PendingIntent again
    // replaces the earlier alarm.
    for (Reminder reminder : future) schedule(context, reminder);
    return future.size();
  }

  // Android can clear its alarm table after reboots, package updates and
  // timezone changes. Re-register only reminders which are still future.
  static synchronized void restore(Context context) {
    // Here MAX_ITEMS applies to both groups together, so only the 64 soonest of the combined list
    // survive a restore.
    List<Reminder> future = upcoming(stored(context), System.currentTimeMillis());
    // Rewriting the store prunes past entries whose alarms were lost. Those reminders are dropped,
    // never shown late.
    store(context, future);
    for (Reminder reminder : future) schedule(context, reminder);
  }

  // Full reset: cancel every persisted alarm of any group, clear the stored
  // schedule and dismiss the reminders already shown.
  static synchronized void clearAll(Context context) {
    // Cancel before removing the list, because the stored ids are the only record of which alarms
    // exist.
    for (Reminder reminder : stored(context)) cancelAlarm(context, reminder.id);
    prefs(context).edit().remove(ITEMS).apply();
    NotificationManager manager = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    for (StatusBarNotification alert : manager.getActiveNotifications()) {
      // Both groups post under tags starting with TAG_PREFIX, so this dismisses task and notice
      // reminders and leaves other tags alone.
      String tag = alert.getTag();
      if (tag != null && tag.startsWith(TAG_PREFIX)) manager.cancel(tag, alert.getId());
    }
  }

  // Android 12 introduced a user-controlled exact-alarm special access.
  static boolean exactAllowed(Context context) {
    // Before Android 12, exact alarms need no grant.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    return alarms != null && alarms.canScheduleExactAlarms();
  }

  /**
   * Runs when a reminder alarm arrives. An unknown or already-consumed id posts nothing, so a
   * repeated delivery shows at most one notification.
   */
  synchronized static void fire(Context context, String id) {
    if (id == null) return;
    List<Reminder> stored = stored(context);
    List<Reminder> pending = new ArrayList<>();
    Reminder fired = null;
    for (Reminder reminder : stored) {
      if (id.equals(reminder.id)) fired = reminder;
      else pending.add(reminder);
    }
    if (fired == null) return;
    // The entry is consumed before notify, so it is gone even when notify returns without posting.
    store(context, pending);
    notify(context, fired);
  }

  private static void schedule(Context context, Reminder reminder) {
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarms == null) return;
    // FLAG_UPDATE_CURRENT reuses the id's existing PendingIntent, so rescheduling an id never
    // leaves two alarms.
    PendingIntent pending = alarmIntent(context, reminder.id, PendingIntent.FLAG_UPDATE_CURRENT);
    if (pending == null) return;
    boolean exact = exactAllowed(context);
    if (exact) {
      try {
        // at is wall-clock epoch milliseconds. RTC_WAKEUP wakes the device, and AllowWhileIdle
        // lets the alarm run during Doze.
        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.at, pending);
        return;
      } catch (SecurityException ignored) {
        // The user can revoke the special exact-alarm access at runtime.
      }
    }
    // Fall back to an inexact alarm so the reminder still fires.
    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.at, pending);
  }

  private static void cancelAlarm(Context context, String id) {
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
    // just to be cancelled.
    PendingIntent pending = alarmIntent(context, id, PendingIntent.FLAG_NO_CREATE);
    if (pending == null) return;
    if (alarms != null) alarms.cancel(pending);
    // Also invalidates the PendingIntent token itself, not only the alarm.
    pending.cancel();
  }

  private static PendingIntent alarmIntent(Context context, String id, int mutabilityFlag) {
    Intent intent = new Intent(context, StudyReminderReceiver.class)
        .setAction(ACTION_FIRE)
        .setData(Uri.fromParts("briroto-reminder", id, null))
        .putExtra(EXTRA_ID, id);
    // Android 12+ targets must state mutability on every PendingIntent.
    int flags = mutabilityFlag | PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getBroadcast(context, requestCode(id), intent, flags);
  }

  private static void notify(Context context, Reminder reminder) {
    if (!StudyAlert.canNotify(context)) return;
    boolean notice = GROUP_NOTICE.equals(reminder.group);
    // On Android 8+, a post to a missing channel is not shown, so the channel is created first.
    if (notice) ensureNoticeChannel(context);
    else ensureChannel(context);
    // The per-id request code gives each reminder its own tap intent, and FLAG_UPDATE_CURRENT
    // refreshes its target link.
    PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode(reminder.id), openIntent(context, reminder), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // An empty title falls back to the app name.
    String title = reminder.title.isEmpty() ? context.getString(R.string.app_name) : reminder.title;
    // On Android 8+, the channel importance decides alerting and PRIORITY_HIGH only affects older
    // systems.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notice ? NOTICE_CHANNEL : CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_timer)
        .setContentTitle(title)
        .setContentText(reminder.body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(reminder.body))
        .setContentIntent(contentIntent)
        .setAutoCancel(true)
        .setWhen(reminder.at)
        .setShowWhen(true)
        .setCategory(notice ? NotificationCompat.CATEGORY_RECOMMENDATION : NotificationCompat.CATEGORY_REMINDER)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setDefaults(NotificationCompat.DEFAULT_ALL);
    try {
      // Per-id tag: a repeat of the same id replaces its notification, ids whose codes collide
      // stay apart, and clearAll finds them all by TAG_PREFIX.
      NotificationManagerCompat.from(context).notify(TAG_PREFIX + reminder.id, requestCode(reminder.id), builder.build());
    } catch (SecurityException ignored) {
      // POST_NOTIFICATIONS may have been revoked after scheduling.
    }
  }

  private static Intent openIntent(Context context, Reminder reminder) {
    // An empty link opens the tasks page.
    Uri destination = Uri.parse(reminder.link.isEmpty() ? TASKS_LINK : reminder.link);
    // Links on the app's own host open inside MainActivity, and SINGLE_TOP reuses an instance
    // already on top.
    if (APP_HOST.equals(destination.getHost())) {
      return new Intent(Intent.ACTION_VIEW, destination, context, MainActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
    // Any other host goes to whatever app handles ACTION_VIEW for it.
    return new Intent(Intent.ACTION_VIEW, destination).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  // Notices get their own channel so the OS' mute of it is the push flag.
  static void ensureNoticeChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // An existing channel is left alone, so the user's changes to it persist.
    if (manager == null || manager.getNotificationChannel(NOTICE_CHANNEL) != null) return;
    // Default importance plays a sound but shows no heads-up, one step below the reminder channel.
    NotificationChannel channel = new NotificationChannel(NOTICE_CHANNEL, context.getString(R.string.notice_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription(context.getString(R.string.notice_notification_channel_description));
    manager.createNotificationChannel(channel);
  }

  // The notices push flag, read from the channel itself. Pre-O there is no
  // channel control beneath the app-wide gate.
  static boolean noticeEnabled(Context context) {
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(NOTICE_CHANNEL);
    // A channel not yet created counts as enabled, since it is created at default importance on
    // the first notice.
    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  // High-importance alert channel: channel settings are immutable after
  // creation, so the vibration and light must be part of creation.
  static void ensurePlayChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null || manager.getNotificationChannel(PLAY_CHANNEL) != null) return;
    NotificationChannel channel = new NotificationChannel(PLAY_CHANNEL, context.getString(R.string.play_notification_channel), NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(context.getString(R.string.play_notification_channel_description));
    channel.enableVibration(true);
    // Starts at once (0 ms delay), then alternates on/off: 90 on, 70 off, 90 on, 70 off, 260 on,
    // 580 ms in total.
    channel.setVibrationPattern(new long[]{0, 90, 70, 90, 70, 260});
    channel.enableLights(true);
    // ARGB with full alpha.
    channel.setLightColor(0xFFB8F03C);
    channel.setShowBadge(true);
    manager.createNotificationChannel(channel);
  }

  private static void ensureChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null || manager.getNotificationChannel(CHANNEL) != null) return;
    // High importance allows heads-up display.
    NotificationChannel channel = new NotificationChannel(CHANNEL, context.getString(R.string.reminder_notification_channel), NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(context.getString(R.string.reminder_notification_channel_description));
    manager.createNotificationChannel(channel);
  }

  private static List<Reminder> stored(Context context) {
    List<Reminder> result = new ArrayList<>();
    try {
      // An absent key reads as an empty list.
      JSONArray array = new JSONArray(prefs(context).getString(ITEMS, "[]"));
      for (int index = 0; index < array.length(); index += 1) {
        JSONObject item = array.optJSONObject(index);
        // Non-object elements are skipped. A missing at reads as 0 and a missing id as empty, and
        // upcoming drops both.
        if (item == null) continue;
        // A missing group reads as the task group.
        result.add(new Reminder(item.optString("id", ""), item.optLong("at", 0), item.optString("title", ""), item.optString("body", ""), item.optString("group", GROUP_TASK), item.optString("link", "")));
      }
    } catch (JSONException ignored) {
      // A corrupt preference value is discarded rather than crashing.
    }
    return result;
  }

  private static void store(Context context, List<Reminder> reminders) {
    JSONArray array = new JSONArray();
    for (Reminder reminder : reminders) {
      JSONObject item = new JSONObject();
      try {
        item.put("id", reminder.id).put("at", reminder.at).put("title", reminder.title).put("body", reminder.body).put("group", reminder.group).put("link", reminder.link);
      } catch (JSONException ignored) {
        // Drop an invalid entry instead of failing the whole schedule.
        continue;
      }
      array.put(item);
    }
    // apply() writes to disk in the background, but the in-memory value changes at once, so the
    // next stored() sees it.
    prefs(context).edit().putString(ITEMS, array.toString()).apply();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
