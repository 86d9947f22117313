/*
 * Exposes the focus music player and its downloads to the web layer as a Capacitor plugin.
 * Playback commands are posted to the main thread, connected to FocusAudioService through one
 * shared MediaController future, and resolved with a snapshot from state(). Player events and
 * session disconnects are pushed back as "stateChanged" events. Download commands validate their
 * input and hand off to FocusMusicDownloads, whose progress reaches the renderer through a static
 * hook installed in load().
 */
package ir.briroto.app;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge for the focus music player.
 *
 * All playback state lives in {@link FocusAudioService}; this class only connects a
 * media controller to it and forwards calls.
 */
@CapacitorPlugin(name = "FocusAudio")
public class FocusAudioPlugin extends Plugin {
    /** Player events that imply something {@link #state} renders. */
    private static final int[] STATE_EVENTS = {
        Player.EVENT_IS_PLAYING_CHANGED,
        Player.EVENT_PLAY_WHEN_READY_CHANGED,
        Player.EVENT_PLAYBACK_STATE_CHANGED,
        Player.EVENT_MEDIA_ITEM_TRANSITION,
        Player.EVENT_POSITION_DISCONTINUITY,
        Player.EVENT_TIMELINE_CHANGED,
        Player.EVENT_PLAYER_ERROR,
        Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
        Player.EVENT_REPEAT_MODE_CHANGED,
        Player.EVENT_VOLUME_CHANGED,
    };
    /**
     * Every read and write of controller happens on this handler's thread, and future callbacks
     * are posted here too, so connect, run and the disconnect handler never race.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The pending or completed connection. It is null before first use, after a disconnect and
     * after destroy, and it is replaced only in connect().
     */
    private ListenableFuture<MediaController> controller;

    /** A command run against a connected controller. */
    private interface Task {
        /**
         * Called only with a connected controller, on the main thread; the task must resolve or
         * reject the call itself.
         */
        void run(MediaController player);
    }

    /**
     * Attached in connect() once the controller future completes. onEvents batches events, so one
     * batch yields at most one stateChanged.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            if (!events.containsAny(STATE_EVENTS)) {
                return;
            }
            emit((MediaController) player);
        }
    };

    /**
     * Installed as FocusMusicDownloads.progress in load(); each callback becomes one
     * "downloadProgress" event carrying id, received and total.
     */
    private final FocusMusicDownloads.Progress downloadProgress = (id, received, total) -> {
        JSObject event = new JSObject();
        event.put("id", id);
        event.put("received", received);
        event.put("total", total);
        notifyListeners("downloadProgress", event);
    };

    /**
     * The controller dies with the session it connected to.  After a
     * connection loss the next call reconnects instead of trusting this object.
     */
    private final MediaController.Listener sessionListener = new MediaController.Listener() {
        @Override
        public void onDisconnected(MediaController player) {
            // Posted so the check runs on the same thread as connect(). The identity test means a
            // late disconnect from an older controller that was already replaced leaves the
            // current one untouched.
            main.post(() -> {
                if (controller != null && done(controller) == player) {
                    MediaController.releaseFuture(controller);
                    controller = null;
                    notifyListeners("stateChanged", idleState());
                }
            });
        }

        @Override
        public void onExtrasChanged(MediaController player, Bundle extras) {
            // The service puts the error kind into the session extras, so state() can only report
            // it once these extras arrive; re-emitting here carries it to the renderer.
            if (player.getPlayerError() != null) {
                emit(player);
            }
        }
    };

    // --- Commands -----------------------------------------------------------

    @PluginMethod
    public void setQueue(PluginCall call) {
        // A missing array rejects, but an empty array is valid and clears the queue.
        JSArray tracks = call.getArray("tracks");
        if (tracks == null) {
            call.reject("tracks is required");
            return;
        }
        List<MediaItem> items;
        try {
            // A bad track rejects the whole call before anything is sent to the player; for
            // example a third track without an http(s) url rejects with "tracks[2].url must be an
            // http(s) link".
            items = mediaItems(tracks);
        } catch (IllegalArgumentException | JSONException e) {
            call.reject(e.getMessage());
            return;
        }
        // number() accepts only JSON numbers, so a string "3" counts as absent and the queue
        // starts at 0.
        Number start = number(call, "startIndex");
        int startIndex = start == null ? 0 : start.intValue();
        // Skipped for an empty list, which means "clear". With three items, a startIndex of 3 or
        // -1 is rejected.
        if (!items.isEmpty() && (startIndex < 0 || startIndex >= items.size())) {
            call.reject("startIndex is out of range");
            return;
        }
        Number position = number(call, "positionMs");
        long positionMs = position != null ? Math.max(0L, position.longValue()) : 0L;
        // Kept as null when absent so the block below can tell "not given" from false.
        Boolean play = call.getBoolean("play", null);
        run(call, player -> {
            if (items.isEmpty()) {
                // Pausing first sets playWhenReady to false, so a later setQueue without a play
                // flag loads paused.
                player.pause();
                player.stop();
                player.clearMediaItems();
            } else {
                player.setMediaItems(items, startIndex, positionMs);
                // Without an explicit flag the current play/pause intent is kept.
                boolean playWhenReady = play != null ? play : player.getPlayWhenReady();
                player.setPlayWhenReady(playWhenReady);
                // A queue loaded paused is not prepared, so it does not buffer; play() prepares it
                // later from STATE_IDLE.
                if (playWhenReady) {
                    player.prepare();
                }
            }
            call.resolve(state(player));
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        run(call, player -> {
            // Nothing to start; rejecting keeps the call from resolving with an idle-looking
            // state.
            if (player.getMediaItemCount() == 0) {
                call.reject("queue is empty");
                return;
            }
            // The player is idle after stop() or after a paused setQueue and must be prepared
            // before it can play.
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                player.prepare();
            }
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                // In STATE_ENDED, play alone would stay at the end; seeking to the default
                // position restarts the current item.
                player.seekToDefaultPosition();
            }
            player.play();
            call.resolve(state(player));
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        // Uses runIfAlive, so pausing when nothing runs resolves the idle state instead of
        // starting the service.
        runIfAlive(call, player -> {
            player.pause();
            call.resolve(state(player));
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        runIfAlive(call, player -> {
            // pause() clears playWhenReady before stop(); the next setQueue without a play flag
            // then stays paused.
            player.pause();
            player.stop();
            call.resolve(state(player));
        });
    }

    @PluginMethod
    public void next(PluginCall call) {
        run(call, player -> {
            // Wrapping past the last item depends on the player's repeat and shuffle modes; the
            // call resolves with whatever item results.
            player.seekToNextMediaItem();
            call.resolve(state(player));
        });
    }

    @PluginMethod
    public void previous(PluginCall call) {
        run(call, player -> {
            player.seekToPreviousMediaItem();
            call.resolve(state(player));
        });
    }

    @PluginMethod
    public void seekToIndex(PluginCall call) {
        Number index = number(call, "index");
        if (index == null) {
            call.reject("index is required");
            return;
        }
        // intValue truncates, so 1.7 targets item 1.
        int target = index.intValue();
        run(call, player -> {
            // Checked inside the task against the live item count, because the queue may change
            // between the call and the connection.
            if (target >= 0 && target < player.getMediaItemCount()) {
                player.seekToDefaultPosition(target);
                call.resolve(state(player));
                return;
            }
            call.reject("index is out of range");
        });
    }

    @PluginMethod
    public void seekTo(PluginCall call) {
        Number position = number(call, "positionMs");
        if (position == null) {
            call.reject("positionMs is required");
            return;
        }
        // Negative positions clamp to 0.
        long positionMs = Math.max(0L, position.longValue());
        run(call, player -> {
            player.seekTo(positionMs);
            call.resolve(state(player));
        });
    }

    @PluginMethod
    public void setVolume(PluginCall call) {
        Number volume = number(call, "volume");
        // Checked before connecting so an invalid value never wakes the service; NaN fails both
        // comparisons and is rejected.
        if (volume != null && volume.doubleValue() >= 0.0 && volume.doubleValue() <= 1.0) {
            run(call, player -> {
                player.setVolume(volume.floatValue());
                call.resolve(state(player));
            });
            return;
        }
        call.reject("volume must be between 0 and 1");
    }

    @PluginMethod
    public void setShuffle(PluginCall call) {
        Boolean on = call.getBoolean("on", null);
        if (on == null) {
            call.reject("on is required");
            return;
        }
        run(call, player -> {
            player.setShuffleModeEnabled(on);
            call.resolve(state(player));
        });
    }

    @PluginMethod
    public void setRepeat(PluginCall call) {
        Boolean one = call.getBoolean("one", null);
        if (one == null) {
            call.reject("one is required");
            return;
        }
        run(call, player -> {
            // false maps to REPEAT_MODE_ALL, the service's default, so repeat is never switched
            // off.
            player.setRepeatMode(one ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_ALL);
            call.resolve(state(player));
        });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        // An idle snapshot is returned when neither a live controller nor the service exists.
        runIfAlive(call, player -> call.resolve(state(player)));
    }

    @PluginMethod
    public void download(PluginCall call) {
        // Both default to ""; the null test catches an explicit JSON null.
        final String id = call.getString("id", "");
        final String url = call.getString("url", "");

        if (id == null || id.isEmpty()) {
            call.reject("id is required", "failed");
            return;
        }
        if (!link(url)) {
            call.reject("url must be an http(s) link", "failed");
            return;
        }

        // The two reject codes let the renderer tell a cancellation ("cancelled") from a failure
        // ("failed").
        FocusMusicDownloads.Result result = new FocusMusicDownloads.Result() {
            @Override
            public void done(long bytes) {
                JSObject value = new JSObject();
                value.put("id", id);
                value.put("bytes", bytes);
                call.resolve(value);
            }

            @Override
            public void failed(boolean cancelled, String cause) {
                if (cancelled) {
                    call.reject("The download was cancelled", "cancelled");
                    return;
                }
                JSObject data = new JSObject();
                data.put("error", cause);
                // The cause is sent both in the message and as data.error, so the renderer can
                // read it without parsing text.
                call.reject("The download failed: " + cause, "failed", data);
            }
        };

        // Progress for this id arrives through the static hook, not through this call.
        FocusMusicDownloads.download(getContext(), id, url, result);
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        String id = call.getString("id", "");
        if (id == null || id.isEmpty()) {
            call.reject("id is required");
            return;
        }
        FocusMusicDownloads.cancel(id);
        // Resolves as soon as the cancel is requested.
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void removeDownload(PluginCall call) {
        // Only the url is validated; a null id is passed on as "".
        String id = call.getString("id", "");
        String url = call.getString("url", "");
        if (!link(url)) {
            call.reject("url must be an http(s) link");
            return;
        }
        FocusMusicDownloads.remove(getContext(), id == null ? "" : id, url);
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void downloaded(PluginCall call) {
        JSArray in = call.getArray("tracks");
        JSArray out = new JSArray();
        // Malformed entries are skipped instead of rejecting; for entries {a, stored url}, {""
        // id}, and a bare number, only "a" is returned.
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject item = in.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String id = text(item, "id");
            String url = text(item, "url");
            if (!id.isEmpty() && link(url)
                    && FocusMusicDownloads.stored(getContext(), url)) {
                out.put(id);
            }
        }
        JSObject result = new JSObject();
        result.put("ids", out);
        call.resolve(result);
    }

    /** Routes download progress to this plugin's listeners. */
    @Override
    public void load() {
        // The hook is static, so the plugin instance loaded most recently receives all download
        // progress.
        FocusMusicDownloads.progress = downloadProgress;
    }

    @Override
    protected void handleOnDestroy() {
        // The field is cleared before release so nothing running later reuses the released future.
        ListenableFuture<MediaController> dying = controller;
        controller = null;
        if (dying != null) {
            MediaController.releaseFuture(dying);
        }
        // Only clear the hook if no other plugin instance has replaced it.
        if (FocusMusicDownloads.progress == downloadProgress) {
            FocusMusicDownloads.progress = null;
        }
    }

    // --- Controller plumbing -------------------------------------------------

    /**
     * The one entry point every playback command goes through.  It connects to
     * the service on first use; after that it reuses the live controller and
     * falls back to a fresh connection only when the old one is gone.
     */
    private void run(PluginCall call, Task task) {
        // Posted so connect() runs on the main thread. The task is posted back to main once the
        // future completes, and a failed, cancelled or disconnected controller rejects the call
        // instead.
        main.post(() -> {
            ListenableFuture<MediaController> request = connect();
            Runnable delivered = () -> {
                MediaController player = done(request);
                if (player == null || !player.isConnected()) {
                    call.reject("The music player is not available");
                    return;
                }
                task.run(player);
            };
            request.addListener(delivered, command -> main.post(command));
        });
    }

    /**
     * Observing commands never start anything: with no live controller and no
     * running service, the renderer only learns that nothing is playing.
     */
    private void runIfAlive(PluginCall call, Task task) {
        // Resolves idle without connecting only when there is no live controller and
        // FocusAudioService.alive is false; any other case goes through run().
        main.post(() -> {
            MediaController player = controller == null ? null : done(controller);
            if ((player == null || !player.isConnected()) && !FocusAudioService.alive) {
                call.resolve(idleState());
                return;
            }
            run(call, task);
        });
    }

    private ListenableFuture<MediaController> connect() {
        // A future that is still pending or holds a connected controller is reused, so commands
        // sent during one handshake all share it.
        if (controller != null) {
            MediaController existing = done(controller);
            // Connected, or still connecting: hand back the same handshake.
            if (!controller.isDone() || (existing != null && existing.isConnected())) {
                return controller;
            }
            // A failed, cancelled or disconnected future is released before a new connection is
            // built.
            ListenableFuture<MediaController> stale = controller;
            controller = null;
            MediaController.releaseFuture(stale);
        }
        // Connecting binds to FocusAudioService in this app, which creates the service when it is
        // not running.
        SessionToken token = new SessionToken(
            getContext(),
            new ComponentName(getContext(), FocusAudioService.class)
        );
        ListenableFuture<MediaController> future = new MediaController.Builder(getContext(), token)
            .setListener(sessionListener)
            .setApplicationLooper(Looper.getMainLooper())
            .buildAsync();
        // Stored before completion so calls arriving during the handshake get this same future.
        controller = future;
        // Listens for player events once connected. A failed connection attaches nothing, and the
        // next call reconnects.
        Runnable attach = () -> {
            MediaController player = done(future);
            if (player != null) {
                player.addListener(playerListener);
            }
        };
        future.addListener(attach, command -> main.post(command));
        return future;
    }

    private void emit(MediaController player) {
        notifyListeners("stateChanged", state(player));
    }

    /**
     * Non-blocking: get() is reached only for a completed, uncancelled future. A pending,
     * cancelled or failed future returns null.
     */
    private static MediaController done(Future<MediaController> future) {
        if (!future.isDone() || future.isCancelled()) {
            return null;
        }
        try {
            return future.get();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The whole model in one shape.  `index` is -1 on an empty queue.
     */
    private static JSObject state(MediaController player) {
        int count = player.getMediaItemCount();
        int playback = player.getPlaybackState();
        // On an empty queue the current item is treated as absent, so trackId becomes JSON null.
        MediaItem current = count == 0 ? null : player.getCurrentMediaItem();
        long duration = player.getDuration();

        JSObject state = new JSObject();
        // A track that is buffering while meant to play counts as playing.
        state.put("playing", player.isPlaying()
            || (player.getPlayWhenReady() && playback == Player.STATE_BUFFERING));
        state.put("buffering", playback == Player.STATE_BUFFERING);
        state.put("index", count == 0 ? -1 : player.getCurrentMediaItemIndex());
        state.put("trackId", current == null ? JSObject.NULL : current.mediaId);
        // Reported as 0 on an empty queue, and negative positions clamp to 0.
        state.put("positionMs", count == 0 ? 0L : Math.max(0L, player.getCurrentPosition()));
        // An unknown duration is reported as 0.
        state.put("durationMs", duration == C.TIME_UNSET ? 0L : duration);
        state.put("volume", player.getVolume());
        state.put("shuffle", player.getShuffleModeEnabled());
        state.put("repeatOne", player.getRepeatMode() == Player.REPEAT_MODE_ONE);
        // "error" is present only while the player holds an error; "playback" is used when the
        // extras lack the service's error key.
        if (player.getPlayerError() != null) {
            state.put("error", player.getSessionExtras().getString(FocusAudioService.EXTRA_ERROR, "playback"));
        }
        return state;
    }

    // --- Codecs --------------------------------------------------------------

    /** The state reported when no player is running. */
    private static JSObject idleState() {
        // Same keys as state(), with no "error" key; volume is reported as 1.0.
        JSObject state = new JSObject();
        state.put("playing", false);
        state.put("buffering", false);
        state.put("index", -1);
        state.put("trackId", JSObject.NULL);
        state.put("positionMs", 0L);
        state.put("durationMs", 0L);
        state.put("volume", 1.0);
        state.put("shuffle", false);
        state.put("repeatOne", false);
        return state;
    }

    /** Validated as a whole before the player is touched. */
    private static List<MediaItem> mediaItems(JSONArray tracks) throws JSONException {
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            // A non-object entry throws JSONException, which setQueue reports as a rejection.
            JSONObject track = tracks.getJSONObject(i);
            String id = text(track, "id");
            String url = text(track, "url");
            if (id.isEmpty()) {
                throw new IllegalArgumentException("tracks[" + i + "].id is required");
            }
            if (!link(url)) {
                throw new IllegalArgumentException("tracks[" + i + "].url must be an http(s) link");
            }
            // A missing or null title or artist becomes "".
            MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .setTitle(text(track, "title"))
                .setArtist(text(track, "artist"));
            String cover = text(track, "coverUrl");
            // An artwork link is set only when present and is not checked with link().
            if (!cover.isEmpty()) {
                metadata.setArtworkUri(Uri.parse(cover));
            }
            items.add(new MediaItem.Builder()
                .setMediaId(id)
                .setUri(url)
                .setMediaMetadata(metadata.build())
                .build());
        }
        return items;
    }

    /** Only http(s) links reach the player or the downloader. */
    private static boolean link(String value) {
        return value != null && (value.startsWith("https://") || value.startsWith("http://"));
    }

    private static String text(JSONObject object, String key) {
        // Missing keys and JSON null both give ""; non-string values come back in their string
        // form.
        return object.isNull(key) ? "" : object.optString(key, "");
    }

    private static Number number(PluginCall call, String key) {
        // Reads the raw call data so only real JSON numbers count; anything else is treated as
        // absent.
        Object value = call.getData().opt(key);
        return value instanceof Number ? (Number) value : null;
    }
}
