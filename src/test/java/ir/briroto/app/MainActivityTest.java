/*
 * Starts MainActivity through AppHost and checks what it sets up: the plugins on its bridge, the
 * two StudyReminders notification channels, window background, portrait orientation and display
 * mode choice. Other tests check that a widget tap extra reaches the HomeWidget plugin exactly
 * once, and that an IME inset is forwarded to the page as a script rather than to the views. Each
 * test builds its own AppHost, so no state carries over between them.
 */
package ir.briroto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.view.Display;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.PluginHandle;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithItsPluginsChannelsAndWindow() {
        // The host's display offers 120 Hz and 60 Hz at its own resolution.
        Point size = new Point();
        ((DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size);
        // Registered before start; with mode 1 at 120 Hz and mode 2 at 60 Hz, the activity is
        // expected to prefer mode 2.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            new Display.Mode(1, size.x, size.y, 120f), new Display.Mode(2, size.x, size.y, 60f));
        AppHost app = AppHost.start();
        // The private plugins map is read by reflection only to print its keys; the assertions use
        // getPlugin.
        Map<String, PluginHandle> plugins = ReflectionHelpers.getField(app.bridge, "plugins");
        System.out.println("MainActivity started; its bridge registered: " + plugins.keySet());
        // Each name is the failure message, so a missing plugin is named in the report.
        for (String name : new String[] {"AppUpdate", "StudyTimer", "BazaarBilling", "FocusAudio", "StudyReminders", "HomeWidget", "FocusLock"}) {
            assertNotNull(name, app.bridge.getPlugin(name));
        }
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(StudyReminders.NOTICE_CHANNEL));
        assertNotNull(manager.getNotificationChannel(StudyReminders.PLAY_CHANNEL));
        assertEquals(0xFF0B0B12, ((ColorDrawable) app.activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        assertEquals(2, app.activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void widgetTapIsHandedToThePageOnce() throws Exception {
        // The tap arrives on the launch intent; a second consumeTap returns a null id, so the page
        // sees it once.
        AppHost app = AppHost.start(new Intent(Intent.ACTION_MAIN).putExtra(HomeWidgetState.EXTRA_TAP, "morning"));
        assertEquals("morning", app.resolve("HomeWidget", "consumeTap").getString("id"));
        assertTrue(app.resolve("HomeWidget", "consumeTap").isNull("id"));
        // A tap reaching the running activity goes through onNewIntent.
        app.controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(HomeWidgetState.EXTRA_TAP, "evening"));
        assertEquals("evening", app.resolve("HomeWidget", "consumeTap").getString("id"));
    }

    @Test
    public void keyboardInsetReachesThePageAndNotTheViews() {
        AppHost app = AppHost.start();
        // An IME inset of 840 pixels at the bottom, marked visible.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 840))
            .setVisible(WindowInsetsCompat.Type.ime(), true)
            .build();
        // The returned insets are what the content view passes on after handling them.
        WindowInsetsCompat passed = ViewCompat.dispatchApplyWindowInsets(app.activity.findViewById(android.R.id.content), insets);
        app.idle();
        // The last evaluated script must call the page's keyboard hook with 840 and true, while
        // the passed-on insets carry a zero IME bottom so the views are not resized as well.
        String script = app.scripts().get(app.scripts().size() - 1);
        assertTrue(script, script.startsWith("window.__setKeyboardInset && window.__setKeyboardInset(840.00, true)"));
        assertEquals(0, passed.getInsets(WindowInsetsCompat.Type.ime()).bottom);
    }
}
