/*
 * Bridges the web layer's reminder calls into StudyReminders. setReminders checks every item,
 * builds Reminder values stamped with the requested group and hands the list to
 * StudyReminders.replace, which swaps only that group's stored schedule and alarms. The other
 * methods report the push resource, report the notice channel's state, or run the full reset.
 */
package ir.briroto.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@CapacitorPlugin(name = "StudyReminders")
public class StudyRemindersPlugin extends Plugin {
  // Task and notice groups use the exact same argument shape.
  @PluginMethod
  public void setReminders(PluginCall call) {
    // A missing group means the task group; any other value is rejected before anything is
    // touched.
    String group = call.getString("group", StudyReminders.GROUP_TASK);
    if (!StudyReminders.GROUP_TASK.equals(group) && !StudyReminders.GROUP_NOTICE.equals(group)) {
      call.reject("group must be task or notice");
      return;
    }
    JSArray source = call.getArray("items");
    if (source == null) {
      call.reject("items is required");
      return;
    }
    List<StudyReminders.Reminder> reminders = new ArrayList<>();
    // Checking stops at the first bad item and returns before replace runs, so a partly invalid
    // list leaves the previous schedule in place. For example, [{id:"a",at:1},{at:2}] is rejected
    // with "items[1].id is required".
    for (int index = 0; index < source.length(); index += 1) {
      JSONObject item = source.optJSONObject(index);
      if (item == null) {
        call.reject("items[" + index + "] must be an object");
        return;
      }
      String id = text(item, "id");
      // Only a JSON number passes, so a numeric string such as "5" is rejected. longValue
      // truncates a fraction, so 1.9 becomes 1.
      Object at = item.opt("at");
      if (id.isEmpty()) {
        call.reject("items[" + index + "].id is required");
        return;
      }
      if (!(at instanceof Number)) {
        call.reject("items[" + index + "].at must be epoch milliseconds");
        return;
      }
      reminders.add(new StudyReminders.Reminder(
          id,
          ((Number) at).longValue(),
          text(item, "title"),
          text(item, "body"),
          group,
          text(item, "link")));
    }
    // The count can be lower than the item count, because replace drops past times and repeated
    // ids. For example, a at a future time, a again later and b in the past schedules just the
    // later a and returns 1.
    int scheduled = StudyReminders.replace(getContext(), group, reminders);
    JSObject result = new JSObject();
    result.put("scheduled", scheduled);
    // False here means the alarms just registered fell back to inexact timing.
    result.put("exact", StudyReminders.exactAllowed(getContext()));
    call.resolve(result);
  }

  // Push is available only when the build carries a google_app_id resource.
  @PluginMethod
  public void pushAvailable(PluginCall call) {
    JSObject result = new JSObject();
    // getIdentifier returns 0 when no such string resource exists in this package.
    result.put("available", getContext().getResources().getIdentifier(
        "google_app_id", "string", getContext().getPackageName()) != 0);
    call.resolve(result);
  }

  // The notices push flag, read from the OS channel at the moment of the look.
  @PluginMethod
  public void noticeEnabled(PluginCall call) {
    JSObject result = new JSObject();
    result.put("enabled", StudyReminders.noticeEnabled(getContext()));
    call.resolve(result);
  }

  // Full reset of every scheduled reminder and displayed reminder alert.
  @PluginMethod
  public void clearAll(PluginCall call) {
    StudyReminders.clearAll(getContext());
    call.resolve();
  }

  /**
   * isNull is true for a missing key and for JSON null, so both give empty text instead of a
   * stringified null. Other values are turned into text, so 5 becomes "5".
   */
  private static String text(JSONObject item, String key) {
    return item.isNull(key) ? "" : item.optString(key, "");
  }
}
