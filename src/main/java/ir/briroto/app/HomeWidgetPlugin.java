package ir.briroto.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge between the page and the home-screen pomodoro widget.
 *
 * The page hands over the plan entries, its key and the optional live state,
 * plus the study days; these are stored through HomeWidgetState and the
 * widgets are refreshed. Widget taps are stored there as well and read back
 * by the page via consumeTap.
 */
@CapacitorPlugin(name = "HomeWidget")
public class HomeWidgetPlugin extends Plugin {

    @PluginMethod
    public void setPlan(PluginCall call) {
        String key = call.getString("key");
        JSArray entries = call.getArray("entries");
        if (key == null || entries == null) {
            call.reject("key and entries are required");
            return;
        }
        try {
            JSObject liveObj = call.getObject("live");
            HomeWidgetState.savePlan(
                getContext(),
                key,
                new JSONArray(entries.toString()),
                liveObj == null ? null : new JSONObject(liveObj.toString())
            );
            // Widgets are redrawn only after the save succeeds, and a failure in either step
            // rejects the call.
            PomodoroWidget.updateAll(getContext());
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not save the home widget", e);
        }
    }

    @PluginMethod
    public void capabilities(PluginCall call) {
        JSObject out = new JSObject();
        out.put("live", true);
        call.resolve(out);
    }

    /**
     * Returns the key of the plan the widget currently holds, or null.
     */
    @PluginMethod
    public void getPlanKey(PluginCall call) {
        JSObject out = new JSObject();
        Object key = HomeWidgetState.planKey(getContext());
        // JSObject.NULL keeps the field present as null instead of dropping it.
        out.put("key", key == null ? JSObject.NULL : key);
        call.resolve(out);
    }

    @PluginMethod
    public void setStudy(PluginCall call) {
        try {
            // Without monthEnds the array is empty, so no month ends are stored.
            JSArray end = call.getArray("monthEnds", new JSArray());
            int n = end.length();
            long[] ends = new long[n];
            for (int index = 0; index < n; index++) {
                // A missing or unparsable entry becomes -1, the same as for last and prev.
                ends[index] = day(end.optString(index, null));
            }
            HomeWidgetState.setStudy(
                getContext(),
                day(call.getString("last")),
                day(call.getString("prev")),
                call.getInt("run", 0),
                call.getInt("left", 0),
                ends
            );
            PomodoroWidget.updateAll(getContext());
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not save the study days", e);
        }
    }

    /**
     * Returns the id of the last widget tap and clears it, or null if none.
     */
    @PluginMethod
    public void consumeTap(PluginCall call) {
        JSObject out = new JSObject();
        Object id = HomeWidgetState.consumeTap(getContext());
        out.put("id", id == null ? JSObject.NULL : id);
        call.resolve(out);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        out.put("installed", installed());
        out.put("canPin", canPin());
        call.resolve(out);
    }

    /**
     * Ask the launcher to pin the widget – only if supported.
     * Otherwise, or if the request fails, reports false.
     */
    @PluginMethod
    public void requestPin(PluginCall call) {
        JSObject out = new JSObject();
        boolean pinned = false;
        if (canPin()) {
            try {
                // True means the launcher accepted the request, not that the widget is already
                // placed.
                pinned = AppWidgetManager.getInstance(getContext()).requestPinAppWidget(
                    provider(),
                    null,
                    null
                );
            } catch (RuntimeException e) {
                // Launcher failures are reported as not requested instead of rejecting the call.
                pinned = false;
            }
        }
        out.put("requested", pinned);
        call.resolve(out);
    }

    private ComponentName provider() {
        return new ComponentName(getContext(), PomodoroWidget.class);
    }

    private boolean installed() {
        AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
        // Installed means at least one instance of this widget is on a home screen.
        return manager.getAppWidgetIds(provider()).length > 0;
    }

    private boolean canPin() {
        // The version check comes first because the pin API only exists from Android O.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && AppWidgetManager.getInstance(getContext()).isRequestPinAppWidgetSupported();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // Widgets are redrawn so they stop showing the cleared plan.
        HomeWidgetState.clear(getContext());
        PomodoroWidget.updateAll(getContext());
        call.resolve();
    }

    /** ISO date to epoch day, -1 if missing or invalid. */
    private static long day(String iso) {
        if (iso == null || iso.isEmpty()) {
            return -1;
        }
        // A malformed date throws DateTimeParseException, a RuntimeException, which gives -1.
        try {
            return LocalDate.parse(iso).toEpochDay();
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
