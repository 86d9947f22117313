package ir.briroto.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import java.util.Collections;
import java.util.List;

/**
 * The home-screen widget: the picked picture, optionally with a live countdown
 * clock, eye layers and snow layers. Choosing what to show lives in
 * {@link HomeWidgetState}; this class only paints.
 */
public class PomodoroWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // Each widget is drawn independently; one failing draw is logged and does not stop the
        // rest.
        for (int appWidgetId : appWidgetIds) updateWidget(context, manager, appWidgetId);
        HomeWidgetState.scheduleNext(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
        updateWidget(context, manager, appWidgetId);
    }

    @Override
    public void onEnabled(Context context) {
        HomeWidgetState.scheduleNext(context);
    }

    @Override
    public void onDisabled(Context context) {
        HomeWidgetState.scheduleNext(context);
    }

    /** Whether any of this app's widgets is placed on the home screen. */
    static boolean anyPlaced(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return manager.getAppWidgetIds(new ComponentName(context, PomodoroWidget.class)).length > 0;
    }

    /** Redraws every placed widget and schedules the next turn. */
    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, PomodoroWidget.class));
        for (int appWidgetId : appWidgetIds) updateWidget(context, manager, appWidgetId);
        try {
            // A scheduling failure is only logged, so the redraw done above still stands.
            HomeWidgetState.scheduleNext(context);
        } catch (RuntimeException failure) {
            Log.w(TAG, "next widget turn not set", failure);
        }
    }

    private static final String TAG = "PomodoroWidget";

    static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        // A failed draw is logged rather than allowed to crash the provider.
        try {
            // OutOfMemoryError is caught as well, since each draw builds and composes bitmaps.
            draw(context, manager, appWidgetId);
        } catch (RuntimeException | OutOfMemoryError failure) {
            Log.w(TAG, "widget update failed", failure);
        }
    }

    private static void draw(Context context, AppWidgetManager manager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.home_widget);
        long now = System.currentTimeMillis();
        // A live entry (with a running timer) wins; otherwise pick an entry for this instant.
        HomeWidgetState.Live live = HomeWidgetState.pickLive(context, now);
        HomeWidgetState.Entry entry = live != null
                ? live.entry
                : HomeWidgetState.pick(context, now);
        // A figure exists only when an entry does, so the entry is non-null wherever the figure
        // is.
        Bitmap figure = entry == null ? null : HomeWidgetState.picture(context, entry);
        if (live != null && figure != null) {
            // The live clock is composed onto the picture only when both a live entry and its
            // picture exist.
            figure = HomeWidgetLive.compose(context, live.entry, figure, live.now);
        }
        Intent launch = new Intent(context, MainActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // Reset every optional layer; only what this render draws is shown again.
        views.removeAllViews(R.id.home_widget_eyes);
        views.setViewVisibility(R.id.home_widget_eyes, View.GONE);
        views.setViewVisibility(R.id.home_widget_snow_near, View.GONE);
        views.setViewVisibility(R.id.home_widget_snow_far, View.GONE);
        views.setViewVisibility(R.id.home_widget_clock_box, View.GONE);

        if (figure != null) {
            views.setImageViewBitmap(R.id.home_widget_picture, figure);
            // An empty label falls back to the generic widget description.
            views.setContentDescription(
                    R.id.home_widget_picture,
                    entry.label.isEmpty() ? context.getString(R.string.widget_description) : entry.label
            );
            // Tells MainActivity which entry the widget showed when tapped.
            launch.putExtra(HomeWidgetState.EXTRA_TAP, entry.id);

            // Without live state, the clock box stays hidden after the reset above.
            if (live != null) clock(context, manager, appWidgetId, views, live);

            // Eyes only on still pictures, and only when motion is allowed.
            List<Uri> eyes = live == null && moving(context)
                    ? HomeWidgetState.eyeSlots(context, entry)
                    : Collections.emptyList();
            if (!eyes.isEmpty()) {
                HomeWidgetState.grantFiles(context);
                for (Uri eye : eyes) {
                    RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.home_widget_eye);
                    // A null slot still adds an empty cell, so the later eyes keep their
                    // positions.
                    if (eye != null) cell.setImageViewUri(R.id.home_widget_eye, eye);
                    views.addView(R.id.home_widget_eyes, cell);
                }
                views.setViewVisibility(R.id.home_widget_eyes, View.VISIBLE);
            }
            // Snow follows the same rule as the eyes: still pictures only, and only when motion is
            // allowed.
            if (live == null && moving(context)) snow(context, views, entry);
        } else {
            views.setImageViewResource(R.id.home_widget_picture, R.drawable.widget_home_fallback);
            views.setContentDescription(R.id.home_widget_picture, context.getString(R.string.widget_description));
        }

        // Using the widget id as the request code gives each widget its own PendingIntent; with
        // one shared request code, FLAG_UPDATE_CURRENT would overwrite the tap extra across
        // widgets.
        views.setOnClickPendingIntent(
                R.id.home_widget_root,
                PendingIntent.getActivity(context, appWidgetId, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
        );
        manager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Places the live countdown over the picture. Slot coordinates are laid out on
     * a 280-unit square, scaled to the square frame the picture occupies inside
     * the widget, and applied as padding on the clock's box.
     */
    private static void clock(Context context, AppWidgetManager manager, int appWidgetId, RemoteViews views, HomeWidgetState.Live live) {
        HomeWidgetLive.Slot slot = live.entry.clock();
        HomeWidgetLive.Timer timer = live.now.timer;
        if (slot == null || timer == null) return;

        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        boolean landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // This follows the launcher convention: in portrait the real width is the minimum and the
        // height is the maximum; in landscape it is the reverse.
        int width = options.getInt(landscape ? "appWidgetMaxWidth" : "appWidgetMinWidth", 0);
        int height = options.getInt(landscape ? "appWidgetMinHeight" : "appWidgetMaxHeight", 0);
        /* An unreported size is no box at all to place into; keep what is shown. */
        if (width <= 0 || height <= 0) return;

        float density = context.getResources().getDisplayMetrics().density;
        // Example: a 250×200 dp widget gives a side of 200, a scale of about 0.714, frameLeft 25
        // and frameTop 0.
        float side = Math.min(width, height);
        float scale = side / HomeWidgetState.STAGE;
        // The picture is a centred square; the leftover space is split evenly around it.
        float frameLeft = (width - side) / 2f;
        float frameTop = (height - side) / 2f;

        // In dp, like the widget size it is derived from.
        float fontSize = slot.size * scale * HomeWidgetLive.clockShare(slot, timer);
        /* Measure with the clock's own face so the vertical placement matches. */
        Paint measure = new Paint();
        try {
            Typeface font = ResourcesCompat.getFont(context, R.font.peyda_clock);
            if (font != null) measure.setTypeface(font);
        } catch (RuntimeException missing) {
            // The default face still answers for placement; only appearance suffers.
        }
        measure.setTextSize(fontSize);
        Paint.FontMetrics metrics = measure.getFontMetrics();

        float share = HomeWidgetLive.clockShare(slot, timer);
        float lineHeight = slot.lineHeight * scale * share;
        float lineTop = frameTop + slot.y * scale;
        // Centre the text's height within the slot's line box.
        float top = lineTop + (lineHeight - (metrics.descent - metrics.ascent)) / 2f;

        float startPad = 0, endPad = 0;
        if ("left".equals(slot.anchor)) {
            startPad = frameLeft + slot.x * scale;
        } else if ("center".equals(slot.anchor)) {
            // Pad one side so the box's middle lands on the slot's middle.
            float cx = (frameLeft + (slot.x + slot.w / 2f) * scale) * 2f;
            // Example: width 200 and a slot centre at 60 give cx 120 and endPad 80, so the
            // 120-wide box centres its text at 60.
            if (cx < width) endPad = width - cx; else startPad = cx - width;
        } else {
            endPad = width - (frameLeft + (slot.x + slot.w) * scale);
        }
        int anchorGravity = "left".equals(slot.anchor)
                ? Gravity.LEFT
                : "center".equals(slot.anchor) ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT;
        views.setInt(
                R.id.home_widget_clock,
                "setGravity",
                anchorGravity | Gravity.TOP
        );
        // Positions were computed in dp; padding takes pixels, so each one is multiplied by
        // density.
        views.setViewPadding(
                R.id.home_widget_clock_box,
                Math.round(startPad * density),
                Math.round(top * density),
                Math.round(endPad * density),
                0
        );

        views.setTextViewTextSize(R.id.home_widget_clock, TypedValue.COMPLEX_UNIT_DIP, fontSize);
        views.setTextColor(R.id.home_widget_clock, slot.color);

        /* A stopwatch counts up; a timer counts down. */
        views.setChronometerCountDown(R.id.home_widget_clock, !timer.stopwatch());
        // Paused or ended timers show fixed text instead of a ticking chronometer.
        boolean active = timer.running && !timer.ended();
        // The base comes from clockBase whether or not the clock runs; only an active timer ticks,
        // and otherwise the fixed text is shown.
        views.setChronometer(
                R.id.home_widget_clock,
                HomeWidgetLive.clockBase(timer),
                active ? null : HomeWidgetLive.pausedText(timer),
                active
        );

        views.setViewVisibility(R.id.home_widget_clock_box, View.VISIBLE);
    }

    /**
     * Shows the near and far snow layers. Each layer presents the same image in
     * two views, and the layer is only shown when its image exists.
     */
    private static void snow(Context context, RemoteViews views, HomeWidgetState.Entry entry) {
        int[][] ids = {
                {R.id.home_widget_snow_near, R.id.home_widget_snow_near_a, R.id.home_widget_snow_near_b},
                {R.id.home_widget_snow_far, R.id.home_widget_snow_far_a, R.id.home_widget_snow_far_b},
        };
        for (int i = 0; i < ids.length; i++) {
            // Each SNOW[i] must line up with row i of ids: near first, then far.
            Uri uri = HomeWidgetState.snowLayer(context, entry, HomeWidgetState.SNOW[i]);
            if (uri == null) continue;
            int[] layer = ids[i];
            HomeWidgetState.grantFiles(context);
            views.setImageViewUri(layer[1], uri);
            views.setImageViewUri(layer[2], uri);
            views.setViewVisibility(layer[0], View.VISIBLE);
        }
    }

    /** Motion is off under battery saver or when animator duration scale is zero. */
    private static boolean moving(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (power != null && power.isPowerSaveMode()) return false;
        // A missing setting reads as 1, meaning motion is allowed.
        return Settings.Global.getFloat(
                context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
        ) > 0f;
    }

    /** Replaces ASCII digits with Extended Arabic-Indic (Persian) digits. */
    static String persianDigits(String text) {
        StringBuilder out = new StringBuilder(text.length());
        // '0' is 48, and 48 + 1728 = 1776 (U+06F0); '9' maps to U+06F9. Every other character
        // passes through unchanged.
        for (char c : text.toCharArray()) out.append(c >= '0' && c <= '9' ? (char) (c + 1728) : c);
        return out.toString();
    }
}
