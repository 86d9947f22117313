package ir.briroto.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric as the app's Android host: launches MainActivity as Android does and calls its
 * plugins as the page does, through the bridge's androidBridge message handler, reading each
 * answer back from the scripts the bridge evaluates in the WebView.
 */
final class AppHost {
    private static final String ANSWER = "window.Capacitor.fromNative(";
    static final long TODAY = java.time.Instant.parse("2026-12-16T08:00:00Z").toEpochMilli();

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    private int nextCallback;

    private AppHost(Intent intent) {
        // The host's part: an installed WebView, which Capacitor checks before loading.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The host's clock reads a fixed morning, so dates and time windows are the same on every run.
        SystemClock.setCurrentTimeMillis(TODAY);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        if (bridge == null) throw new AssertionError("MainActivity started without a bridge");
        idle();
    }

    /** The host's wall clock, as the app reads it: under Robolectric it runs with the uptime. */
    static long now() {
        return SystemClock.uptimeMillis();
    }

    static AppHost start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static AppHost start(Intent intent) {
        return new AppHost(intent);
    }

    WebView webView() {
        return bridge.getWebView();
    }

    /** Every script the bridge evaluated in the WebView so far, oldest first. */
    List<String> scripts() {
        return ((RecordingWebView) Shadow.extract(webView())).scripts;
    }

    /** Sends a page call and returns its callback id, without waiting for the answer. */
    String send(String plugin, String method, JSONObject options) {
        String callbackId = "cb" + (++nextCallback);
        try {
            JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
            MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
            handler.postMessage(message.toString());
        } catch (JSONException error) {
            throw new AssertionError(error);
        }
        return callbackId;
    }

    /** Calls a plugin method and waits for its answer: {success, data} or {success: false, error}. */
    JSONObject call(String plugin, String method, JSONObject options) {
        return await(send(plugin, method, options));
    }

    JSONObject call(String plugin, String method) {
        return call(plugin, method, null);
    }

    /** The data a call resolved with; fails the test when the call was rejected. */
    JSONObject resolve(String plugin, String method, JSONObject options) {
        JSONObject answer = call(plugin, method, options);
        if (!answer.optBoolean("success")) throw new AssertionError(method + " rejected: " + answer);
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.optJSONObject("data");
    }

    JSONObject resolve(String plugin, String method) {
        return resolve(plugin, method, null);
    }

    /** The message of a rejected call; fails the test when the call resolved. */
    String reject(String plugin, String method, JSONObject options) {
        JSONObject answer = call(plugin, method, options);
        if (answer.optBoolean("success")) throw new AssertionError(method + " resolved: " + answer);
        return answer.optJSONObject("error").optString("message");
    }

    /** Waits, up to ten seconds, for the first answer to a callback id. */
    JSONObject await(String callbackId) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            List<JSONObject> answers = answers(callbackId);
            if (!answers.isEmpty()) return answers.get(0);
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer to " + callbackId);
            try { Thread.sleep(10); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }

    /**
     * Lets the host's time pass in 10 ms steps, beside the real time that the player's and the
     * network's threads need, until the check holds (twenty seconds at most).
     */
    void waitFor(BooleanSupplier check) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            idle();
            try { Thread.sleep(5); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }

    /** Registers a page listener; its events come back under the returned callback id. */
    String listen(String plugin, String event) {
        try {
            String callbackId = send(plugin, "addListener", new JSONObject().put("eventName", event));
            idle();
            return callbackId;
        } catch (JSONException error) {
            throw new AssertionError(error);
        }
    }

    /** The data of every answer sent under a callback id, in order. */
    List<JSONObject> events(String callbackId) {
        idle();
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject answer : answers(callbackId)) data.add(answer.optJSONObject("data"));
        return data;
    }

    private List<JSONObject> answers(String callbackId) {
        List<JSONObject> found = new ArrayList<>();
        for (String script : scripts()) {
            if (!script.startsWith(ANSWER)) continue;
            try {
                JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
                if (callbackId.equals(answer.optString("callbackId"))) found.add(answer);
            } catch (JSONException error) {
                throw new AssertionError(error);
            }
        }
        return found;
    }

    /** Runs what the plugin thread and the main thread have queued, until both are idle. */
    void idle() {
        HandlerThread plugins = ReflectionHelpers.getField(bridge, "handlerThread");
        for (int round = 0; round < 5; round++) {
            if (plugins.getLooper() != null) shadowOf(plugins.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records every evaluated script, where Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The host's service worker controller, which Robolectric's WebView does not provide. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
