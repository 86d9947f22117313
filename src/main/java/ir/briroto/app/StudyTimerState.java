/*
 * Keeps a study timer (pomodoro, countdown or stopwatch) as one JSON object in SharedPreferences,
 * next to a queue of outbox events and a JSON object of alert preferences. reduce is the main
 * entry point. Under the class lock it loads the state and applies a start, toggle, finish, alarm
 * or check-in action through start, pause, complete, onAlarm or confirmCheckin. It then calls
 * save, which persists the state, re-arms the deadline alarm and minute tick, and refreshes the
 * ongoing cue and home widget. After the lock is released, reduce publishes the change and plays a
 * cue or fires an alert, handing off or finishing a receiver's pending result. Focus-phase
 * transitions append events carrying a random id and a per-install device id, and acknowledge
 * removes events by id.
 */
package ir.briroto.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StudyTimerState {
    /**
     * 4 h = 14400 s. checkin uses this as the stopwatch length when the state has no
     * durationSeconds.
     */
    static final int STOPWATCH_CAP_SECONDS = 4 * 60 * 60;
    static final String ACTION_START = "ir.briroto.app.timer.START";
    static final String ACTION_TOGGLE = "ir.briroto.app.timer.TOGGLE";
    static final String ACTION_FINISH = "ir.briroto.app.timer.FINISH";
    static final String ACTION_COMPLETE = "ir.briroto.app.timer.COMPLETE";
    static final String ACTION_WIDGET_TICK = "ir.briroto.app.timer.WIDGET_TICK";
    /**
     * One minute between refreshes of the ongoing cue.
     */
    private static final long WIDGET_TICK_MS = 60_000L;
    /**
     * The tick PendingIntent has its own request code and action, so arming or cancelling it never
     * touches the deadline alarm built in schedule.
     */
    private static final int WIDGET_TICK_REQUEST = 7406;

    /**
     * One preferences file holds the state JSON, the events array JSON, the alert preferences JSON
     * and the generated device_id.
     */
    private static final String PREFS = "studygpt-study-timer";
    private static final String STATE = "state";
    private static final String EVENTS = "events";
    private static final String ALERT = "alert";
    private static final int ALARM_REQUEST = 7401;
    /**
     * 1500 s is a 25-minute check-in block, and 300 s is a 5-minute grace after each block
     * boundary.
     */
    private static final int DEFAULT_BLOCK_SECONDS = 1500;
    private static final int DEFAULT_GRACE_SECONDS = 300;

    /**
     * Static-only holder; the state lives in preferences, not in instances.
     */
    private StudyTimerState() {}

    /**
     * Each call parses a fresh object, so callers can mutate it freely until they pass it to save.
     * A missing or unparseable value yields defaults, which are not written back.
     */
    static synchronized JSONObject get(Context context) {
        String raw = prefs(context).getString(STATE, null);
        if (raw != null) {
            try { return new JSONObject(raw); } catch (JSONException ignored) {}
        }
        return defaultState();
    }

    /**
     * A corrupt array reads as empty, so the next enqueue or acknowledge overwrites it.
     */
    static synchronized JSONArray events(Context context) {
        try { return new JSONArray(prefs(context).getString(EVENTS, "[]")); }
        catch (JSONException ignored) { return new JSONArray(); }
    }

    /**
     * Keeps only event objects whose id is not in ids; entries that are not objects are dropped.
     * For example, events a, b, c acknowledged with ids [b] leave a, c.
     */
    static synchronized void acknowledge(Context context, JSONArray ids) {
        JSONArray source = events(context);
        JSONArray remaining = new JSONArray();
        for (int i = 0; i < source.length(); i += 1) {
            JSONObject item = source.optJSONObject(i);
            if (item != null && !contains(ids, item.optString("id"))) remaining.put(item);
        }
        prefs(context).edit().putString(EVENTS, remaining.toString()).apply();
    }

    /**
     * Static synchronized, so it shares the class monitor with the synchronized block in reduce
     * and re-enters it when called from there.
     */
    static synchronized void save(Context context, JSONObject state) {
        // When the timer goes back to running, any alert still showing is
        // cancelled.
        if ("running".equals(state.optString("status"))
                && !"running".equals(get(context).optString("status"))) {
            StudyAlert.cancel(context);
        }
        // Works on a copy so the caller's object is not changed by the id and updatedAt writes.
        JSONObject value = copy(state);
        try {
            value.put("id", "timer");
            // An updatedAt already set by the caller (reduce sets now) is kept.
            if (!value.has("updatedAt")) value.put("updatedAt", System.currentTimeMillis());
        } catch (JSONException ignored) {}
        // apply updates the in-memory preferences at once, so the get calls inside
        // scheduleWidgetTick and the other follow-up steps already see this value.
        prefs(context).edit().putString(STATE, value.toString()).apply();
        // The deadline alarm is armed first, then the tick, then the ongoing cue and the widget,
        // each from the saved value.
        schedule(context, value);
        scheduleWidgetTick(context);
        StudyOngoing.update(context, value, ongoingEnabled(context));
        HomeWidgetLive.timerChanged(context, value);
    }

    /*
     * Minute tick that refreshes the ongoing cue while the timer runs. The
     * chain re-arms itself only while the timer is running, the ongoing cue
     * is enabled and notifications are allowed.
     */
    static void scheduleWidgetTick(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getBroadcast(
            context,
            WIDGET_TICK_REQUEST,
            new Intent(context, StudyTimerReceiver.class).setAction(ACTION_WIDGET_TICK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Always clear the pending tick first: stopping (or disabling the
        // ongoing cue) must be able to cancel the chain with this same call.
        alarmManager.cancel(pending);
        // The tick is armed only while the stored status is running, the ongoing pref is on and
        // notifications are allowed. Any other case leaves it cancelled.
        if ("running".equals(get(context).optString("status"))
                && ongoingEnabled(context)
                && StudyAlert.canNotify(context)) {
            // This is a non-wakeup RTC alarm, so a tick that falls due while the device sleeps is
            // held until it wakes.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + WIDGET_TICK_MS, pending);
        }
    }

    static void widgetTick(Context context) {
        // Rebuild the live cue so the minute text advances, then re-arm.
        StudyOngoing.update(context, get(context), ongoingEnabled(context));
        scheduleWidgetTick(context);
    }

    // ----- State transitions -----

    /**
     * Apply a user intent or alarm event to the persisted timer state and
     * return the new state. Outbox events are appended to the native queue
     * (see `enqueue`).
     */
    static JSONObject reduce(Context context, String action) {
        // null means no pending result, so nothing is finished on the caller's behalf.
        return reduce(context, action, null);
    }

    /**
     * Same as `reduce`, but a receiver may hand in its `PendingResult` so the
     * alert or cue can finish before the broadcast is completed. Pass `null`
     * from any caller that does not own a pending result.
     */
    static JSONObject reduce(
        Context context,
        String action,
        BroadcastReceiver.PendingResult pendingResult
    ) {
        // The alert to fire and the immediate cue to play once the lock is
        // released.
        Alert finished = null;
        // Holds "start" or "pause" when a start or toggle changed the status.
        String immediateCue = null;
        JSONObject state;
        // Same monitor as the synchronized static methods, so the read, transition and save form
        // one critical section and nested get/save calls re-enter it.
        synchronized (StudyTimerState.class) {
            state = get(context);
            long now = System.currentTimeMillis();
            // A state without a status counts as idle.
            String previousStatus = state.optString("status", "idle");
            try {
                // START is honoured only from idle. From paused or running nothing changes, but
                // updatedAt is still bumped and saved.
                if (ACTION_START.equals(action) && "idle".equals(previousStatus)) {
                    start(context, state, now, false);
                } else if (ACTION_TOGGLE.equals(action)) {
                    if ("running".equals(previousStatus)) {
                        // -1 means no forced cap: the measured elapsed time is stored.
                        pause(context, state, now, -1, false);
                    } else {
                        start(context, state, now, "paused".equals(previousStatus));
                    }
                } else if (ACTION_FINISH.equals(action) && !"idle".equals(previousStatus)) {
                    finished = complete(context, state, now, false);
                } else if (ACTION_COMPLETE.equals(action) && "running".equals(previousStatus)) {
                    finished = onAlarm(context, state, now);
                } else if ("ir.briroto.app.timer.CHECKIN".equals(action)
                        && "running".equals(previousStatus)) {
                    // The user confirmed the check-in: cancel the alert and
                    // credit the due block.
                    confirmCheckin(context, state, now);
                }
                // Set even when no branch matched, so every reduce call stamps the save.
                state.put("updatedAt", now);
            } catch (JSONException ignored) {
                // A JSONException mid-transition replaces the whole state with defaults, and save
                // then persists them.
                state = defaultState();
            }
            // Persist before any audio work.
            save(context, state);

            // A start or toggle that changed the status gets an immediate
            // start or pause cue.
            if (ACTION_START.equals(action) || ACTION_TOGGLE.equals(action)) {
                // The cue is chosen from the status change. A toggle from running to paused gives
                // "pause", and an ignored START gives none.
                String afterStoreStatus = state.optString("status", "idle");
                if (!afterStoreStatus.equals(previousStatus)) {
                    if ("running".equals(afterStoreStatus)) {
                        immediateCue = "start";
                    } else if ("paused".equals(afterStoreStatus)) {
                        immediateCue = "pause";
                    }
                }
            }
        }
        // Publish the new state before audio.
        StudyTimerPlugin.dispatchStateChanged(context);

        if (immediateCue != null && finished == null) {
            // Play the matching chime and vibration right away.
            JSONObject pref = alertPreferences(context);
            // The "start" preference gates both the start and pause cues. When it is off, control
            // falls through and the pending result is finished below.
            if (pref.optBoolean("start", true)) {
                StudyAlert.cue(context, immediateCue, pref.optBoolean("vibrate", true), pendingResult);
                // The pending result now belongs to StudyAlert.cue, so it is not finished here.
                return state;
            }
        }
        if (finished != null) {
            JSONObject pref = alertPreferences(context);
            // Only focus-kind alerts use focusSound. Break and check-in alerts both use
            // breakSound.
            String sound = "focus".equals(finished.kind)
                ? pref.optString("focusSound", "chime")
                : pref.optString("breakSound", "soft");
            StudyAlert.fire(
                context,
                finished.key,
                finished.kind,
                sound,
                pref.optBoolean("vibrate", true),
                pref.optBoolean("alarmStream", false),
                finished.title,
                finished.body,
                finished.next,
                pendingResult
            );
        } else if (pendingResult != null) {
            // With neither cue nor alert, the broadcast is finished here. Each path either hands
            // pendingResult to StudyAlert or finishes it.
            pendingResult.finish();
        }
        return state;
    }

    /**
     * Alert data built inside the lock and used by StudyAlert.fire after the lock is released.
     */
    private static final class Alert {
        final String key;
        final String kind;
        final String title;
        final String body;
        /**
         * Not final: complete fills in the next-step label later, and only for pomodoro without
         * auto-start.
         */
        String next;
        Alert(String key, String kind, String title, String body) {
            this.key = key;
            this.kind = kind;
            this.title = title;
            this.body = body;
        }
    }

    /**
     * Handles the timer alarm: completes a timer at its end, pauses on a
     * missed check-in, or raises a due check-in alert.
     */
    private static Alert onAlarm(Context context, JSONObject state, long now) throws JSONException {
        // 0 when endsAt is null or unparseable, which skips the completion test.
        long endsAt = parseMillis(state.optString("endsAt", null));
        long[] window = checkin(state);
        // A 1 s tolerance lets an alarm delivered slightly early still complete. For example,
        // endsAt at 10:25:00.000 and delivery at 10:24:59.500 completes.
        if (endsAt > 0 && now >= endsAt - 1_000) {
            return complete(context, state, now, true);
        }
        // Without a stopwatch check-in window the alarm does nothing.
        if (window == null) return null;
        // The minutes come from the block boundary in timer seconds. Block 2 of 1500 s gives 3000
        // / 60 = 50.
        String minutes = PomodoroWidget.persianDigits(String.valueOf(Math.round(window[1] / 60f)));
        // Grace is over: the timer pauses with elapsed capped at the block boundary and is marked
        // missed. The negated block gives a key distinct from the earlier due alert, e.g. ":-1"
        // versus ":1".
        if (now >= window[3]) {
            String key = alertKey(state, "checkin", -(int) window[0]);
            pause(context, state, now, (int) window[1], true);
            return new Alert(
                key,
                "checkin",
                context.getString(R.string.timer_checkin_missed_title),
                context.getString(R.string.timer_checkin_missed_body, minutes)
            );
        }
        // Due but still within grace: only an alert is raised and the state is unchanged. save
        // then arms the alarm for missedAt, because now has passed scheduledAt.
        if (now >= window[2]) {
            return new Alert(
                alertKey(state, "checkin", (int) window[0]),
                "checkin",
                context.getString(R.string.timer_checkin_title),
                context.getString(R.string.timer_checkin_body, minutes)
            );
        }
        return null;
    }

    /**
     * The user confirmed a check-in alert: cancel the alert, and if the
     * check-in is due, bump the checked-blocks counter and emit a
     * `focus.checkin` outbox event.
     */
    private static void confirmCheckin(Context context, JSONObject state, long now)
        throws JSONException {
        // The window is read before the alert is cancelled, and it uses the current checkedBlocks.
        long[] window = checkin(state);
        StudyAlert.cancel(context);
        // A confirmation before the block boundary only dismisses the alert and credits nothing.
        if (window == null || now < window[2]) return;
        // Setting checkedBlocks to the block number moves the next window one block forward.
        state.put("checkedBlocks", (int) window[0]);
        String sessionId = nullableString(state, "sessionId");
        if (sessionId != null) {
            enqueue(
                context,
                "focus.checkin",
                sessionId,
                new JSONObject().put("block", (int) window[0]).put("at", iso(now)),
                now
            );
        }
    }

    /**
     * The next check-in window. Returns `{ block, elapsedAt, scheduledAt,
     * missedAt }` (`elapsedAt` in seconds, the others in ms) or `null` once
     * the focus duration is covered, when the timer is not a running
     * stopwatch focus, or when the segment start is unknown.
     */
    static long[] checkin(JSONObject state) {
        // Only a running stopwatch in its focus phase has check-ins.
        if (!"stopwatch".equals(state.optString("mode"))
            || !"focus".equals(state.optString("phase", "focus"))
            || !"running".equals(state.optString("status"))) {
            return null;
        }
        long segment = parseMillis(state.optString("segmentStartedAt", null));
        // A paused timer has a null segmentStartedAt, so it gets no window either.
        if (segment <= 0) return null;
        // The next unconfirmed block.
        int block = state.optInt("checkedBlocks", 0) + 1;
        // Blocks shorter than 60 s are raised to 60 s.
        int blockSeconds = Math.max(60, state.optInt("blockSeconds", DEFAULT_BLOCK_SECONDS));
        long elapsedAt = (long) block * blockSeconds;
        // Completion owns the end of the session.
        if (elapsedAt >= state.optInt("durationSeconds", STOPWATCH_CAP_SECONDS)) {
            return null;
        }
        // Converts the boundary into wall-clock time from the segment start. With 600 s
        // accumulated and block 1 at 1500 s, the check-in falls 900 s after segmentStartedAt.
        long scheduledAt = segment + (elapsedAt - state.optInt("elapsedSeconds", 0)) * 1_000L;
        // Grace is at least 60 s and is stored in milliseconds.
        long grace = Math.max(60, state.optInt("checkinGraceSeconds", DEFAULT_GRACE_SECONDS)) * 1_000L;
        return new long[] { block, elapsedAt, scheduledAt, scheduledAt + grace };
    }

    /**
     * Example: session s1, focus phase, startedAt S, check-in block 2 gives
     * "s1:focus:S:checkin:2". End alerts pass block 0 and get no suffix.
     */
    static String alertKey(JSONObject state, String type, int block) {
        // Stable per session, phase, start and type; a nonzero block is
        // appended so different blocks get different keys.
        String sessionId = nullableString(state, "sessionId");
        String startedAt = nullableString(state, "startedAt");
        return (sessionId == null ? "none" : sessionId)
            + ":" + state.optString("phase", "focus")
            + ":" + (startedAt == null ? "" : startedAt)
            + ":" + type
            + (block != 0 ? ":" + block : "");
    }

    static synchronized void setAlertPreferences(Context context, JSONObject preferences) {
        // The preferences are stored first so that scheduleWidgetTick reads the new ongoing flag.
        prefs(context).edit().putString(ALERT, preferences.toString()).apply();
        scheduleWidgetTick(context);
        StudyOngoing.update(context, get(context), preferences.optBoolean("ongoing", true));
    }

    static boolean ongoingEnabled(Context context) {
        // The ongoing cue is on unless the preference says false.
        return alertPreferences(context).optBoolean("ongoing", true);
    }

    private static JSONObject alertPreferences(Context context) {
        // A missing or corrupt value yields an empty object, so every optBoolean or optString
        // falls back to its default.
        try { return new JSONObject(prefs(context).getString(ALERT, "{}")); }
        catch (JSONException ignored) { return new JSONObject(); }
    }

    /**
     * A running timer whose deadline or check-in has already passed is
     * handled as an alarm now; otherwise its alarm is re-armed.
     */
    static void restore(Context context) {
        JSONObject state = get(context);
        if ("running".equals(state.optString("status"))) {
            long now = System.currentTimeMillis();
            long endsAt = parseMillis(state.optString("endsAt", null));
            long[] window = checkin(state);
            // Either the end has passed or a check-in is due. The COMPLETE action then goes
            // through onAlarm, which may complete the timer, pause it as missed, or raise the
            // check-in alert.
            if ((endsAt > 0 && endsAt <= now)
                    || (window != null && window[2] <= now)) {
                reduce(context, ACTION_COMPLETE);
            } else {
                // Otherwise only the deadline alarm is re-armed. State is not rewritten.
                schedule(context, state);
            }
        }
        // Widgets are redrawn whatever the status.
        PomodoroWidget.updateAll(context);
        // The minute tick did not survive the reboot.
        scheduleWidgetTick(context);
        // Refresh the ongoing cue for the current state.
        StudyOngoing.update(context, get(context), ongoingEnabled(context));
    }

    /**
     * Whether resuming confirms a check-in block: a stopwatch sitting on the
     * boundary of the next unconfirmed block, still within the grace window.
     */
    static boolean confirmsOnResume(
        String mode,
        int elapsedSeconds,
        int checkedBlocks,
        int blockSeconds,
        int graceSeconds
    ) {
        // A countdown, a pomodoro or an untouched stopwatch never confirms on resume.
        if (!"stopwatch".equals(mode) || elapsedSeconds <= 0) return false;
        // Whole blocks elapsed, so blockSeconds must be positive. With 1500 s blocks, 300 s grace
        // and 0 checked, 1600 s gives true (100 s past the boundary), 1900 s gives false (400 s),
        // and 3100 s gives false (block 2).
        int block = elapsedSeconds / blockSeconds;
        return block == checkedBlocks + 1
            && elapsedSeconds - block * blockSeconds <= graceSeconds;
    }

    /**
     * Completed-round count reported with a finished focus. Stopwatch counts
     * checked-in blocks, plus a boundary block still within its grace window.
     * Countdown requires the full countdown.
     */
    static int roundsFor(
        String mode,
        int durationSeconds,
        int elapsedAt,
        int checkedBlocks,
        int blockSeconds,
        int rewardBlockSeconds,
        int checkinGraceSeconds
    ) {
        // Pomodoro earns one round only if the full duration was reached.
        if ("pomodoro".equals(mode)) return elapsedAt >= durationSeconds ? 1 : 0;
        if ("countdown".equals(mode)) {
            // A full countdown earns whole reward blocks, at least one: 3600 / 1500 = 2, and 600 s
            // gives 1.
            return elapsedAt >= durationSeconds
                ? Math.max(1, durationSeconds / rewardBlockSeconds)
                : 0;
        }
        // Any other mode is treated as a stopwatch.
        int boundary = elapsedAt / blockSeconds;
        // The boundary block is credited only when it is the next unconfirmed block and still
        // within grace. Otherwise only the confirmed blocks count.
        int credited = boundary == checkedBlocks + 1
                && elapsedAt - boundary * blockSeconds <= checkinGraceSeconds
            ? boundary
            : checkedBlocks;
        credited += 1; // the trailing partial block that reached completion
        // Capped at the real elapsed time. With 1500 s blocks and reward, 300 s grace, 2 checked
        // and 5000 s elapsed: credited 2 + 1 = 3, min(5000, 4500) / 1500 = 3.
        return (int) (Math.min(elapsedAt, (long) credited * blockSeconds) / rewardBlockSeconds);
    }

    /** Pomodoro phase machine. */
    static String phaseAfter(String phase, boolean completed, int completedFocuses, int longBreakEvery) {
        // Every break, short or long, returns to focus.
        if (!"focus".equals(phase)) return "focus";
        // Every Nth reached focus (N at least 2) earns a long break, and an early-ended focus
        // always gets a short one. With N = 4, counts of 4 give long and 5 give short.
        return completed && completedFocuses % Math.max(2, longBreakEvery) == 0 ? "long" : "short";
    }

    private static void start(Context context, JSONObject state, long now, boolean resume)
        throws JSONException {
        String mode = state.optString("mode", "pomodoro");
        boolean stopwatch = "stopwatch".equals(mode);
        boolean focus = "focus".equals(state.optString("phase", "focus"));
        int duration = state.optInt("durationSeconds", 1500);
        // A fresh start clears elapsed time and confirmed blocks. A resume keeps both.
        int elapsed = resume ? state.optInt("elapsedSeconds", 0) : 0;
        int checkedBlocks = resume ? state.optInt("checkedBlocks", 0) : 0;

        // A resume that lands on the boundary of the next unconfirmed block
        // within the grace window confirms that block.
        int blockSeconds = Math.max(60, state.optInt("blockSeconds", DEFAULT_BLOCK_SECONDS));
        int grace = state.optInt("checkinGraceSeconds", DEFAULT_GRACE_SECONDS);
        // The extra confirmed block is recorded before the new segment begins, so checkin targets
        // the following block.
        if (resume && confirmsOnResume(mode, elapsed, checkedBlocks, blockSeconds, grace)) {
            checkedBlocks += 1;
        }
        // A resume clears any earlier missed-check-in flag.
        state.put("checkedBlocks", checkedBlocks)
            .put("checkinMissed", false);

        String sessionId = nullableString(state, "sessionId");
        // Only a focus phase creates a session. A break carrying a sessionId from complete keeps
        // it.
        if (focus && sessionId == null) {
            sessionId = UUID.randomUUID().toString();
            state.put("sessionId", sessionId);
        }

        state.put("status", "running");
        state.put("elapsedSeconds", elapsed);
        // A resume keeps the original start time unless there is none.
        if (!resume || nullableString(state, "startedAt") == null) {
            state.put("startedAt", iso(now));
        }
        state.put("segmentStartedAt", iso(now));
        // End = now plus the remaining seconds. 1500 s duration with 600 s elapsed gives now + 900
        // s, and it is never before now.
        state.put("endsAt", iso(now + Math.max(0, duration - elapsed) * 1_000L));
        // A new run clears the previous finalized session.
        state.put("finalizedSessionId", JSONObject.NULL);

        // Breaks emit no events.
        if (sessionId == null || !"focus".equals(state.optString("phase"))) return;
        JSONObject payload = new JSONObject();
        if (resume) {
            payload.put("elapsed_seconds", elapsed).put("at", iso(now)).put("ends_at", state.opt("endsAt"));
            enqueue(context, "focus.resume", sessionId, payload, now);
        } else {
            payload.put("task_id", state.opt("taskId"));
            payload.put("book_id", state.opt("bookId"));
            payload.put("topic_id", state.opt("topicId"));
            payload.put("mode", mode);
            // A stopwatch focus reports no planned duration or end.
            if (!stopwatch) {
                payload.put("planned_seconds", duration);
                payload.put("ends_at", state.opt("endsAt"));
            }
            payload.put("started_at", state.opt("startedAt"));
            enqueue(context, "focus.start", sessionId, payload, now);
        }
    }

    private static void pause(
        Context context,
        JSONObject state,
        long now,
        int forcedElapsed,
        boolean missed
    ) throws JSONException {
        // A forced value can only lower the measured time. A missed block-1 check-in measured at
        // 1820 s is stored as 1500 s.
        int elapsed = forcedElapsed >= 0 ? Math.min(forcedElapsed, elapsed(state, now)) : elapsed(state, now);
        state.put("status", "paused");
        state.put("elapsedSeconds", elapsed);
        state.put("checkinMissed", missed);
        // Clearing the segment makes elapsed() return only the stored seconds while paused.
        state.put("segmentStartedAt", JSONObject.NULL);
        state.put("endsAt", JSONObject.NULL);
        String sessionId = nullableString(state, "sessionId");
        // Pause events are sent only for a focus phase with a session.
        if (sessionId != null && "focus".equals(state.optString("phase"))) {
            enqueue(context, "focus.pause", sessionId, new JSONObject().put("elapsed_seconds", elapsed).put("at", iso(now)), now);
        }
    }

    private static Alert complete(Context context, JSONObject state, long now, boolean alarm)
        throws JSONException {
        String phase = state.optString("phase", "focus");
        String mode = state.optString("mode", "pomodoro");
        boolean pomodoro = "pomodoro".equals(mode);
        int duration = state.optInt("durationSeconds", 1500);
        // An alarm completion credits the full duration. A manual finish measures the time
        // actually run.
        int elapsed = alarm ? duration : elapsed(state, now);
        boolean reached = elapsed >= duration;
        String sessionId = nullableString(state, "sessionId");
        // Only alarm completions produce an alert, and every non-focus phase is reported as a
        // break.
        Alert alert = alarm ? endAlert(context, state, "focus".equals(phase) ? "focus" : "break", mode) : null;

        String finalizedSessionId = sessionId;
        // Focus completions with a session report rounds, even if ended early.
        if ("focus".equals(phase) && sessionId != null) {
            int blockSeconds = Math.max(60, state.optInt("blockSeconds", DEFAULT_BLOCK_SECONDS));
            int rewardBlockSeconds = Math.max(60, state.optInt("rewardBlockSeconds", DEFAULT_BLOCK_SECONDS));
            int rounds = roundsFor(
                mode,
                duration,
                elapsed,
                state.optInt("checkedBlocks", 0),
                blockSeconds,
                rewardBlockSeconds,
                state.optInt("checkinGraceSeconds", DEFAULT_GRACE_SECONDS)
            );
            enqueue(
                context,
                "focus.complete",
                sessionId,
                new JSONObject().put("elapsed_seconds", elapsed).put("planned_seconds", duration).put("rounds", rounds).put("at", iso(now)),
                now
            );
            // Only a completion with study time marks the day as studied.
            if (elapsed > 0) HomeWidgetState.markStudied(context, now);
        }

        // The long-break counter grows only for pomodoro focuses that reached their duration.
        int completedFocuses = state.optInt("completedFocuses", 0)
            + ("focus".equals(phase) && reached && pomodoro ? 1 : 0);
        int longBreakEvery = Math.max(2, state.optInt("longBreakEvery", 4));
        // Countdown and stopwatch always return to focus with the same duration.
        String nextPhase = pomodoro ? phaseAfter(phase, reached, completedFocuses, longBreakEvery) : "focus";
        int nextDuration = pomodoro
            ? ("long".equals(nextPhase)
                ? state.optInt("longBreakDurationSeconds", 900)
                : ("short".equals(nextPhase)
                    ? state.optInt("shortBreakDurationSeconds", 300)
                    : state.optInt("focusDurationSeconds", 1500)))
            : state.optInt("durationSeconds", 1500);
        state.put("phase", nextPhase);
        state.put("status", "idle");
        state.put("durationSeconds", nextDuration);
        state.put("elapsedSeconds", 0);
        state.put("startedAt", JSONObject.NULL);
        state.put("checkedBlocks", 0);
        state.put("checkinMissed", false);
        state.put("segmentStartedAt", JSONObject.NULL);
        state.put("endsAt", JSONObject.NULL);
        state.put("completedFocuses", completedFocuses);
        state.put("finalizedSessionId", finalizedSessionId != null ? finalizedSessionId : JSONObject.NULL);
        // A focus that leads into a break keeps its sessionId through the break. It is cleared
        // when the next phase is focus, so the next start creates a new session.
        state.put("sessionId", "focus".equals(nextPhase) || finalizedSessionId == null
            ? JSONObject.NULL
            : finalizedSessionId);

        // The auto-start flag is picked by the phase being entered.
        boolean autoStart = "focus".equals(nextPhase)
            ? state.optBoolean("autoStartFocus", false)
            : state.optBoolean("autoStartBreaks", false);
        // Only pomodoro auto-starts, as a fresh start. alert.next then stays null.
        if (autoStart && pomodoro) {
            start(context, state, now, false);
        } else if (alert != null && pomodoro) {
            // Without auto-start, the alert offers the next step as its action label.
            alert.next = context.getString("focus".equals(nextPhase)
                ? R.string.timer_start_focus
                : R.string.timer_start_break);
        }
        return alert;
    }

    /** End-of-phase alert text for the finished phase and mode. */
    private static Alert endAlert(Context context, JSONObject state, String finishedPhase, String mode) {
        // Block 0 gives a key without a block suffix, one per session, phase, start and kind.
        String key = alertKey(state, finishedPhase, 0);
        if ("break".equals(finishedPhase)) {
            return new Alert(key, finishedPhase, context.getString(R.string.timer_break_title), context.getString(R.string.timer_break_finished));
        }
        if ("countdown".equals(mode)) {
            return new Alert(key, finishedPhase, context.getString(R.string.timer_countdown_title), context.getString(R.string.timer_countdown_body));
        }
        if ("stopwatch".equals(mode)) {
            return new Alert(key, finishedPhase, context.getString(R.string.timer_stopwatch_cap_title), context.getString(R.string.timer_stopwatch_cap_body));
        }
        return new Alert(key, finishedPhase, context.getString(R.string.timer_focus_title), context.getString(R.string.timer_focus_finished));
    }

    private static int elapsed(JSONObject state, long now) {
        int accumulated = state.optInt("elapsedSeconds", 0);
        long segment = parseMillis(state.optString("segmentStartedAt", null));
        // When durationSeconds is missing, the cap falls back to 1500 s.
        return clampedElapsed(state.optInt("durationSeconds", 1500), accumulated, segment, now);
    }

    /**
     * Accumulated seconds plus the running segment. Clock skew never makes
     * the running segment negative, and the result is capped at the
     * duration.
     */
    static int clampedElapsed(int durationSeconds, int accumulated, long segmentStartedAt, long now) {
        // Truncates to whole seconds, and a segment start in the future counts as 0. With 600 s
        // accumulated, 950 s running and a 1500 s duration, the result is 1550 capped to 1500.
        int runningTime = segmentStartedAt > 0
            ? (int) Math.max(0, (now - segmentStartedAt) / 1_000)
            : 0;
        return Math.min(durationSeconds, accumulated + runningTime);
    }

    // ----- Outbox + alarm plumbing -----

    /** Append a study event to the native outbox queue. */
    private static void enqueue(Context context, String type, String entityId, JSONObject data, long now)
        throws JSONException {
        // Read-append-write of the whole array. Every caller path runs inside the class lock held
        // by reduce.
        JSONArray events = events(context);
        JSONObject event = new JSONObject();
        // acknowledge removes events by this id.
        event.put("id", UUID.randomUUID().toString());
        event.put("device_id", deviceId(context));
        event.put("type", type);
        event.put("entity_id", entityId);
        // occurred_at is an ISO-8601 instant, and createdAt holds the same moment in epoch millis.
        event.put("occurred_at", iso(now));
        event.put("payload", data);
        event.put("createdAt", now);
        events.put(event);
        prefs(context).edit().putString(EVENTS, events.toString()).apply();
    }

    private static String deviceId(Context context) {
        SharedPreferences preferences = prefs(context);
        String value = preferences.getString("device_id", null);
        // Generated on first use and kept in the same preferences file, so every event from this
        // install shares it.
        if (value == null) {
            value = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", value).apply();
        }
        return value;
    }

    /**
     * Arm the next timer deadline alarm. The earliest of the check-in and
     * the completion wins.
     */
    private static void schedule(Context context, JSONObject state) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getBroadcast(
            context,
            ALARM_REQUEST,
            new Intent(context, StudyTimerReceiver.class).setAction(ACTION_COMPLETE),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Cancelling first means an idle or paused state leaves no deadline alarm armed.
        alarmManager.cancel(pending);
        if (!"running".equals(state.optString("status"))) return;
        long now = System.currentTimeMillis();
        long endsAt = parseMillis(state.optString("endsAt", null));
        long[] window = checkin(state);
        if (window != null) {
            // Before the boundary the alarm targets the check-in. Once it has passed and the alert
            // is up, it targets missedAt.
            long deadline = now < window[2] ? window[2] : window[3];
            // The earliest deadline wins. For example, an end in 2 h and a check-in in 25 min arms
            // the check-in.
            if (endsAt <= 0 || deadline < endsAt) endsAt = deadline;
        }
        // A deadline already past arms nothing, and restore handles that case through reduce.
        if (endsAt <= now) return;
        // On API 31 and later without exact-alarm permission, the alarm falls back to an inexact
        // idle-allowed alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endsAt, pending);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endsAt, pending);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A fresh state: an idle 25-minute pomodoro focus with 5 and 15 minute breaks and a long break
     * every 4 focuses.
     */
    private static JSONObject defaultState() {
        JSONObject state = new JSONObject();
        try {
            state.put("id", "timer");
            state.put("mode", "pomodoro");
            state.put("phase", "focus");
            state.put("status", "idle");
            state.put("durationSeconds", 1500);
            state.put("focusDurationSeconds", 1500);
            state.put("shortBreakDurationSeconds", 300);
            state.put("longBreakDurationSeconds", 900);
            state.put("longBreakEvery", 4);
            state.put("autoStartFocus", false);
            state.put("autoStartBreaks", false);
            state.put("elapsedSeconds", 0);
            state.put("checkedBlocks", 0);
            state.put("checkinMissed", false);
            state.put("blockSeconds", DEFAULT_BLOCK_SECONDS);
            state.put("checkinGraceSeconds", DEFAULT_GRACE_SECONDS);
            state.put("startedAt", JSONObject.NULL);
            state.put("segmentStartedAt", JSONObject.NULL);
            state.put("endsAt", JSONObject.NULL);
            state.put("sessionId", JSONObject.NULL);
            state.put("taskId", JSONObject.NULL);
            state.put("bookId", JSONObject.NULL);
            state.put("bookRef", JSONObject.NULL);
            state.put("bookLabel", JSONObject.NULL);
            state.put("topicId", JSONObject.NULL);
            state.put("topicLabel", JSONObject.NULL);
            state.put("completedFocuses", 0);
            state.put("finalizedSessionId", JSONObject.NULL);
            state.put("updatedAt", System.currentTimeMillis());
        } catch (JSONException ignored) {}
        return state;
    }

    private static JSONObject copy(JSONObject value) {
        // A deep copy through a string round trip. A failed parse yields defaults instead.
        try { return new JSONObject(value.toString()); }
        catch (JSONException ignored) { return defaultState(); }
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i += 1) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    private static String nullableString(JSONObject value, String key) {
        // Treats both an absent key and JSON null as null.
        return value.isNull(key) ? null : value.optString(key, null);
    }

    private static String iso(long millis) {
        // ISO-8601 in UTC, for example ending in Z.
        return Instant.ofEpochMilli(millis).toString();
    }

    private static long parseMillis(String value) {
        if (value == null) return 0;
        // A parse failure gives 0, which callers treat as unknown through their > 0 checks.
        try { return Instant.parse(value).toEpochMilli(); } catch (Exception ignored) { return 0; }
    }
}
