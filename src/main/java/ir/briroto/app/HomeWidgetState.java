package ir.briroto.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cached home-widget plan and study state, so the widget can paint on its own:
 * the plan's PNGs are written to the app's home-widget/ directory, and the
 * schedule ({@link Entry}) that picks among them is kept in shared preferences.
 *   entry = { id, file, statuses[], eyes{blink,left,right}, snow{near,far}, from, to, awayMin, awayMax, streakMin, streakMax }
 */
final class HomeWidgetState {
  private HomeWidgetState() {}

  static final int STAGE = 280;

  static final String EXTRA_TAP = "ir.briroto.app.homewidget.TAP";
  private static final long TAP_FRESH_MS = 60_000L;
  static final String ACTION_TICK = "ir.briroto.app.homewidget.TICK";
  private static final int TICK_REQUEST = 7411;
  /** Window for the fallback inexact alarm: it may fire up to 10 minutes late. */
  private static final long ALARM_WINDOW_MS = 10 * 60 * 1000L;

  /** Eye overlay frame names. */
  static final String[] EYES = {"blink", "left", "right"};
  /** Snow parallax layer names. */
  static final String[] SNOW = {"near", "far"};
  /** 20-frame blink/look cycle. */
  static final String[] EYE_PATTERN = {
      null, null, null, null, "blink",
      null, null, null, "left", null,
      null, null, null, "blink", null,
      null, null, "right", null, null
  };

  /** Freezes granted per month. */
  static final int FREEZES_PER_MONTH = 3;

  private static final String PROVIDER_PATH = "home_widget";

  // Preferences file for the plan, study and tap state.
  private static final String PREFS = "briroto-home-widget";
  private static final String DIR = "home-widget";

  // ---- Date maths (epoch days) ------------------------------------------------

  /**
   * Widget status on epoch-day {@code today} from the last and previous study
   * days and the run length: new, back, saved, done, at_risk, frozen or lost.
   */
  static String status(long last, long prev, int run, long today, long saveUntil) {
    // A negative last means no study was ever recorded. study() and ends() use -1 as that default.
    if (last < 0) return "new";
    long gap = today - last;
    if (gap <= 0) {
      // Studied today: a run of 1 after an earlier study is a comeback.
      if (run == 1 && prev >= 0) return "back";
      // A run that crossed a gap of two or more days was kept by freezes.
      if (run > 1 && prev >= 0 && last - prev >= 2) return "saved";
      return "done";
    }
    // A day has passed with no run left, so the freeze budget is not consulted.
    if (run <= 0) return "lost";
    // Studied yesterday but not yet today, so no freeze has been needed so far. Example: last 100,
    // today 101.
    if (gap == 1) return "at_risk";
    // Days up to saveUntil are covered by the freeze budget.
    return today <= saveUntil ? "frozen" : "lost";
  }

  /** The first epoch-day after {@code last} that the freeze budget can no longer cover. */
  static long saveBy(long last, int left, long[] ends) {
    // Walk the budget forward until it runs dry.
    Budget b = new Budget(left, ends, last);
    // The returned day is also the last day on which a study still continues the run, since today
    // itself needs no freeze. Example: last 100, two freezes left, month end 130: days 101 and 102
    // spend both, 103 fails, so 103 is returned and status() reports frozen through day 103. The
    // 400-day cap keeps the walk finite whatever the month ends hold.
    long day = last + 1;
    while (day - last < 400 && b.spend(day)) day++;
    return day;
  }

  private static long[] ends(JSONObject study) {
    JSONArray a = study.optJSONArray("ends");
    int n = a == null ? 0 : a.length();
    long[] out = new long[n];
    // Missing or non-numeric items read as -1.
    for (int i = 0; i < n; i++) out[i] = a.optLong(i, -1);
    return out;
  }

  /** Monthly freeze budget, refilled to {@link #FREEZES_PER_MONTH} after each month end in {@code ends}. */
  static final class Budget {
    long monthEnd;
    int left;
    private final long[] ends;

    Budget(int left, long[] ends, long start) {
      this.left = left;
      this.ends = ends;
      this.monthEnd = endOf(start);
    }

    private long endOf(long day) {
      // Takes the first end on or after the day, so ends must be in ascending order. The -1 items
      // from ends() are never chosen for a real day.
      for (long e : ends) if (e >= day) return e;
      // Past the known month ends: extend with 30-day months.
      long e = ends.length > 0 ? ends[ends.length - 1] : -1;
      while (e < day) e += 30;
      // Example: ends {130}, day 175: 130, 160, 190, so 190. With no ends the months are 30-day
      // blocks from epoch-day 0, so day 100 falls in the month ending on day 119.
      return e;
    }

    /** Move into the month containing {@code day}, refilling the budget when a new month starts. */
    void reach(long day) {
      if (day > monthEnd) {
        monthEnd = endOf(day);
        // The budget is reset, not topped up, so unused freezes never carry into the next month.
        left = FREEZES_PER_MONTH;
      }
    }

    /* Use one freeze for the given day; false when none are left. */
    boolean spend(long day) {
      reach(day);
      if (left <= 0) return false;
      left -= 1;
      return true;
    }
  }

  // ---- Plan / study cache ---------------------------------------------------

  /** Persist the plan, writing any inlined PNGs to disk and pruning old ones. */
  static synchronized void savePlan(Context context, String key, JSONArray entries, JSONObject live)
      throws IOException, JSONException {
    File dir = dir(context);
    // A fresh stamp per call keeps new files from overwriting ones the current plan still uses.
    String stamp = Long.toString(System.currentTimeMillis(), 36);
    JSONArray rewritten = new JSONArray();
    Set<String> wanted = new HashSet<>();

    for (int i = 0; i < entries.length(); i++) {
      JSONObject src = entries.getJSONObject(i);
      String png = src.optString("png", "");
      // Entries without a main picture are dropped from the plan entirely, along with their eye,
      // snow and toast images.
      if (png.isEmpty()) continue;
      // Every name written goes into wanted. Anything else in the directory, including leftover
      // .tmp files, is deleted at the end.
      String fileName = stamp + "-" + i + ".png";
      write(new File(dir, fileName), Base64.decode(png, Base64.DEFAULT));
      // Copied through its JSON text, so removing png does not change the caller's entries.
      JSONObject entry = new JSONObject(src.toString());
      entry.remove("png");
      entry.put("file", fileName);
      wanted.add(fileName);

      // Eye frames and snow layers are stored as their own files, referenced by name.
      JSONObject eyes = src.optJSONObject("eyes");
      JSONObject eyeFiles = new JSONObject();
      for (String s : EYES) {
        String b64 = eyes == null ? "" : eyes.optString(s, "");
        if (b64.isEmpty()) continue;
        String name = stamp + "-" + i + "-" + s + ".png";
        write(new File(dir, name), Base64.decode(b64, Base64.DEFAULT));
        eyeFiles.put(s, name);
        wanted.add(name);
      }
      // Always set, possibly empty, so an entry without eye frames parses to an empty map and
      // draws no overlay.
      entry.put("eyes", eyeFiles);

      JSONObject snow = src.optJSONObject("snow");
      JSONObject snowFiles = new JSONObject();
      for (String s : SNOW) {
        String b64 = snow == null ? "" : snow.optString(s, "");
        if (b64.isEmpty()) continue;
        String name = stamp + "-" + i + "-snow-" + s + ".png";
        write(new File(dir, name), Base64.decode(b64, Base64.DEFAULT));
        snowFiles.put(s, name);
        wanted.add(name);
      }
      entry.put("snow", snowFiles);

      JSONObject toast = src.optJSONObject("toast");
      JSONObject toastFiles = new JSONObject();
      if (toast != null) {
        for (Iterator<String> k = toast.keys(); k.hasNext(); ) {
          String kind = k.next();
          String b64 = toast.optString(kind, "");
          // The kind becomes part of a file name, so check it before touching paths.
          if (b64.isEmpty() || !kind.matches("[A-Za-z0-9_-]{1,32}")) continue;
          String name = stamp + "-" + i + "-toast-" + kind + ".png";
          write(new File(dir, name), Base64.decode(b64, Base64.DEFAULT));
          toastFiles.put(kind, name);
          wanted.add(name);
        }
      }
      entry.put("toast", toastFiles);
      rewritten.put(entry);
    }

    JSONObject planObj = new JSONObject()
        .put("key", key).put("entries", rewritten);
    if (live != null) planObj.put("live", live);
    // Every file is written before the plan points at it. If any write or decode throws, the
    // previous plan and its files stay as they were.
    prefs(context).edit().putString("plan", planObj.toString()).apply();

    // Drop every file the new plan doesn't reference.
    File[] existing = dir.listFiles();
    if (existing != null) {
      for (File f : existing) {
        if (!wanted.contains(f.getName())) f.delete();
      }
    }
  }

  static synchronized String planKey(Context context) {
    JSONObject p = plan(context);
    return p == null ? null : p.optString("key", null);
  }

  static synchronized void clear(Context context) {
    // Clears study and tap state along with the plan.
    prefs(context).edit().clear().apply();
    File[] files = dir(context).listFiles();
    if (files != null) for (File f : files) f.delete();
  }

  private static JSONObject plan(Context context) {
    String raw = prefs(context).getString("plan", null);
    if (raw == null) return null;
    try { return new JSONObject(raw); } catch (JSONException e) { return null; }
  }

  // ---- Study bookkeeping ------------------------------------------------------

  /** Store the study state unless the stored one is newer. */
  static synchronized void setStudy(Context context, long last, long prev, int run, int left,
                                    long[] ends) throws JSONException {
    // Never rewind to an older last-study day.
    if (study(context).optLong("last", -1) > last) return;
    // An equal last day is overwritten. studyJson clamps run and left to zero or more.
    prefs(context).edit().putString("study", studyJson(last, prev, run, left, ends).toString()).apply();
  }

  private static JSONObject studyJson(long last, long prev, int run, int left, long[] ends)
      throws JSONException {
    JSONArray e = new JSONArray();
    for (long x : ends) e.put(x);
    return new JSONObject().put("last", last).put("prev", prev).put("run", Math.max(0, run))
        .put("left", Math.max(0, left)).put("ends", e);
  }

  /** Spend freezes on the days between {@code last} and {@code today}; returns the new run and budget left. */
  static int[] afterStudy(long last, int run, int left, long[] ends, long today) {
    // With no earlier study the month is taken from today, so -1 never reaches endOf.
    Budget b = new Budget(left, ends, last < 0 ? today : last);
    boolean chain = last >= 0 && run > 0;
    // Every day strictly between last and today needs one freeze, and the first miss ends the
    // chain and stops spending. Example: last 100, run 5, two left, today 103: 101 and 102 are
    // covered, giving {6, 0}. With today 104 the chain breaks and the run restarts at 1.
    for (long d = last + 1; chain && d < today; d++) chain = b.spend(d);
    // Settles into today's month, so a month end crossed during the gap refills the returned
    // budget.
    b.reach(today);
    return new int[] { chain ? run + 1 : 1, b.left };
  }

  /** Record a study on the day of {@code nowMs} and refresh the widgets. */
  static void markStudied(Context context, long nowMs) {
    long epochDay = epochDay(nowMs);
    synchronized (HomeWidgetState.class) {
      JSONObject s = study(context);
      long last = s.optLong("last", -1);
      // A second study on the same day must not count again, so the run grows at most once per
      // day.
      if (last == epochDay) return;
      long[] ends = ends(s);
      int[] next = afterStudy(last, s.optInt("run", 0), s.optInt("left", 0), ends, epochDay);
      try {
        prefs(context).edit().putString("study", studyJson(epochDay, last, next[0], next[1], ends).toString()).apply();
      } catch (JSONException e) {
        return;
      }
    }
    // Runs outside the lock. A JSON failure above returns before it, leaving the widgets
    // unrefreshed.
    PomodoroWidget.updateAll(context);
  }

  private static JSONObject study(Context context) {
    try {
      // A missing state parses as an empty object, so every reader sees last -1, meaning never
      // studied.
      return new JSONObject(prefs(context).getString("study", "{}"));
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  /** Settings from the plan's live section. */
  static synchronized HomeWidgetLive.Settings liveSettings(Context context) {
    JSONObject p = plan(context);
    return new HomeWidgetLive.Settings(p == null ? null : p.optJSONObject("live"));
  }

  /** A live-overlay pick: the entry and the candidate state it renders. */
  static final class Live {
    final Entry entry;
    final HomeWidgetLive.Now now;

    Live(Entry entry, HomeWidgetLive.Now now) { this.entry = entry; this.now = now; }
  }

  /**
   * The first live entry, in plan order, that matches one of the current
   * candidates; for a cheer, an entry of the same cheer kind wins, otherwise
   * the first "_" fallback entry is used.
   */
  static Live pickLive(Context context, long nowMs) {
    JSONObject plan;
    JSONObject study;
    // The lock covers only the reads; matching runs on the snapshot.
    synchronized (HomeWidgetState.class) {
      plan = plan(context);
      study = study(context);
    }
    if (plan == null) return null;
    JSONArray entries = plan.optJSONArray("entries");
    if (entries == null) return null;
    HomeWidgetLive.Settings settings = new HomeWidgetLive.Settings(plan.optJSONObject("live"));
    long today = epochDay(nowMs);
    long last = study.optLong("last", -1);
    // Days since the last study: 0 before the first one, and never negative if the clock runs
    // back.
    int away = last < 0 ? 0 : (int) Math.max(0, today - last);
    int streak = last < 0 ? 0 : study.optInt("run", 0);
    int minute = minuteOfDay(nowMs);

    // Candidates are tried in the order returned, so an earlier candidate with any matching entry
    // wins over later ones.
    for (HomeWidgetLive.Now now : HomeWidgetLive.candidates(context, settings, nowMs)) {
      HomeWidgetLive.Cheer cheer = "cheer".equals(now.status) ? now.latest() : null;
      Entry fallback = null;
      for (int i = 0; i < entries.length(); i++) {
        Entry entry = new Entry(entries.optJSONObject(i));
        // Unlike matches(), this never uses an entry with no statuses for a live overlay.
        if (!entry.live() || !entry.statuses.contains(now.status)) continue;
        if (!entry.matches(now.status, minute, away, streak)) continue;
        if (cheer == null) return new Live(entry, now);
        // A cheer skips entries whose cheer kind differs, including entries with no kind.
        if (cheer.kind.equals(entry.cheer)) return new Live(entry, now);
        if (fallback == null && HomeWidgetLive.ANY_CHEER.equals(entry.cheer)) fallback = entry;
      }
      if (fallback != null) return new Live(fallback, now);
    }
    return null;
  }

  /**
   * Map status + local clock + streak + away to the one plan entry whose
   * predicates fit, array order breaking ties (first match wins).
   */
  static synchronized Entry pick(Context context, long nowMs) {
    JSONObject plan = plan(context);
    if (plan == null) return null;
    JSONObject study = study(context);
    long today = epochDay(nowMs);
    long last = study.optLong("last", -1);
    // -1 when never studied; status() returns new before using it.
    long saveUntil = last < 0 ? -1 : saveBy(last, study.optInt("left", 0), ends(study));
    String status = status(last, study.optLong("prev", -1), study.optInt("run", 0), today, saveUntil);
    int away = last < 0 ? 0 : (int) Math.max(0, today - last);
    // The stored run is used as the streak even when status is lost.
    int streak = last < 0 ? 0 : study.optInt("run", 0);
    int minute = minuteOfDay(nowMs);
    JSONArray entries = plan.optJSONArray("entries");
    for (int i = 0; entries != null && i < entries.length(); i++) {
      Entry entry = new Entry(entries.optJSONObject(i));
      if (entry.matches(status, minute, away, streak)) return entry;
    }
    return null;
  }

  // ---- Image slots ----------------------------------------------------------

  static Bitmap picture(Context context, Entry entry) {
    File f = new File(dir(context), entry.file);
    if (!f.exists()) return null;
    // A corrupt or oversized file must not take down the widget process.
    try {
      return BitmapFactory.decodeFile(f.getAbsolutePath());
    } catch (RuntimeException | OutOfMemoryError e) {
      return null;
    }
  }

  /**
   * The eye overlay as FileProvider uris in {@link #EYE_PATTERN} order.
   * Empty when the entry has no eye files; missing frames become null slots.
   */
  static List<Uri> eyeSlots(Context context, Entry entry) {
    // An entry without eye files yields an empty list, which callers treat as no overlay.
    if (entry.eyes.isEmpty()) return Collections.emptyList();
    Map<String, Uri> side = new HashMap<>();
    File dir = dir(context);
    for (Map.Entry<String, String> s : entry.eyes.entrySet()) {
      File f = new File(dir, s.getValue());
      if (f.exists()) side.put(s.getKey(), FileProvider.getUriForFile(context, authority(context), f));
    }
    if (side.isEmpty()) return Collections.emptyList();
    List<Uri> slots = new ArrayList<>();
    // One slot per EYE_PATTERN frame, 20 in all. A null slot shows the plain picture on that
    // frame.
    for (String frame : EYE_PATTERN) slots.add(frame == null ? null : side.get(frame));
    return slots;
  }

  /**
   * One snow parallax layer (near or far) as a FileProvider uri, or null when
   * missing.
   */
  static Uri snowLayer(Context context, Entry entry, String which) {
    String file = entry.snow.get(which);
    if (file == null) return null;
    File f = new File(dir(context), file);
    return f.exists() ? FileProvider.getUriForFile(context, authority(context), f) : null;
  }

  /**
   * Widget hosts render in another process, so grant every home-screen app
   * read access to the widget's FileProvider directory.
   */
  static void grantFiles(Context context) {
    // A prefix grant on the root covers every file uri under it, so files from later plans need no
    // new grant.
    Uri fullRoot = new Uri.Builder()
        .scheme("content").authority(authority(context)).path(PROVIDER_PATH).build();
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    for (ResolveInfo info : context.getPackageManager()
        .queryIntentActivities(home, PackageManager.MATCH_ALL)) {
      try {
        context.grantUriPermission(
            info.activityInfo.packageName,
            fullRoot,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
      } catch (RuntimeException ignored) { /* host that can't be granted */ }
    }
  }

  private static String authority(Context context) {
    // Must equal the authority the FileProvider is declared with, or getUriForFile throws.
    return context.getPackageName() + ".fileprovider";
  }

  // ---- Scheduling ---------------------------------------------------------------

  /**
   * Arm one alarm for the next change: the next entry window edge today, the
   * next midnight, or an earlier live-overlay change. Cancelled when no widget
   * is placed.
   */
  static void scheduleNext(Context context) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(context, HomeWidgetReceiver.class).setAction(ACTION_TICK);
    PendingIntent pending = PendingIntent.getBroadcast(context, TICK_REQUEST, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The same request code and action give the same PendingIntent. Cancelling first leaves at
    // most one tick pending, and none when no widget is placed.
    am.cancel(pending);
    if (!PomodoroWidget.anyPlaced(context)) return;

    long now = System.currentTimeMillis();
    int minute = minuteOfDay(now);
    // The next device-local window edge today, or midnight when there is none.
    JSONObject plan = plan(context);
    JSONArray entries = plan == null ? null : plan.optJSONArray("entries");
    // 1440 minutes is the next midnight. Edges of -1 never pass edge > minute, and an edge equal
    // to the current minute has already begun.
    int nextEdge = 1440;
    for (int i = 0; entries != null && i < entries.length(); i++) {
      Entry entry = new Entry(entries.optJSONObject(i));
      for (int edge : new int[] { entry.from, entry.to }) {
        if (edge > minute && edge < nextEdge) nextEdge = edge;
      }
    }
    // The local time of nextEdge plus one second, so the tick lands just after the edge. Example:
    // at 10:00 (minute 600) with a 540–720 window, the tick is due at 12:00:01.
    long edgeAt = Instant.ofEpochMilli(now)
        .atZone(ZoneId.systemDefault())
        .toLocalDate()
        .atStartOfDay()
        .plusMinutes(nextEdge)
        .plusSeconds(1)
        .atZone(ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli();
    // An earlier change of the live overlay takes precedence.
    Live live = pickLive(context, now);
    long due = HomeWidgetLive.nextChange(
        context,
        liveSettings(context),
        now,
        live != null && live.now.timer != null);
    // A live change that is already past, or not before the edge, is ignored.
    if (due <= now || due >= edgeAt) due = edgeAt;
    // Before Android 12, setExact needs no special access.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
      // Without exact-alarm access, fall back to an inexact window.
      am.setWindow(AlarmManager.RTC, due, ALARM_WINDOW_MS, pending);
      return;
    }
    // RTC alarms don't wake the device; they fire when it next wakes.
    am.setExact(AlarmManager.RTC, due, pending);
  }

  // ---- Widget taps ----------------------------------------------------------------

  /** Store the widget tap id carried by the intent and remove it from the intent. */
  static void rememberTap(Context context, Intent intent) {
    if (intent == null || !intent.hasExtra(EXTRA_TAP)) return;
    String id = intent.getStringExtra(EXTRA_TAP);
    // Removing the extra keeps a redelivered or reused intent from recording the same tap again.
    intent.removeExtra(EXTRA_TAP);
    try {
      prefs(context).edit()
          .putString("tap", new JSONObject().put("id", id).put("at", System.currentTimeMillis()).toString())
          .apply();
    } catch (JSONException ignored) {
    }
  }

  /** Return a recent tap id once, dropping expired values without replaying them. */
  static synchronized String consumeTap(Context context) {
    String raw = prefs(context).getString("tap", null);
    if (raw == null) return null;
    // Removed before parsing, so a corrupt or stale value is also dropped and never returned
    // later.
    prefs(context).edit().remove("tap").apply();
    try {
      JSONObject tap = new JSONObject(raw);
      // A missing timestamp reads as 0 and counts as expired.
      return System.currentTimeMillis() - tap.optLong("at") <= TAP_FRESH_MS
          ? tap.optString("id", null)
          : null;
    } catch (JSONException ignored) {
      return null;
    }
  }

  // ---- Helpers --------------------------------------------------------------------

  static long epochDay(long ms) {
    // Day boundaries follow the device zone, so a zone change moves them.
    return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
        .toLocalDate().toEpochDay();
  }

  static int minuteOfDay(long ms) {
    LocalDateTime dt = Instant.ofEpochMilli(ms)
        .atZone(ZoneId.systemDefault()).toLocalDateTime();
    return dt.getHour() * 60 + dt.getMinute();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static File dir(Context context) {
    File dir = new File(context.getFilesDir(), DIR);
    // Created on every access, so callers may list or write without checking.
    if (!dir.exists()) dir.mkdirs();
    return dir;
  }

  private static void write(File target, byte[] bytes) throws IOException {
    // Writing to a temporary name and renaming keeps readers from seeing a half-written PNG. A
    // failed rename leaves the .tmp, which the next savePlan prunes.
    File tmp = new File(target.getAbsolutePath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(bytes);
    }
    if (!tmp.renameTo(target)) throw new IOException("rename failed");
  }

  /** 24h [from,to) window in device-local minutes; equal bounds = all day, from>to spans midnight. */
  static boolean inWindow(int minute, int from, int to) {
    // Example: from 1320 and to 360 spans 22:00–06:00, so minute 30 matches and minute 720 does
    // not.
    if (from == to) return true;
    if (from < to) return minute >= from && minute < to;
    return minute >= from || minute < to;
  }

  // ---- Entry model ----------------------------------------------------------------

  static final class Entry {
    final String id;
    final String file;
    final String label;
    final String link;
    final Set<String> statuses = new HashSet<>();
    /** Eye frames: blink/left/right → png file name (empty = no eye overlay). */
    final Map<String, String> eyes = new HashMap<>();
    /** Snow parallax layers: near / far → png file name. */
    final Map<String, String> snow = new HashMap<>();
    /** Toast overlays: kind → png file name. */
    final Map<String, String> toast = new HashMap<>();
    final int from, to, awayMin, awayMax, streakMin, streakMax;
    /** The live block's slots in plan order. */
    final List<HomeWidgetLive.Slot> slots;
    /** The cheer kind this entry answers; "_" marks the fallback, null none. */
    final String cheer;

    Entry(JSONObject o) {
      id = o.optString("id");
      file = o.optString("file");
      label = o.optString("label", "");
      link = o.optString("link", "home");
      JSONArray statusArr = o.optJSONArray("statuses");
      for (int i = 0; statusArr != null && i < statusArr.length(); i++)
        statuses.add(statusArr.optString(i));
      JSONObject eyesObj = o.optJSONObject("eyes");
      for (String s : EYES)
        if (eyesObj != null && !eyesObj.optString(s).isEmpty())
          eyes.put(s, eyesObj.optString(s));
      JSONObject snowObj = o.optJSONObject("snow");
      for (String s : SNOW)
        if (snowObj != null && !snowObj.optString(s).isEmpty())
          snow.put(s, snowObj.optString(s));
      // -1 disables each predicate. The window applies only when both from and to are set.
      from = o.optInt("from", -1);
      to = o.optInt("to", -1);
      awayMin = o.optInt("awayMin", -1);
      awayMax = o.optInt("awayMax", -1);
      streakMin = o.optInt("streakMin", -1);
      streakMax = o.optInt("streakMax", -1);
      slots = HomeWidgetLive.slots(o.optJSONArray("slots"));
      // isNull is also true for an absent key, so a missing cheer reads as null.
      cheer = o.isNull("cheer") ? null : o.optString("cheer", null);
      JSONObject toastObj = o.optJSONObject("toast");
      if (toastObj != null) {
        for (Iterator<String> k = toastObj.keys(); k.hasNext(); ) {
          String kind = k.next();
          if (!toastObj.optString(kind).isEmpty()) toast.put(kind, toastObj.optString(kind));
        }
      }
    }

    /** Whether the entry has live-overlay slots. */
    boolean live() { return !slots.isEmpty(); }

    /** The first clock slot, or null. */
    HomeWidgetLive.Slot clock() {
      for (HomeWidgetLive.Slot s : slots) if ("clock".equals(s.kind)) return s;
      return null;
    }

    boolean matches(String statusNow, int minute, int away, int streak) {
      // An empty statuses set matches any status. All bounds below are inclusive.
      if (!statuses.isEmpty() && !statuses.contains(statusNow)) return false;
      if (from >= 0 && to >= 0 && !inWindow(minute, from, to)) return false;
      if (awayMin >= 0 && away < awayMin) return false;
      if (awayMax >= 0 && away > awayMax) return false;
      if (streakMin >= 0 && streak < streakMin) return false;
      return streakMax < 0 || streak <= streakMax;
    }
  }
}
