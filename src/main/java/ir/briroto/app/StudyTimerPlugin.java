/*
 * Exposes the study timer to the web layer: state reads and writes, event acknowledgement, one-off
 * alerts and cues, alert preferences, notification and exact-alarm permissions, settings shortcuts
 * and widget art. Most methods delegate to StudyTimerState, StudyAlert or WidgetArt. load records
 * the newest plugin in a static weak reference, so dispatchStateChanged, a static method that
 * needs no instance, can push a stateChanged event with the same state-plus-events payload that
 * getState returns. Permission handling splits at Android 13: newer systems use Capacitor's
 * runtime flow, and older ones report the AndroidX notifications-enabled flag.
 */
package ir.briroto.app;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "StudyTimer",
    permissions = {
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
    }
)
public class StudyTimerPlugin extends Plugin {
  // The reference is weak, so this static field does not keep an unloaded plugin alive. Only the
  // last loaded instance is held, and when it is gone, dispatchStateChanged does nothing.
  private static WeakReference<StudyTimerPlugin> active = new WeakReference<>(null);

  @Override
  public void load() {
    active = new WeakReference<>(this);
    // Restores the persisted timer each time the plugin loads.
    StudyTimerState.restore(getContext());
  }

  @PluginMethod
  public void getState(PluginCall call) {
    call.resolve(result(getContext()));
  }

  @PluginMethod
  public void setState(PluginCall call) {
    JSObject state = call.getObject("state");
    if (state == null) { call.reject("state is required"); return; }
    StudyTimerState.save(getContext(), state);
    call.resolve();
  }

  @PluginMethod
  public void acknowledgeEvents(PluginCall call) {
    // A call without ids passes an empty array on instead of being rejected.
    JSArray ids = call.getArray("ids", new JSArray());
    StudyTimerState.acknowledge(getContext(), ids);
    call.resolve();
  }

  @PluginMethod
  public void alert(PluginCall call) {
    // Only key is required; every other argument falls back to the default written beside it.
    String key = call.getString("key");
    if (key == null) {
      call.reject("key is required");
      return;
    }
    StudyAlert.fire(
        getContext(),
        key,
        call.getString("kind", "focus"),
        call.getString("sound", "chime"),
        call.getBoolean("vibrate", true),
        call.getBoolean("alarmStream", false),
        call.getString("title", ""),
        call.getString("body", ""),
        null);
    call.resolve();
  }

  @PluginMethod
  public void cue(PluginCall call) {
    StudyAlert.cue(
        getContext(),
        call.getString("kind", "start"),
        call.getBoolean("vibrate", true),
        null);
    call.resolve();
  }

  @PluginMethod
  public void setAlertPreferences(PluginCall call) {
    JSObject values = new JSObject();
    // Absent fields are filled with defaults, so setAlertPreferences receives all six keys on
    // every call.
    values.put("focusSound", call.getString("focusSound", "chime"));
    values.put("breakSound", call.getString("breakSound", "soft"));
    values.put("vibrate", call.getBoolean("vibrate", true));
    values.put("alarmStream", call.getBoolean("alarmStream", false));
    // Both switches default to on when absent: the status chip and the
    // "start" cue.
    values.put("ongoing", call.getBoolean("ongoing", true));
    values.put("start", call.getBoolean("start", true));
    StudyTimerState.setAlertPreferences(getContext(), values);
    call.resolve();
  }

  @Override
  @PluginMethod
  public void checkPermissions(PluginCall call) {
    // Runtime notification permission is an Android 13+ API; older systems
    // go through AndroidX's own query.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { super.checkPermissions(call); return; }
    // Reports under the same "notifications" key as Capacitor's result, mapping the app-wide
    // enabled flag to granted or denied.
    call.resolve(legacyPermission());
  }

  @Override
  @PluginMethod
  public void requestPermissions(PluginCall call) {
    // On Android 12 and earlier the OS never shows this consent. Use the
    // same AndroidX query instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (getPermissionState("notifications") == PermissionState.GRANTED) {
        // Already granted: report the current state without prompting.
        super.checkPermissions(call);
        return;
      }
      // Capacitor routes the answer to the callback by its method name, so renaming
      // notificationsAnswered breaks the reply.
      requestPermissionForAlias("notifications", call, "notificationsAnswered");
      return;
    }
    call.resolve(legacyPermission());
  }

  @PermissionCallback
  private void notificationsAnswered(PluginCall call) {
    JSObject result = new JSObject();
    result.put("notifications", getPermissionState("notifications").toString());
    // The ongoing chip refreshes on the grant, not only on the next tick.
    if (getPermissionState("notifications") == PermissionState.GRANTED) {
      // Creates the alert channel, redraws the ongoing chip from the current state and its enabled
      // flag, and schedules the widget tick.
      StudyAlert.ensureChannel(getContext());
      StudyOngoing.update(getContext(), StudyTimerState.get(getContext()),
          StudyTimerState.ongoingEnabled(getContext()));
      StudyTimerState.scheduleWidgetTick(getContext());
    }
    call.resolve(result);
  }

  private JSObject legacyPermission() {
    JSObject result = new JSObject();
    result.put("notifications", NotificationManagerCompat.from(getContext()).areNotificationsEnabled() ? "granted" : "denied");
    return result;
  }

  // Exact alarms need special access only on Android 12 and newer.
  @PluginMethod
  public void getExactAlarmStatus(PluginCall call) {
    AlarmManager alarms = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    JSObject result = new JSObject();
    result.put("required", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
    // The || stops before canScheduleExactAlarms below Android 12, where that method does not
    // exist. Android 11 gives required false and granted true; Android 14 with access revoked
    // gives required true and granted false.
    result.put("granted", Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms());
    call.resolve(result);
  }

  // ACTION_REQUEST_SCHEDULE_EXACT_ALARM is a special-access screen; the
  // result is not a runtime dialog callback.
  @PluginMethod
  public void requestExactAlarmAccess(PluginCall call) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { call.resolve(); return; }
    try {
      // The package URI opens the screen for this app. The call resolves once the screen starts,
      // not when the user decides, so the caller must ask getExactAlarmStatus again afterwards.
      Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getContext().getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception error) {
      call.reject("Could not open exact alarm settings", error);
    }
  }

  // Opens the settings screen for the most specific disabled layer, falling
  // back to the app-info screen when that cannot be started.
  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    Context context = getContext();
    Intent intent;
    // Pre-O cannot disable one channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Opens the notice channel's screen only when app-wide notifications are on but that channel
      // is muted. If the whole app is off, the app screen opens instead, because a channel screen
      // cannot undo that. For example: app on and notice channel at IMPORTANCE_NONE gives the
      // channel screen; app off gives the app screen.
      if (
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
        !StudyReminders.noticeEnabled(context)
      ) {
        intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
          .putExtra(
            Settings.EXTRA_CHANNEL_ID,
            StudyReminders.NOTICE_CHANNEL
          );
      } else {
        intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      }
      // Both Android 8 intents need the package extra to know which app to show.
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    } else {
      intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      context.startActivity(intent);
      call.resolve();
    } catch (Exception error) {
      // Falls back to the app-details screen. If that also fails, the rejection carries the first
      // error, not fallbackError.
      try {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        call.resolve();
      } catch (Exception fallbackError) {
        call.reject("Could not open notification settings", error);
      }
    }
  }

  // Stores the widget art images under the given key.
  @PluginMethod
  public void setWidgetArt(PluginCall call) {
    String seated = call.getString("seated");
    String away = call.getString("away");
    String key = call.getString("key");
    // Nothing is saved unless all three strings are present.
    if (seated == null || away == null || key == null) {
      call.reject("seated, away and key are required");
      return;
    }
    try {
      WidgetArt.save(getContext(), seated, away, key);
      call.resolve();
    } catch (Exception error) {
      call.reject("Could not save the widget art", error);
    }
  }

  @PluginMethod
  public void getWidgetArtKey(PluginCall call) {
    JSObject result = new JSObject();
    String key = WidgetArt.key(getContext());
    // A missing key is sent as explicit JSON null, so the field is still present in the result.
    result.put("key", key == null ? JSObject.NULL : key);
    call.resolve(result);
  }

  static void dispatchStateChanged(Context context) {
    StudyTimerPlugin plugin = active.get();
    if (plugin != null) plugin.notifyListeners("stateChanged", result(context));
  }

  private static JSObject result(Context context) {
    JSObject result = new JSObject();
    // The state and the event list are read separately and sent together under two keys.
    JSONObject state = StudyTimerState.get(context);
    JSONArray events = StudyTimerState.events(context);
    result.put("state", state);
    result.put("events", events);
    return result;
  }
}
