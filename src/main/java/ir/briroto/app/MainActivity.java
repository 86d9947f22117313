package ir.briroto.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.util.List;
import java.util.Locale;

/**
 * Capacitor host activity. Prefers a 60Hz display mode, paints the window and
 * WebView background before the first web frame, and hands the keyboard inset to
 * the web layer in CSS pixels instead of letting the native views resize.
 */
public class MainActivity extends BridgeActivity {
    /** Window and WebView background, shown before the web content paints. */
    private static final int WINDOW_BACKGROUND = 0xFF0B0B12;

    /**
     * Starts at -1 so the first per-frame publish always differs by at least half a CSS pixel and
     * goes through; publishAnimation reads it as 0 until then.
     */
    private float lastPublishedInset = -1f;
    private boolean imeAnimating;

    // A display mode qualifies when it keeps the current resolution and its refresh
    // rate lies within FRAME_TOLERANCE of FRAME_TARGET.
    private static final float FRAME_TARGET = 60f;

    /**
     * With a target of 60 and tolerance 1, modes at 59.94 or 60.0 qualify, while 90 or 120 do not.
     */
    private static final float FRAME_TOLERANCE = 1f;

    /** Number of intervals the keyboard animation curve is sampled at. */
    private static final int CURVE_SAMPLES = 32;

    // Billing plugins live in store-specific sources; a class missing from this
    // build is simply not registered.
    private void registerStoreBilling() {
        // Whichever name is chosen must match a class in this package exactly, since it is loaded
        // by its fully qualified name.
        String plugin = "myket".equals("direct") ? "MyketBillingPlugin" : "BazaarBillingPlugin";
        try {
            // The raw cast is needed because forName returns Class<?> and registerPlugin expects a
            // plugin class.
            registerPlugin((Class) Class.forName("ir.briroto.app.".concat(plugin)));
        } catch (ClassNotFoundException ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first, so the orientation request comes before the bridge and the window are set
        // up.
        lockPhonesUpright();

        // Plugin registration must land before super.onCreate() initialises the bridge.
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(StudyTimerPlugin.class);
        registerStoreBilling();
        registerPlugin(FocusAudioPlugin.class);
        registerPlugin(StudyRemindersPlugin.class);
        registerPlugin(HomeWidgetPlugin.class);
        registerPlugin(FocusLockPlugin.class);
        super.onCreate(savedInstanceState);
        // Remember which widget entry, if any, this launch came from.
        HomeWidgetState.rememberTap(this, getIntent());
        StudyReminders.ensureNoticeChannel(this);
        StudyReminders.ensurePlayChannel(this);

        // Match the window to the theme before the WebView's first paint:
        // otherwise it flashes the wrong colour on cold start.
        getWindow().setBackgroundDrawable(new ColorDrawable(WINDOW_BACKGROUND));
        // These calls follow super.onCreate(), because the bridge and its WebView exist only after
        // it.
        preferSixtyHertz();
        tuneWebView();
        installImeInsetPublisher();
    }

    /** A tap arriving on a running activity lands here, not in onCreate. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        HomeWidgetState.rememberTap(this, intent);
    }

    // Screens below 600dp smallest width are treated as phones and kept in
    // portrait; larger screens may rotate.
    private void lockPhonesUpright() {
        if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied again on every resume, not only at creation.
        preferSixtyHertz();
        // Tells alerts that the app is currently on screen.
        StudyAlert.foreground = true;
    }

    @Override
    public void onPause() {
        StudyAlert.foreground = false;
        super.onPause();
    }

    private void preferSixtyHertz() {
        Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? getDisplay()
                : getWindowManager().getDefaultDisplay();
        // With no display, the window keeps its default mode.
        if (display == null) return;
        Display.Mode current = display.getMode();
        // The first qualifying mode wins; if none qualifies, the window attributes are left
        // untouched.
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()
                    && Math.abs(mode.getRefreshRate() - FRAME_TARGET) <= FRAME_TOLERANCE) {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.preferredDisplayModeId = mode.getModeId();
                attrs.preferredRefreshRate = mode.getRefreshRate();
                getWindow().setAttributes(attrs);
                return;
            }
        }
    }

    private void tuneWebView() {
        // With no bridge or WebView, both keep their defaults.
        if (bridge == null) return;
        WebView webView = bridge.getWebView();
        if (webView == null) return;

        webView.setBackgroundColor(WINDOW_BACKGROUND);
        // The web layer owns its scrolling; the native overscroll glow would clash with it.
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Publishes the software-keyboard inset to the web layer in CSS pixels while
     * hiding it from the native views, so the WebView itself never resizes.
     */
    private void installImeInsetPublisher() {
        // The window must not fit system windows itself, or the IME insets and their animation
        // callbacks never reach the listeners below.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        final View root = findViewById(android.R.id.content);
        if (root == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            // While the keyboard animates, onProgress publishes every frame; publishing here too
            // could jump the web layer straight to the final height.
            if (!imeAnimating) publishInset(insets, true);
            // Children never see the IME inset; the web layer handles it.
            return withoutIme(insets);
        });
        // DISPATCH_MODE_STOP keeps the animation from being dispatched to child views, so only
        // this callback handles it.
        ViewCompat.setWindowInsetsAnimationCallback(
                getWindow().getDecorView(),
                new WindowInsetsAnimationCompat.Callback(
                        WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP) {
                    @Override
                    public void onPrepare(WindowInsetsAnimationCompat animation) {
                        // Set in onPrepare, before the destination insets arrive, so the listener
                        // above stays quiet for the whole animation.
                        if (isIme(animation)) imeAnimating = true;
                        super.onPrepare(animation);
                    }

                    @Override
                    public WindowInsetsAnimationCompat.BoundsCompat onStart(
                            WindowInsetsAnimationCompat animation,
                            WindowInsetsAnimationCompat.BoundsCompat bounds
                    ) {
                        // Hand JavaScript the whole keyboard animation up front.
                        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(root);
                        if (isIme(animation) && rootInsets != null) {
                            publishAnimation(animation, rootInsets);
                        }
                        return super.onStart(animation, bounds);
                    }

                    @Override
                    public WindowInsetsCompat onProgress(
                            WindowInsetsCompat insets,
                            List<WindowInsetsAnimationCompat> runningAnimations
                    ) {
                        // Not forced, so frames that move under half a CSS pixel are skipped.
                        publishInset(insets, false);
                        return withoutIme(insets);
                    }

                    @Override
                    public void onEnd(WindowInsetsAnimationCompat animation) {
                        // Only an IME animation clears the flag and forces the final publish;
                        // other animations publish under the usual half-pixel threshold.
                        if (isIme(animation)) imeAnimating = false;
                        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(root);
                        if (rootInsets != null) publishInset(rootInsets, isIme(animation));
                        super.onEnd(animation);
                    }
                }
        );
    }

    private static boolean isIme(WindowInsetsAnimationCompat animation) {
        return (animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0;
    }

    private static WindowInsetsCompat withoutIme(WindowInsetsCompat insets) {
        // The inset is zeroed and also marked invisible, so views that check whether the IME is
        // visible also see it as hidden.
        return new WindowInsetsCompat.Builder(insets)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                .setVisible(WindowInsetsCompat.Type.ime(), false)
                .build();
    }

    private void publishAnimation(
            WindowInsetsAnimationCompat animation,
            WindowInsetsCompat rootInsets
    ) {
        long duration = animation.getDurationMillis();
        // A zero or negative duration gives no curve to sample; the per-frame and final publishes
        // still cover it.
        if (duration <= 0 || bridge == null) return;
        WebView webView = bridge.getWebView();
        if (webView == null) return;
        float density = getResources().getDisplayMetrics().density;
        int physicalInset = rootInsets.getInsets(
                WindowInsetsCompat.Type.ime()).bottom;
        // The same 2-pixel cutoff as publishInset, so the animation's end matches the final
        // published height.
        float to = physicalInset <= 2 ? 0f : physicalInset;
        if (density > 0) to /= density;
        // Clamped because lastPublishedInset is -1 before the first publish.
        float from = Math.max(0f, lastPublishedInset);
        Interpolator interpolator = animation.getInterpolator();
        StringBuilder samples = new StringBuilder();
        // Produces CURVE_SAMPLES + 1 values, 33 here, from progress 0 to 1; sample 16 is progress
        // 0.5.
        for (int i = 0; i <= CURVE_SAMPLES; i++) {
            float progress = i / (float) CURVE_SAMPLES;
            if (i > 0) samples.append(',');
            // Locale.US keeps '.' as the decimal separator, so the numbers remain valid JavaScript
            // in any locale.
            samples.append(String.format(
                    Locale.US,
                    "%.4f",
                    interpolator == null
                            ? progress
                            : interpolator.getInterpolation(progress)
            ));
        }
        // `startedAt` lets JavaScript align the sampled curve with its own clock.
        String script = String.format(
                Locale.US,
                "window.__setKeyboardAnimation && "
                        + "window.__setKeyboardAnimation("
                        + "{from:%.2f,to:%.2f,duration:%d,progress:[%s],"
                        + "startedAt:%d})",
                from,
                to,
                duration,
                samples,
                System.currentTimeMillis()
        );
        webView.evaluateJavascript(script, null);
    }

    private void publishInset(WindowInsetsCompat insets, boolean measuredAtDestination) {
        int physicalInset = insets
                .getInsets(WindowInsetsCompat.Type.ime())
                .bottom;
        // A couple of pixels is rounding noise; treat it as a closed keyboard.
        if (physicalInset <= 2) physicalInset = 0;
        // Example: 840 physical pixels at density 2.625 gives 320 CSS pixels.
        float height = physicalInset;

        float density = getResources().getDisplayMetrics().density;
        // The insets are physical pixels; the web layer works in CSS pixels.
        if (density > 0) height /= density;

        // Per-frame updates are dropped unless the height moved by half a CSS
        // pixel; forced publishes always go through.
        if (!measuredAtDestination && Math.abs(height - lastPublishedInset) < 0.5f) return;
        // Recorded even when no WebView is available, so the next comparison is against this
        // height.
        lastPublishedInset = height;

        if (bridge == null) return;
        WebView webView = bridge.getWebView();
        if (webView == null) return;

        String script = String.format(
                Locale.US,
                "window.__setKeyboardInset && window.__setKeyboardInset(%.2f, %b)",
                height,
                measuredAtDestination
        );
        webView.evaluateJavascript(script, null);
    }
}
