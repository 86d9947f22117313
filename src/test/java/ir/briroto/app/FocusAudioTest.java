/*
 * Exercises the focus-audio plugin, its playback service and its downloads against a local HTTP
 * server that serves one generated 30-second silent WAV. Before each test the server starts on a
 * free loopback port and the app is launched. Tests that play call bindService, which creates
 * FocusAudioService and hands its binder to the plugin's bind. The other tests check that the
 * plugin answers or rejects without ever starting the service. Fields steer the server: a path
 * containing expired gets 403, serving = false turns every request into 404, and a slow path
 * stalls until the release latch opens.
 */
package ir.briroto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.session.MediaSessionService;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FocusAudioTest {
    /**
     * Thirty seconds gives 8000 × 2 × 30 = 480,000 data bytes plus the 44-byte header, and the
     * durationMs of 30,000 the tests wait for.
     */
    private static final byte[] TRACK = wav(30);

    /**
     * Holds the slow download mid-body; one countDown releases it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written by the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile boolean serving = true;
    private HttpServer server;
    private String base;
    private AppHost app;
    private ServiceController<FocusAudioService> service;

    @Before
    public void serveTracks() throws Exception {
        // Port 0 lets the system pick a free port, read back below into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tracks/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!serving || path.contains("expired")) {
                // Serving off answers 404 even for expired paths; while serving, expired paths get
                // 403, which the app reports as the expired error kind.
                exchange.sendResponseHeaders(serving ? 403 : 404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The full length is sent up front, so download progress can report a known total
            // equal to TRACK.length.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The slow track sends its first part, then waits for the test to let it go on.
                if (path.contains("slow")) {
                    // Only the first 4096 bytes go out; the rest follows when the test counts the
                    // latch down, or after 20 seconds without that.
                    out.write(TRACK, 0, 4096);
                    out.flush();
                    release.await(20, TimeUnit.SECONDS);
                    out.write(TRACK, 4096, TRACK.length - 4096);
                } else {
                    out.write(TRACK);
                }
            } catch (InterruptedException | IOException gone) {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/";
        app = AppHost.start();
    }

    @After
    public void stop() {
        // Released first so a handler still stalled on the slow track stops waiting before the
        // server is stopped.
        release.countDown();
        if (service != null) service.destroy();
        server.stop(0);
    }

    @Test
    public void queuePlaysThroughTheServiceAndEveryCommandChangesTheState() throws Exception {
        // The service has to be registered before setQueue, so the plugin's bind finds it.
        bindService();
        String changes = app.listen("FocusAudio", "stateChanged");
        JSONObject queued = app.resolve("FocusAudio", "setQueue", new JSONObject().put("play", true)
            .put("tracks", new JSONArray().put(track("one")).put(track("two"))));
        assertEquals("one", queued.getString("trackId"));
        // Playing, with the track loaded from the server and its length known.
        app.waitFor(() -> state().optBoolean("playing") && !state().optBoolean("buffering") && state().optLong("durationMs") == 30_000);
        assertFalse(app.events(changes).isEmpty());

        // Robolectric's audio output takes samples at once, so the queue may already have moved on.
        int index = state().getInt("index");
        // With two tracks next wraps: from index 1 it answers 0, and previous then returns to
        // where it was.
        assertEquals((index + 1) % 2, app.resolve("FocusAudio", "next").getInt("index"));
        assertEquals(index, app.resolve("FocusAudio", "previous").getInt("index"));
        assertEquals(0, app.resolve("FocusAudio", "seekToIndex", new JSONObject().put("index", 0)).getInt("index"));
        // A 100 ms tolerance, since the position may have moved on by the time the answer is
        // built.
        assertEquals(500, app.resolve("FocusAudio", "seekTo", new JSONObject().put("positionMs", 500)).getLong("positionMs"), 100);
        assertEquals(0.5, app.resolve("FocusAudio", "setVolume", new JSONObject().put("volume", 0.5)).getDouble("volume"), 0.001);
        assertTrue(app.resolve("FocusAudio", "setShuffle", new JSONObject().put("on", true)).getBoolean("shuffle"));
        assertTrue(app.resolve("FocusAudio", "setRepeat", new JSONObject().put("one", true)).getBoolean("repeatOne"));
        assertFalse(app.resolve("FocusAudio", "pause").getBoolean("playing"));
        assertTrue(app.resolve("FocusAudio", "play").getBoolean("playing"));
        assertFalse(app.resolve("FocusAudio", "stop").getBoolean("playing"));
        // Five is past the two queued tracks.
        assertEquals("index is out of range", app.reject("FocusAudio", "seekToIndex", new JSONObject().put("index", 5)));
    }

    @Test
    public void getStateWithoutTheServiceAnswersIdleAndStartsNothing() throws Exception {
        JSONObject idle = app.resolve("FocusAudio", "getState");
        // With no service the plugin answers an idle state of its own, index -1.
        assertEquals(-1, idle.getInt("index"));
        assertFalse(idle.getBoolean("playing"));
        assertFalse(app.resolve("FocusAudio", "pause").getBoolean("playing"));
        // Even pause leaves the service unstarted: alive stays false and no service start was
        // requested.
        assertFalse(FocusAudioService.alive);
        assertNull(shadowOf(app.activity.getApplication()).getNextStartedService());
    }

    @Test
    public void forbiddenTrackReportsExpired() throws Exception {
        bindService();
        app.resolve("FocusAudio", "setQueue", new JSONObject().put("play", true)
            .put("tracks", new JSONArray().put(track("expired"))));
        // The 403 for the expired path ends up as the state's error field.
        app.waitFor(() -> "expired".equals(state().optString("error")));
    }

    @Test
    public void badCommandsAreRejectedBeforeThePlayer() throws Exception {
        // Each url is checked in turn, and the message names the failing entry, here the second.
        assertEquals("tracks[1].url must be an http(s) link", app.reject("FocusAudio", "setQueue", new JSONObject()
            .put("tracks", new JSONArray().put(track("one")).put(new JSONObject().put("id", "two").put("url", "ftp://host/two.wav")))));
        // A start index of 1 is out of range for a one-track queue.
        assertEquals("startIndex is out of range", app.reject("FocusAudio", "setQueue", new JSONObject()
            .put("tracks", new JSONArray().put(track("one"))).put("startIndex", 1)));
        assertEquals("volume must be between 0 and 1", app.reject("FocusAudio", "setVolume", new JSONObject().put("volume", 2)));
        // All three rejections happen before any service exists.
        assertFalse(FocusAudioService.alive);
    }

    @Test
    public void downloadedTrackIsListedAndPlaysWithoutTheServer() throws Exception {
        String progress = app.listen("FocusAudio", "downloadProgress");
        // The link carries a query, ?sig=a, unlike the ?token=1 links track builds.
        JSONObject done = app.resolve("FocusAudio", "download", new JSONObject().put("id", "one").put("url", base + "one.wav?sig=a"));
        assertEquals(TRACK.length, done.getLong("bytes"));
        List<JSONObject> reports = app.events(progress);
        JSONObject last = reports.get(reports.size() - 1);
        assertEquals(TRACK.length, last.getLong("received"));
        assertEquals(TRACK.length, last.getLong("total"));
        // The stored copy is found whatever the link's query says.
        JSONObject tracks = new JSONObject().put("tracks", new JSONArray().put(track("one")).put(track("two")));
        // Only one was downloaded, so two is left out; the match ignores the query, as cacheKey
        // strips it below.
        assertEquals(new JSONArray().put("one").toString(), app.resolve("FocusAudio", "downloaded", tracks).getJSONArray("ids").toString());

        // From here every request gets 404, so reaching playing with the full duration shows the
        // stored copy was played.
        serving = false;
        bindService();
        app.resolve("FocusAudio", "setQueue", new JSONObject().put("play", true).put("tracks", new JSONArray().put(track("one"))));
        app.waitFor(() -> state().optBoolean("playing") && !state().optBoolean("buffering") && state().optLong("durationMs") == 30_000);
        assertFalse(state().has("error"));

        // Removed by a link with no query at all, which still finds the stored copy.
        app.resolve("FocusAudio", "removeDownload", new JSONObject().put("id", "one").put("url", base + "one.wav"));
        assertEquals(0, app.resolve("FocusAudio", "downloaded", tracks).getJSONArray("ids").length());
    }

    @Test
    public void cancelledDownloadRejectsItsCall() throws Exception {
        String progress = app.listen("FocusAudio", "downloadProgress");
        // Sent without waiting, since the slow download does not answer until it ends or is
        // cancelled.
        String pending = app.send("FocusAudio", "download", new JSONObject().put("id", "slow").put("url", base + "slow.wav"));
        // Waiting for a first progress report makes sure the cancel meets a download already under
        // way.
        app.waitFor(() -> !app.events(progress).isEmpty());
        app.resolve("FocusAudio", "cancelDownload", new JSONObject().put("id", "slow"));
        JSONObject answer = app.await(pending);
        assertFalse(answer.getBoolean("success"));
        assertEquals("cancelled", answer.getJSONObject("error").getString("code"));
        assertEquals("id is required", app.reject("FocusAudio", "cancelDownload", new JSONObject()));
    }

    @Test
    public void cacheKeysAndErrorKinds() {
        // Everything from the first ? or # is cut: the query and the fragment both go.
        assertEquals("https://cdn/a.mp3", FocusAudioService.cacheKey("https://cdn/a.mp3?sig=1#t=3"));
        // Here # comes first, so the cut starts there and the ?y inside the fragment goes with it.
        assertEquals("https://cdn/a.mp3", FocusAudioService.cacheKey("https://cdn/a.mp3#x?y"));
        // A 403 bad status maps to expired and a 404 to source; a failed connection is network and
        // a decoding failure is playback.
        assertEquals("expired", FocusAudioService.errorKind(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, 403));
        assertEquals("source", FocusAudioService.errorKind(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, 404));
        assertEquals("network", FocusAudioService.errorKind(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, 0));
        assertEquals("playback", FocusAudioService.errorKind(PlaybackException.ERROR_CODE_DECODING_FAILED, 0));

        DataSpec spec = new DataSpec(Uri.parse("https://cdn/a.mp3"));
        HttpDataSource.InvalidResponseCodeException forbidden = new HttpDataSource.InvalidResponseCodeException(
            403, "Forbidden", null, Collections.emptyMap(), spec, new byte[0]);
        // The 403 sits inside an IOException as its cause, and is still classed as expired.
        assertEquals("expired", FocusMusicDownloads.failureKind(new IOException(forbidden)));
        assertEquals("network", FocusMusicDownloads.failureKind(
            new DataSourceException(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)));
        assertEquals("storage", FocusMusicDownloads.failureKind(new Cache.CacheException("full")));
        // An exception of any other type counts as network.
        assertEquals("network", FocusMusicDownloads.failureKind(new IllegalStateException()));

        // A zero total is never complete, and 99 of 100 bytes is not complete either.
        assertFalse(FocusMusicDownloads.complete(0, 0));
        assertFalse(FocusMusicDownloads.complete(100, 99));
        assertTrue(FocusMusicDownloads.complete(100, 100));
        // The first report is always due after NEVER; then a gap of 249 ms is not due and one of
        // 250 ms is.
        assertTrue(FocusMusicDownloads.progressDue(1000, FocusMusicDownloads.NEVER));
        assertFalse(FocusMusicDownloads.progressDue(1249, 1000));
        assertTrue(FocusMusicDownloads.progressDue(1250, 1000));
    }

    private JSONObject state() {
        // Each poll is a full plugin call through the bridge.
        return app.resolve("FocusAudio", "getState");
    }

    private void bindService() {
        ComponentName component = new ComponentName(app.activity, FocusAudioService.class);
        service = Robolectric.buildService(FocusAudioService.class).create();
        // Robolectric binds no service by itself: this makes any bind to the component receive the
        // binder the service returns for the media session interface.
        shadowOf(app.activity.getApplication()).setComponentNameAndServiceForBindService(component,
            service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)));
    }

    private JSONObject track(String id) throws Exception {
        // Every link carries ?token=1 and points at the local server.
        return new JSONObject().put("id", id).put("url", base + id + ".wav?token=1").put("title", id);
    }

    /** A silent 8 kHz, 16-bit mono PCM WAV file. */
    private static byte[] wav(int seconds) {
        // 8000 samples a second, 2 bytes each, one channel.
        int bytes = 8000 * 2 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus its first 8 bytes, so 36 + bytes; 16000 is the
        // byte rate, 8000 × 2, and 2 is the bytes per sample frame.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes);
        return wav.array();
    }
}
