/*
 * Exercises the home-screen widget under Robolectric: before each test a PomodoroWidget is placed
 * with fixed size options, then the test drives the HomeWidget plugin by name through AppHost, a
 * broadcast, a messaging service or a direct HomeWidgetState call, and reads the rendered views
 * back from ShadowAppWidgetManager. Entry pictures are one-colour PNGs, so the colour of a single
 * pixel tells which entry the widget drew. A LauncherImageView shadow records URIs set on image
 * views instead of decoding them. The last two tests call the streak, freeze-budget and
 * time-window helpers directly.
 */
package ir.briroto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest {
    /**
     * Host of the running activity and its bridge, recreated before every test; resolve returns a
     * plugin call's resolved JSON and reject its rejection message.
     */
    private AppHost app;
    /**
     * The shadow manager and widget id that view() reads through; the cheer test replaces both
     * with the service's instances.
     */
    private ShadowAppWidgetManager widgets;
    private int widget;

    /**
     * Each test starts from a fresh app and one widget whose options carry a minimum width of 250
     * and a maximum height of 200.
     */
    @Before
    public void placeWidget() {
        app = AppHost.start();
        widgets = shadowOf(AppWidgetManager.getInstance(app.activity));
        widget = widgets.createWidget(PomodoroWidget.class, R.layout.home_widget);
        Bundle size = new Bundle();
        size.putInt("appWidgetMinWidth", 250);
        size.putInt("appWidgetMaxHeight", 200);
        AppWidgetManager.getInstance(app.activity).updateAppWidgetOptions(widget, size);
    }

    @Test
    public void planAndStudyPickTheDrawnEntry() throws Exception {
        // The red entry is tagged status new and the blue one status done, so the drawn colour
        // shows which status the widget picked.
        app.resolve("HomeWidget", "setPlan", plan("plan-7",
            entry("fresh", Color.RED).put("statuses", new JSONArray().put("new")),
            entry("studied", Color.BLUE).put("statuses", new JSONArray().put("done"))));
        assertEquals(Color.RED, pictureColor());
        assertEquals("plan-7", app.resolve("HomeWidget", "getPlanKey").getString("key"));

        // Recording today with a run of 1 moves the widget from the new entry to the done entry.
        app.resolve("HomeWidget", "setStudy", new JSONObject().put("last", today()).put("run", 1));
        assertEquals(Color.BLUE, pictureColor());
        // A plan without a key is rejected with this message, even though it has an entries array.
        assertEquals("key and entries are required", app.reject("HomeWidget", "setPlan", new JSONObject().put("entries", new JSONArray())));
    }

    @Test
    public void runningTimerShowsTheLiveClock() throws Exception {
        // The focus entry carries a clock slot, which only shows while the study timer runs.
        JSONObject live = entry("live", Color.GREEN).put("statuses", new JSONArray().put("focus"))
            .put("slots", new JSONArray().put(new JSONObject().put("kind", "clock").put("x", 40).put("y", 100).put("w", 200).put("size", 40)));
        app.resolve("HomeWidget", "setPlan", plan("live", live).put("live", new JSONObject().put("enabled", true)));
        assertEquals(View.GONE, view(R.id.home_widget_clock_box).getVisibility());
        // idle lets the redraw triggered by ACTION_START run before the clock box is checked.
        app.activity.sendBroadcast(new Intent(app.activity, StudyTimerReceiver.class).setAction(StudyTimerState.ACTION_START));
        app.idle();
        assertEquals(View.VISIBLE, view(R.id.home_widget_clock_box).getVisibility());
        assertEquals(Color.GREEN, pictureColor());
    }

    /**
     * Runs with LauncherImageView as the ImageView shadow so setImageURI calls on eye and snow
     * views are recorded rather than decoded.
     */
    @Test
    @Config(shadows = HomeWidgetTest.LauncherImageView.class)
    public void eyeFramesAndSnowLayersFillTheirViews() throws Exception {
        JSONObject still = entry("still", Color.GRAY)
            .put("eyes", new JSONObject().put("blink", png(Color.BLACK)).put("left", png(Color.WHITE)))
            .put("snow", new JSONObject().put("near", png(Color.WHITE)));
        app.resolve("HomeWidget", "setPlan", plan("eyes", still));
        ViewGroup eyes = (ViewGroup) view(R.id.home_widget_eyes);
        assertEquals(View.VISIBLE, eyes.getVisibility());
        // One child view for each EYE_PATTERN step.
        assertEquals(HomeWidgetState.EYE_PATTERN.length, eyes.getChildCount());
        // Frame 4 blinks, frame 8 looks left, frame 0 shows the plain picture.
        assertTrue(uri(eyes.getChildAt(4)).toString().endsWith("-blink.png"));
        assertTrue(uri(eyes.getChildAt(8)).toString().startsWith("content://ir.briroto.app.fileprovider/home_widget/"));
        assertNull(uri(eyes.getChildAt(0)));
        assertEquals(View.VISIBLE, view(R.id.home_widget_snow_near).getVisibility());
        // Both near-snow layers get the same image; the entry gives no far layer, so that group
        // stays gone.
        assertEquals(uri(view(R.id.home_widget_snow_near_a)), uri(view(R.id.home_widget_snow_near_b)));
        assertEquals(View.GONE, view(R.id.home_widget_snow_far).getVisibility());
    }

    @Test
    public void clearFallsBackAndStatusAndPinAnswer() throws Exception {
        app.resolve("HomeWidget", "setPlan", plan("p", entry("one", Color.RED)));
        app.resolve("HomeWidget", "clear");
        ImageView picture = (ImageView) view(R.id.home_widget_picture);
        assertEquals(R.drawable.widget_home_fallback, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertTrue(app.resolve("HomeWidget", "getPlanKey").isNull("key"));
        assertTrue(app.resolve("HomeWidget", "capabilities").getBoolean("live"));

        JSONObject status = app.resolve("HomeWidget", "status");
        assertTrue(status.getBoolean("installed"));
        assertFalse(status.getBoolean("canPin"));
        // requestPin answers false until the shadow manager is told pinning is supported.
        assertFalse(app.resolve("HomeWidget", "requestPin").getBoolean("requested"));
        widgets.setRequestPinAppWidgetSupported(true);
        assertTrue(app.resolve("HomeWidget", "requestPin").getBoolean("requested"));
    }

    @Test
    public void tapOpensTheAppWithTheShownEntry() throws Exception {
        app.resolve("HomeWidget", "setPlan", plan("p", entry("evening", Color.RED)));
        view(R.id.home_widget_root).performClick();
        Intent tap = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        app.controller.newIntent(tap);
        assertEquals("evening", app.resolve("HomeWidget", "consumeTap").getString("id"));
    }

    @Test
    public void tickRedrawsAndArmsTheNextTick() throws Exception {
        app.resolve("HomeWidget", "setPlan", plan("p",
            entry("fresh", Color.RED).put("statuses", new JSONArray().put("new")),
            entry("studied", Color.BLUE).put("statuses", new JSONArray().put("done"))));
        // A study recorded without a redraw shows at the next tick.
        HomeWidgetState.setStudy(app.activity, HomeWidgetState.epochDay(AppHost.now()), -1, 1, 0, new long[0]);
        // Still red: setStudy only stores the study, nothing redraws yet.
        assertEquals(Color.RED, pictureColor());
        app.activity.sendBroadcast(new Intent(app.activity, HomeWidgetReceiver.class).setAction(HomeWidgetState.ACTION_TICK));
        app.idle();
        assertEquals(Color.BLUE, pictureColor());
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // OR-ed over every scheduled alarm, so the test passes if any one of them carries the
            // tick action, whatever other alarms exist.
            armed |= HomeWidgetState.ACTION_TICK.equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(armed);
    }

    @Test
    public void cheerMessagesAreStoredOnceAndDrawnOthersGoToPush() throws Exception {
        JSONObject clap = entry("clap", Color.GREEN).put("statuses", new JSONArray().put("cheer")).put("cheer", "clap")
            .put("slots", new JSONArray().put(new JSONObject().put("kind", "text").put("text", "{from}").put("w", 100)));
        JSONObject any = entry("any", Color.YELLOW).put("statuses", new JSONArray().put("cheer")).put("cheer", "_")
            .put("slots", new JSONArray().put(new JSONObject().put("kind", "text").put("text", "{from}").put("w", 100)));
        // Robolectric keeps a service's widgets apart from the activity's, so the widget is placed where the service looks.
        HomeWidgetMessaging messaging = Robolectric.buildService(HomeWidgetMessaging.class).create().get();
        widgets = shadowOf(AppWidgetManager.getInstance(messaging));
        widget = widgets.createWidget(PomodoroWidget.class, R.layout.home_widget);
        app.resolve("HomeWidget", "setPlan", plan("cheers", entry("plain", Color.RED), clap, any)
            .put("live", new JSONObject().put("enabled", true).put("cheerEnabled", true)));
        // The same kind and at value is delivered twice; the stored cheers list must still hold
        // one item.
        messaging.onMessageReceived(cheer("clap", "t1"));
        messaging.onMessageReceived(cheer("clap", "t1"));
        // Lets the redraw posted by the service run before the picture is read.
        app.idle();
        assertEquals(1, new JSONArray(app.activity.getSharedPreferences("briroto-home-widget", Context.MODE_PRIVATE).getString("cheers", "[]")).length());
        assertEquals(Color.GREEN, pictureColor());
        // A kind with no entry of its own takes the "_" entry.
        messaging.onMessageReceived(cheer("wave", "t2"));
        app.idle();
        assertEquals(Color.YELLOW, pictureColor());

        // A message whose type is not home_widget reaches the PushNotifications plugin's
        // pushNotificationReceived listeners, with its fields under data.
        String pushed = app.listen("PushNotifications", "pushNotificationReceived");
        messaging.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("type", "news").build());
        List<JSONObject> events = app.events(pushed);
        assertEquals("news", events.get(0).getJSONObject("data").getString("type"));
    }

    @Test
    public void streakStatusAndFreezeBudget() {
        assertEquals("new", HomeWidgetState.status(-1, -1, 0, 100, -1));
        assertEquals("done", HomeWidgetState.status(100, -1, 1, 100, 101));
        assertEquals("back", HomeWidgetState.status(100, 90, 1, 100, 101));
        assertEquals("saved", HomeWidgetState.status(100, 97, 4, 100, 101));
        assertEquals("at_risk", HomeWidgetState.status(100, 99, 2, 101, 103));
        assertEquals("frozen", HomeWidgetState.status(100, 99, 2, 103, 103));
        assertEquals("lost", HomeWidgetState.status(100, 99, 2, 104, 103));
        assertEquals("lost", HomeWidgetState.status(100, 99, 0, 101, 103));

        assertEquals(103, HomeWidgetState.saveBy(100, 2, new long[] {130}));
        // A month end refills the budget to three freezes.
        assertEquals(134, HomeWidgetState.saveBy(130, 0, new long[] {130, 160}));
        // afterStudy returns a pair: studying on day 103, the save-by day, raises the first value
        // from 5 to 6 and sets the second to 0, while day 104 drops the first back to 1.
        int[] kept = HomeWidgetState.afterStudy(100, 5, 2, new long[] {130}, 103);
        assertEquals(6, kept[0]);
        assertEquals(0, kept[1]);
        assertEquals(1, HomeWidgetState.afterStudy(100, 5, 2, new long[] {130}, 104)[0]);
        // With no month ends stored the budget still lasts a month, not a day.
        assertEquals(103, HomeWidgetState.saveBy(100, 2, new long[0]));
        assertEquals(1, HomeWidgetState.afterStudy(100, 5, 0, new long[0], 102)[0]);
    }

    /**
     * A start above the end wraps: 30 is inside 1320..360 and 720 is not. Otherwise the start is
     * included and the end excluded, and equal bounds count every value as inside.
     */
    @Test
    public void timeWindows() {
        assertTrue(HomeWidgetState.inWindow(30, 1320, 360));
        assertFalse(HomeWidgetState.inWindow(720, 1320, 360));
        assertTrue(HomeWidgetState.inWindow(540, 540, 720));
        assertFalse(HomeWidgetState.inWindow(720, 540, 720));
        assertTrue(HomeWidgetState.inWindow(5, 600, 600));
    }

    /**
     * Reads the URI recorded by LauncherImageView; works only in a test run with that shadow and
     * gives null for a view never given a URI.
     */
    private static Uri uri(View image) {
        return ((LauncherImageView) Shadow.extract(image)).uri;
    }

    /** The launcher's part: it loads the content URIs itself, which Robolectric's decoder cannot read. */
    @Implements(ImageView.class)
    public static class LauncherImageView extends ShadowView {
        /**
         * Last URI passed to setImageURI, null until one is set.
         */
        Uri uri;

        @Implementation
        protected void setImageURI(Uri uri) {
            this.uri = uri;
        }
    }

    /**
     * Looks the id up in the view the shadow manager has inflated for the current widget.
     */
    private View view(int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    /**
     * Entry PNGs are one colour, so pixel (0,0) identifies the entry; the cast fails when the
     * picture holds no bitmap drawable, as after clear.
     */
    private int pictureColor() {
        Bitmap drawn = ((BitmapDrawable) ((ImageView) view(R.id.home_widget_picture)).getDrawable()).getBitmap();
        return drawn.getPixel(0, 0);
    }

    private String today() {
        // The host's current time as a local ISO date, the form setStudy's last field takes.
        return Instant.ofEpochMilli(AppHost.now()).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    /**
     * A home_widget cheer of the given kind; tests send the same kind and at value twice to check
     * it is stored once.
     */
    private static RemoteMessage cheer(String kind, String at) {
        return new RemoteMessage.Builder("app@fcm").addData("type", "home_widget").addData("event", "cheer")
            .addData("cheer", kind).addData("from", "Sara").addData("at", at).build();
    }

    private static JSONObject plan(String key, JSONObject... entries) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject entry : entries) list.put(entry);
        return new JSONObject().put("key", key).put("entries", list);
    }

    private static JSONObject entry(String id, int color) throws Exception {
        return new JSONObject().put("id", id).put("png", png(color));
    }

    /**
     * A 28 by 28 PNG filled with one colour, encoded as unwrapped Base64, the form entries, eye
     * frames and snow layers are given in.
     */
    private static String png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(28, 28, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
