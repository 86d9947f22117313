/*
 * Lets the web layer pin the app with lock task mode, unpin it, and read the current pinning
 * state. Every reply and event uses one snapshot built by stateObject(). Each snapshot holds the
 * lock mode, whether the activity is in the foreground, and the system's pinning setting. Pause
 * and resume update the foreground flag and push a "change" event.
 */
package ir.briroto.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lock task mode (screen pinning) control for focus mode.
 */
@CapacitorPlugin(name = "FocusLock")
public class FocusLockPlugin extends Plugin {
    /** Whether the activity is in the foreground, updated on pause and resume. */
    private boolean foreground = true;

    /** Current lock task state, foreground flag and the system pinning setting. */
    private JSObject stateObject(boolean foreground) {
        JSObject result = new JSObject();
        String current = "none";
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // Any mode other than pinned or locked is reported as "none", as is a missing
            // ActivityManager.
            int stateConstant = am.getLockTaskModeState();
            if (stateConstant == ActivityManager.LOCK_TASK_MODE_PINNED) current = "pinned";
            else if (stateConstant == ActivityManager.LOCK_TASK_MODE_LOCKED) current = "locked";
        }
        result.put("state", current);
        result.put("foreground", foreground);
        // -1 means the setting is absent or could not be read.
        int pinningSetting = -1;
        try {
            pinningSetting = Settings.System.getInt(
                getContext().getContentResolver(), "lock_to_app_enabled", -1
            );
        } catch (Exception ignored) {}
        result.put("pinningSetting", pinningSetting);
        return result;
    }

    @PluginMethod
    public void state(PluginCall call) {
        call.resolve(stateObject(foreground));
    }

    @PluginMethod
    public void start(PluginCall call) {
        Activity host = getActivity();
        if (host == null) {
            call.reject("no activity");
            return;
        }
        // Runs on the UI thread; any exception becomes a rejection with its message.
        host.runOnUiThread(() -> {
            try {
                host.startLockTask();
                call.resolve(stateObject(foreground));
            } catch (Exception failure) {
                call.reject("could not pin: " + failure.getMessage());
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Activity host = getActivity();
        if (host == null) {
            // With no activity there is nothing to unpin, so the current state is returned instead
            // of an error.
            call.resolve(stateObject(foreground));
            return;
        }
        host.runOnUiThread(() -> {
            try {
                ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                // stopLockTask is called only while a lock mode is active. Errors are ignored, and
                // the call always resolves with the resulting state.
                if (am != null
                    && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                    host.stopLockTask();
                }
            } catch (Exception ignored) {}
            call.resolve(stateObject(foreground));
        });
    }

    /** Opens the security settings, falling back to the main settings screen. */
    @PluginMethod
    public void openSettings(PluginCall call) {
        // The activity is preferred, and FLAG_ACTIVITY_NEW_TASK lets the application context start
        // the screen too.
        Context context = getActivity();
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            (context != null ? context : getContext()).startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            getContext().startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        foreground = false;
        // The new value is passed explicitly so the event matches the flag just set.
        notifyListeners("change", stateObject(false));
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        foreground = true;
        notifyListeners("change", stateObject(true));
    }
}
