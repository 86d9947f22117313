/*
 * Keeps the live home widget's data and paints it. Timer state from StudyTimerState becomes a
 * Timer, and incoming cheers live in a capped JSON list in shared preferences. candidates() builds
 * the Now screens a widget may show, and compose() paints one of them onto a copy of a skin
 * bitmap: an optional toast image first, then each Slot as a progress bar or as text filled from
 * placeholders by words(). nextChange() tells the caller when the picture can next differ, and
 * timerChanged() forces a full widget update only when a timer signature differs from the stored
 * one. addCheer() and fresh() synchronize on the class, so a read of the cheer list cannot
 * interleave with a rewrite.
 */
package ir.briroto.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** State, persistence, render-plan and compositing for the live home widget. */
final class HomeWidgetLive {
    /**
     * Key of the toast image used when a cheer's own kind has none, and the kind given to stored
     * cheers that lack one.
     */
    static final String ANY_CHEER = "_";
    private static final String PREFS = "briroto-home-widget";
    private static final String CHEERS = "cheers";
    private static final String SIGNATURE = "liveSignature";
    /**
     * Upper bound on stored cheers; addCheer drops the oldest from the front beyond it.
     */
    private static final int KEEP_CHEERS = 30;
    /**
     * Cheers older than 24 hours, measured from the current time, are pruned the next time
     * addCheer rewrites the list.
     */
    private static final long KEEP_CHEERS_MS = 24L * 60L * 60L * 1000L;

    private HomeWidgetLive() {}

    /**
     * A null config disables both features and uses 30 and 10 minute windows; cheerMinutes is
     * floored at 1, and toastMinutes at 0, where 0 leaves the timer screen without cheers.
     */
    static final class Settings {
        final boolean enabled;
        final boolean cheerEnabled;
        final int cheerMinutes;
        final int toastMinutes;

        Settings(JSONObject config) {
            enabled = config != null && config.optBoolean("enabled", false);
            cheerEnabled = config != null && config.optBoolean("cheerEnabled", false);
            cheerMinutes = config != null ? Math.max(1, config.optInt("cheerMinutes", 30)) : 30;
            toastMinutes = config != null ? Math.max(0, config.optInt("toastMinutes", 10)) : 10;
        }
    }

    /**
     * Snapshot of the study timer at one instant: doneMs is elapsed milliseconds, done is the same
     * in whole seconds, duration is in seconds, and round and rounds stay 0 outside pomodoro mode.
     */
    static final class Timer {
        final String status;
        final String phase;
        final String mode;
        final long doneMs;
        final int done;
        final int duration;
        final boolean running;
        final int round;
        final int rounds;

        Timer(String status, String phase, String mode, int done, int duration, int round, int rounds) {
            // Scales seconds to milliseconds so both constructors store the same units.
            this(status, phase, mode, done * 1000L, duration, round, rounds);
        }

        Timer(String status, String phase, String mode, long done, int duration, int round, int rounds) {
            this.status = status;
            this.phase = phase;
            this.mode = mode;
            this.doneMs = done;
            // Truncates toward zero, e.g. 1999 ms gives 1 second.
            this.done = (int) (done / 1000L);
            this.duration = duration;
            this.running = "running".equals(status);
            this.round = round;
            this.rounds = rounds;
        }

        boolean stopwatch() {
            return "focus".equals(phase) && "stopwatch".equals(mode);
        }

        String live() {
            if (!running) return "paused";
            if (!"focus".equals(phase)) return "break";
            return stopwatch() ? "stopwatch" : "focus";
        }

        /**
         * A stopwatch never ends; a running countdown ends once elapsed time reaches the duration.
         */
        boolean ended() {
            return running && !stopwatch() && doneMs >= duration * 1000L;
        }

        /**
         * Returns -1 when paused, in stopwatch mode or already over, so callers test for a
         * positive value; e.g. duration 1500 s with doneMs 1 499 000 gives 1000.
         */
        long msLeft() {
            if (!running || stopwatch()) return -1L;
            long left = duration * 1000L - doneMs;
            return left > 0L ? left : -1L;
        }

        /**
         * Seconds to display: elapsed for a stopwatch, remaining for a countdown, never below
         * zero.
         */
        int shown() {
            return stopwatch() ? done : Math.max(0, duration - done);
        }

        /**
         * Elapsed fraction of a countdown, capped at 1; e.g. 375 of 1500 seconds gives 0.25, and a
         * stopwatch or non-positive duration gives 0.
         */
        float progress() {
            return stopwatch() || duration <= 0
                    ? 0f
                    : Math.min(1f, (float) done / duration);
        }
    }

    /**
     * at is epoch milliseconds and is what the expiry windows in fresh and nextChange measure
     * from.
     */
    static final class Cheer {
        final String kind;
        final String label;
        final String from;
        final long at;

        Cheer(String kind, String label, String from, long at) {
            this.kind = kind;
            this.label = label;
            this.from = from;
            this.at = at;
        }
    }

    /**
     * status is the timer's live() value or "cheer"; timer is null on a cheer-only screen, and
     * cheers keep stored order, oldest first.
     */
    static final class Now {
        final String status;
        final Timer timer;
        final List<Cheer> cheers;

        Now(String status, Timer timer, List<Cheer> cheers) {
            this.status = status;
            this.timer = timer;
            this.cheers = cheers;
        }

        Cheer latest() {
            // addCheer appends, so the last element is the newest cheer.
            return cheers.isEmpty() ? null : cheers.get(cheers.size() - 1);
        }
    }

    /**
     * One drawable element of a layout, in stage units that compose scales to the bitmap; bg,
     * borderColor and fill are null when the key is absent or JSON null, because isNull is true in
     * both cases.
     */
    static final class Slot {
        final String name;
        final String kind;
        final String layer;
        final String anchor;
        final String text;
        final String many;
        final String solo;
        final float x;
        final float y;
        final float w;
        final float h;
        final float size;
        final float lineHeight;
        final float radius;
        final float padX;
        final float padY;
        final float border;
        final float maxW;
        final float longShare;
        final int weight;
        final int lines;
        final int color;
        final Integer bg;
        final Integer borderColor;
        final Integer fill;

        Slot(JSONObject item) {
            name = item.optString("name");
            kind = item.optString("kind", "text");
            layer = item.optString("layer", "");
            anchor = item.optString("anchor", "right");
            text = item.optString("text", "");
            // many and solo fall back to text, so a layout may give only text.
            many = item.optString("many", text);
            solo = item.optString("solo", text);
            x = (float) item.optDouble("x", 0);
            y = (float) item.optDouble("y", 0);
            w = (float) item.optDouble("w", 0);
            h = (float) item.optDouble("h", 0);
            size = (float) item.optDouble("size", 14);
            // Defaults to 1.2 times the text size, e.g. 14 gives 16.8.
            lineHeight = (float) item.optDouble("lineHeight", size * 1.2);
            radius = (float) item.optDouble("radius", 0);
            padX = (float) item.optDouble("padX", 0);
            padY = (float) item.optDouble("padY", 0);
            border = (float) item.optDouble("border", 0);
            // Limits pill width in text(); it defaults to the slot width.
            maxW = (float) item.optDouble("maxW", w);
            // Read from the key "long"; clockShare returns it once the shown time reaches an hour.
            longShare = (float) item.optDouble("long", 1);
            weight = item.optInt("weight", 700);
            lines = Math.max(1, item.optInt("lines", 1));
            color = color(item.optString("color", null), 0xFF10151C);
            bg = item.isNull("bg") ? null : color(item.optString("bg", null), 0);
            borderColor = item.isNull("borderColor")
                    ? null
                    : color(item.optString("borderColor", null), 0);
            fill = item.isNull("fill") ? null : color(item.optString("fill", null), 0);
        }

        /**
         * Accepts "#RRGGBB" or "#AARRGGBB"; six digits get an opaque alpha, e.g. "#FF0000" becomes
         * 0xFFFF0000, and any other shape or a non-hex digit returns the fallback.
         */
        static int color(String value, int fallback) {
            if (value == null || !value.startsWith("#")
                    || (value.length() != 9 && value.length() != 7)) {
                return fallback;
            }
            try {
                long parsed = Long.parseLong(value.substring(1), 16);
                if (value.length() == 7) parsed |= 0xFF000000L;
                // The cast keeps the low 32 bits, so alpha values of 0x80 and up become negative
                // ints, the usual Android ARGB form.
                return (int) parsed;
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
    }

    static Timer timer(Context context, long now) {
        return timer(StudyTimerState.get(context), now);
    }

    /**
     * Returns null unless the status is running or paused. A running timer with a parsable
     * segmentStartedAt adds the time since that start to the stored seconds, capped at the
     * duration: elapsed 600 s, started 30 s ago, duration 1500 gives 630 000 ms. Without a start
     * time, or while paused, only the stored seconds count.
     */
    static Timer timer(JSONObject state, long now) {
        String status = state.optString("status", "idle");
        if (!"running".equals(status) && !"paused".equals(status)) return null;
        String phase = state.optString("phase", "focus");
        String mode = state.optString("mode", "pomodoro");
        // Floored at 1 second so progress() and msLeft() work on a positive duration; the default
        // is 1500 seconds.
        int duration = Math.max(1, state.optInt("durationSeconds", 1500));
        int elapsed = state.optInt("elapsedSeconds", 0);
        long done = 0L;
        if ("running".equals(status)) {
            long resume = parse(state.optString("segmentStartedAt", null));
            if (resume > 0L) {
                // A start time later than now counts as zero rather than negative.
                long segment = Math.max(0L, now - resume);
                done = Math.min(duration * 1000L, elapsed * 1000L + segment);
            } else {
                done = Math.min(duration, elapsed) * 1000L;
            }
        } else {
            done = Math.min(duration, elapsed) * 1000L;
        }
        int round = 0;
        int rounds = 0;
        if ("pomodoro".equals(mode)) {
            rounds = Math.max(2, state.optInt("longBreakEvery", 4));
            // One-based position in a cycle of longBreakEvery focuses (at least 2); e.g. 5
            // completed with 4 per cycle gives round 2.
            round = state.optInt("completedFocuses", 0) % rounds + 1;
        }
        return new Timer(status, phase, mode, done, duration, round, rounds);
    }

    /**
     * Converts an ISO-8601 instant to epoch milliseconds; null, empty, the literal "null" or an
     * unparsable value give 0, which callers treat as absent.
     */
    private static long parse(String value) {
        if (value == null || value.isEmpty() || "null".equals(value)) return 0L;
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (RuntimeException error) {
            return 0L;
        }
    }

    /**
     * Rewrites the whole list: entries more than 24 hours old are dropped, the new cheer is
     * appended, and the result is trimmed to KEEP_CHEERS. A stored entry counts as the same cheer
     * when kind and sender match and either the sent tag matches or, with an empty sent tag, the
     * at time matches.
     */
    static synchronized void addCheer(
            Context context, String kind, String label, String from, long at, String sent) {
        long now = System.currentTimeMillis();
        JSONArray next = new JSONArray();
        JSONArray previous = cheersJson(context);
        for (int index = 0; index < previous.length(); index++) {
            JSONObject item = previous.optJSONObject(index);
            if (item == null || now - item.optLong("at") > KEEP_CHEERS_MS) continue;
            // Same kind and sender, sent at the same time: already stored.
            boolean duplicate = item.optString("kind").equals(kind)
                    && item.optString("from").equals(from)
                    && (sent.isEmpty()
                            ? item.optLong("at") == at
                            : sent.equals(item.optString("sent")));
            // Returning here leaves the stored list untouched, including entries that would have
            // expired.
            if (duplicate) return;
            next.put(item);
        }
        try {
            next.put(
                    new JSONObject()
                            .put("kind", kind)
                            .put("label", label)
                            .put("from", from)
                            .put("at", at)
                            .put("sent", sent));
        } catch (JSONException ignored) {
            return;
        }
        while (next.length() > KEEP_CHEERS) next.remove(0);
        // apply() updates the in-memory preferences at once, so an immediate cheersJson call
        // already sees the new list.
        prefs(context).edit().putString(CHEERS, next.toString()).apply();
    }

    private static JSONArray cheersJson(Context context) {
        try {
            // Unparsable stored JSON reads as an empty list, and the next addCheer overwrites it.
            return new JSONArray(prefs(context).getString(CHEERS, "[]"));
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    /**
     * Keeps cheers no later than now and less than minutes old, in stored order; the window is
     * half-open, so a cheer exactly minutes old is left out.
     */
    static synchronized List<Cheer> fresh(Context context, long now, int minutes) {
        List<Cheer> result = new ArrayList<>();
        JSONArray values = cheersJson(context);
        for (int index = 0; index < values.length(); index++) {
            JSONObject item = values.optJSONObject(index);
            if (item == null) continue;
            long at = item.optLong("at");
            if (at <= now && now - at < minutes * 60_000L) {
                result.add(
                        new Cheer(item.optString("kind", ANY_CHEER), item.optString("label", ""),
                                item.optString("from", ""), at));
            }
        }
        return result;
    }

    /**
     * Walks from newest to oldest collecting distinct non-empty senders, so the newest sender
     * comes first. One name is returned alone and two are joined with a fixed conjunction; three
     * or more give the first two and the count of the rest passed through
     * PomodoroWidget.persianDigits, e.g. five senders leave a count of 3.
     */
    static String names(List<Cheer> values) {
        List<String> unique = new ArrayList<>();
        for (int index = values.size() - 1; index >= 0; index--) {
            String name = values.get(index).from;
            if (!name.isEmpty() && !unique.contains(name)) unique.add(name);
        }
        if (unique.isEmpty()) return "";
        if (unique.size() == 1) return unique.get(0);
        if (unique.size() == 2) return unique.get(0) + " \u0648 " + unique.get(1);
        return unique.get(0) + "\u060c " + unique.get(1) + " \u0648 "
                + PomodoroWidget.persianDigits(String.valueOf(unique.size() - 2))
                + " \u0646\u0641\u0631 \u062f\u06cc\u06af\u0647";
    }

    /**
     * Yields at most two screens, in order: the timer screen if enabled and the timer is running
     * or paused, carrying cheers from the shorter toast window, then a cheer-only screen if any
     * cheer falls in the cheerMinutes window; otherwise the list is empty.
     */
    static List<Now> candidates(Context context, Settings settings, long now) {
        List<Now> result = new ArrayList<>();
        Timer current = settings.enabled ? timer(context, now) : null;
        if (current != null) {
            List<Cheer> recent = settings.cheerEnabled && settings.toastMinutes > 0
                    ? fresh(context, now, settings.toastMinutes)
                    : new ArrayList<>();
            result.add(new Now(current.live(), current, recent));
        }
        if (settings.cheerEnabled) {
            List<Cheer> recent = fresh(context, now, settings.cheerMinutes);
            if (!recent.isEmpty()) result.add(new Now("cheer", null, recent));
        }
        return result;
    }

    /**
     * Returns the earliest time the drawn content can change, or -1 when nothing is pending. A
     * running timer in the foreground schedules at most one minute ahead, sooner when a stopwatch
     * reaches an hour, a countdown drops to an hour, or the countdown ends; e.g. a stopwatch at
     * 3590 s gives now plus 10 500 ms. The small margins land the redraw just after each boundary.
     */
    static long nextChange(Context context, Settings settings, long now, boolean foreground) {
        Timer current = settings.enabled && foreground ? timer(context, now) : null;
        long next = -1L;
        if (current != null && current.running) {
            next = now + 60_000L;
            if (current.stopwatch() && current.done < 3600) {
                next = Math.min(next, now + (3600L - current.done) * 1000L + 500L);
            }
            if (!current.stopwatch() && current.shown() > 3600) {
                next = Math.min(next, now + (current.shown() - 3600L) * 1000L + 500L);
            }
            long end = current.msLeft();
            if (end > 0L) next = Math.min(next, now + end + 300L);
        }
        if (settings.cheerEnabled) {
            for (Cheer cheer : fresh(context, now, settings.cheerMinutes)) {
                // Each fresh cheer adds two boundaries: when it leaves the cheer window and when
                // it leaves the toast window; the first boundary found below the current pick
                // replaces it, margin added.
                for (long boundary : new long[] {
                        cheer.at + settings.cheerMinutes * 60_000L,
                        cheer.at + settings.toastMinutes * 60_000L }) {
                    if (boundary > now && (next < 0L || boundary < next)) {
                        next = boundary + 500L;
                    }
                }
            }
        }
        return next;
    }

    /**
     * Skips everything, storing nothing, when no widget is placed; otherwise widgets refresh only
     * when the joined timer fields differ from the last stored signature.
     */
    static void timerChanged(Context context, JSONObject state) {
        if (!PomodoroWidget.anyPlaced(context)) return;
        String signature = state.optString("status") + '|'
                + state.optString("phase") + '|'
                + state.optString("mode") + '|'
                + state.optString("endsAt") + '|'
                + state.optString("segmentStartedAt") + '|'
                + state.optInt("elapsedSeconds") + '|'
                + state.optInt("completedFocuses") + '|'
                + state.optInt("durationSeconds");
        SharedPreferences prefs = prefs(context);
        if (signature.equals(prefs.getString(SIGNATURE, null))) return;
        prefs.edit().putString(SIGNATURE, signature).apply();
        PomodoroWidget.updateAll(context);
    }

    /**
     * A null array gives an empty list, and entries that are not objects are skipped.
     */
    static List<Slot> slots(JSONArray array) {
        List<Slot> result = new ArrayList<>();
        for (int index = 0; array != null && index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item != null) result.add(new Slot(item));
        }
        return result;
    }

    /**
     * Uses many when there are several cheers, otherwise solo on a timer screen without rounds,
     * otherwise text. An empty template, or one needing {from} or {label} with no cheer, gives "",
     * which text() draws as nothing.
     */
    static String words(Slot slot, Now candidate) {
        Cheer latest = candidate.latest();
        String template = candidate.cheers.size() > 1
                ? slot.many
                : candidate.timer != null && candidate.timer.rounds == 0 ? slot.solo : slot.text;
        if (template.isEmpty()
                || ((template.contains("{from}") || template.contains("{label}"))
                        && latest == null)) return "";
        // On a cheer screen {round} and {rounds} become empty, while {next_round} becomes 0 there
        // and also for a timer without rounds.
        int round = candidate.timer == null || candidate.timer.rounds == 0
                ? 0
                : candidate.timer.round;
        String replaced = template
                .replace("{round}", candidate.timer == null ? "" : String.valueOf(candidate.timer.round))
                .replace("{rounds}", candidate.timer == null ? "" : String.valueOf(candidate.timer.rounds))
                .replace("{next_round}", String.valueOf(round))
                .replace("{count}", String.valueOf(candidate.cheers.size()))
                .replace("{more}", String.valueOf(Math.max(0, candidate.cheers.size() - 1)))
                .replace("{names}", names(candidate.cheers))
                .replace("{from}", latest == null ? "" : latest.from)
                .replace("{label}", latest == null ? "" : latest.label);
        return PomodoroWidget.persianDigits(replaced).trim();
    }

    /**
     * Only a timer screen with at least one cheer gets a toast. The image is looked up by the
     * newest cheer's kind, then under ANY_CHEER, in HomeWidgetState.dir; a missing file, a decode
     * failure or running out of memory gives null.
     */
    static Bitmap toast(Context context, HomeWidgetState.Entry entry, Now candidate) {
        Cheer latest = candidate.latest();
        if (latest == null || candidate.timer == null) return null;
        String file = entry.toast.get(latest.kind);
        if (file == null) file = entry.toast.get(ANY_CHEER);
        if (file == null) return null;
        File source = new File(HomeWidgetState.dir(context), file);
        if (!source.exists()) return null;
        try {
            return BitmapFactory.decodeFile(source.getAbsolutePath());
        } catch (RuntimeException | OutOfMemoryError ignored) {
            return null;
        }
    }

    static Bitmap compose(Context context, HomeWidgetState.Entry entry, Bitmap skin, Now candidate) {
        // Draws on a mutable ARGB_8888 copy so the skin bitmap is left as it was.
        Bitmap result = skin.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // Maps stage units to pixels: on a bitmap twice STAGE wide, a slot at x 100 is drawn at
        // 200 px.
        float scale = result.getWidth() / (float) HomeWidgetState.STAGE;
        Bitmap top = toast(context, entry, candidate);
        if (top != null) {
            // The toast is stretched over the whole bitmap and drawn before the slots so they sit
            // on top of it.
            canvas.drawBitmap(
                    top, null, new RectF(0f, 0f, result.getWidth(), result.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        for (Slot slot : entry.slots) {
            // Toast-layer slots appear only when a toast image was drawn.
            if ("toast".equals(slot.layer) && top == null) continue;
            if ("progress".equals(slot.kind)) {
                // Countdowns get a bar; a stopwatch has no end to measure against. Kinds other
                // than progress and text draw nothing.
                if (candidate.timer != null && !candidate.timer.stopwatch()) {
                    bar(canvas, slot, scale, candidate.timer.progress());
                }
            } else if ("text".equals(slot.kind)) {
                text(context, canvas, slot, scale, words(slot, candidate));
            }
        }
        return result;
    }

    /**
     * Paints background, fill, then border. The fill grows from the right edge leftward: an inner
     * width of 200 at progress 0.25 covers the rightmost 50 px.
     */
    private static void bar(Canvas canvas, Slot slot, float scale, float progress) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF outer = new RectF(
                slot.x * scale, slot.y * scale,
                (slot.x + slot.w) * scale, (slot.y + slot.h) * scale);
        // Capped at half the height so corners never exceed a fully rounded end.
        float radius = Math.min(slot.radius * scale, outer.height() / 2f);
        if (slot.bg != null) {
            paint.setColor(slot.bg);
            canvas.drawRoundRect(outer, radius, radius, paint);
        }
        float inset = slot.border * scale;
        RectF inside = new RectF(
                outer.left + inset, outer.top + inset,
                outer.right - inset, outer.bottom - inset);
        if (slot.fill != null && progress > 0f) {
            paint.setColor(slot.fill);
            float innerRadius = inside.height() / 2f;
            RectF fill = new RectF(
                    Math.max(inside.left, inside.right - inside.width() * progress),
                    inside.top, inside.right, inside.bottom);
            // Keeps the fill at least as wide as it is tall so its rounded ends stay whole; e.g.
            // height 20 and width 5 widen to 20.
            if (fill.width() < inside.height()) fill.left = inside.right - inside.height();
            canvas.drawRoundRect(fill, innerRadius, innerRadius, paint);
        }
        if (slot.borderColor != null && inset > 0f) {
            paint.setColor(slot.borderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(inset);
            // A stroke is centred on its path, so pulling the ring in by half its width keeps the
            // border inside the outer rectangle.
            float middle = inset / 2f;
            RectF ring = new RectF(
                    outer.left + middle, outer.top + middle,
                    outer.right - middle, outer.bottom - middle);
            float ringRadius = radius - middle;
            canvas.drawRoundRect(ring, ringRadius, ringRadius, paint);
        }
    }

    /**
     * Weight 850 and up picks the black font, 750 and up extra-bold, anything lower bold; a
     * loading failure gives null and text() keeps the default typeface.
     */
    static Typeface face(Context context, int weight) {
        int font = weight >= 850
                ? R.font.peyda_fanum_black
                : weight >= 750 ? R.font.peyda_fanum_extrabold : R.font.peyda_fanum_bold;
        try {
            return ResourcesCompat.getFont(context, font);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * With bg set, the text sits in a pill sized to the text up to maxW, whose left edge is the
     * slot's x for a left anchor and whose right edge is x plus w otherwise; without bg the text
     * is laid out across the full slot width. Direction is right-to-left unless the anchor is
     * left, and text beyond slot.lines is ellipsized at the end.
     */
    private static void text(Context context, Canvas canvas, Slot slot, float scale, String value) {
        if (value.isEmpty()) return;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        Typeface font = face(context, slot.weight);
        if (font != null) paint.setTypeface(font);
        paint.setTextSize(slot.size * scale);
        paint.setColor(slot.color);
        boolean pill = slot.bg != null;
        float inset = (slot.padX + slot.border) * scale;
        float box = (pill ? slot.maxW : slot.w) * scale;
        float available = box - (pill ? inset * 2f : 0f);
        if (available <= 0f) return;
        boolean left = "left".equals(slot.anchor);
        // A pill's layout width is the text's single-line width plus one pixel of rounding slack,
        // capped at the space inside the padding.
        int measured = pill
                ? (int) Math.min(available, Math.ceil(StaticLayout.getDesiredWidth(value, paint)) + 1d)
                : (int) Math.ceil(available);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float natural = metrics.descent - metrics.ascent;
        float slotLine = slot.lineHeight * scale;
        StaticLayout layout = StaticLayout.Builder
                .obtain(value, 0, value.length(), paint, Math.max(1, measured))
                .setAlignment("center".equals(slot.anchor)
                        ? Layout.Alignment.ALIGN_CENTER
                        : Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(left ? TextDirectionHeuristics.LTR : TextDirectionHeuristics.RTL)
                .setIncludePad(false)
                .setLineSpacing(Math.max(0f, slotLine - natural), 1f)
                .setMaxLines(slot.lines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
        float width = 0f;
        for (int line = 0; line < layout.getLineCount(); line++) {
            width = Math.max(width, layout.getLineWidth(line));
        }
        // Uses slotLine per line rather than the layout's own height, so the pill grows in whole
        // slot lines.
        float height = layout.getLineCount() * slotLine;
        float drawX = slot.x * scale;
        float drawY = slot.y * scale;
        if (pill) {
            float pillWidth = Math.min(slot.maxW * scale, width + inset * 2f);
            float right = left ? drawX + pillWidth : (slot.x + slot.w) * scale;
            drawX = right - pillWidth;
            float totalHeight = height + (slot.padY + slot.border) * 2f * scale;
            Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
            RectF rect = new RectF(drawX, drawY, right, drawY + totalHeight);
            float radius = Math.min(slot.radius * scale, totalHeight / 2f);
            bubble.setColor(slot.bg);
            canvas.drawRoundRect(rect, radius, radius, bubble);
            if (slot.borderColor != null && slot.border > 0f) {
                bubble.setColor(slot.borderColor);
                bubble.setStyle(Paint.Style.STROKE);
                bubble.setStrokeWidth(slot.border * scale);
                float middle = slot.border * scale / 2f;
                canvas.drawRoundRect(
                        new RectF(drawX + middle, drawY + middle, right - middle, drawY + totalHeight - middle),
                        radius, radius, bubble);
            }
            // Centres the layout horizontally inside the pill.
            drawX += (pillWidth - layout.getWidth()) / 2f;
            drawY += (slot.padY + slot.border) * scale;
        } else {
            drawX += left || "center".equals(slot.anchor)
                    ? 0f
                    : slot.w * scale - layout.getWidth();
        }
        canvas.save();
        // Moves glyphs down by half the leftover line space, e.g. slotLine 24 and natural 20 shift
        // by 2 px; save and restore keep the translation off later slots.
        canvas.translate(drawX, drawY + (slotLine - natural) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    static float clockShare(Slot slot, Timer timer) {
        // nextChange schedules a redraw at the one-hour crossing, where this switches.
        return timer.shown() >= 3600 ? slot.longShare : 1f;
    }

    static String pausedText(Timer timer) {
        // Formats seconds as minutes and seconds or hours, minutes and seconds, e.g. 90 gives
        // "1:30".
        return DateUtils.formatElapsedTime(timer.shown());
    }

    /**
     * A base on the elapsedRealtime clock: for a stopwatch, the moment it would have read zero;
     * for a countdown, the moment the remaining time reaches zero.
     */
    static long clockBase(Timer timer) {
        long now = SystemClock.elapsedRealtime();
        return timer.stopwatch() ? now - timer.doneMs : now + Math.max(0L, timer.duration * 1000L - timer.doneMs);
    }

    /**
     * One private file holds both the cheer list and the timer signature.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
