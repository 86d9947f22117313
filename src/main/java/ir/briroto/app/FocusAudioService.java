/*
 * Runs the focus music ExoPlayer inside a media session service and publishes the session to
 * controllers such as FocusAudioPlugin. Playback first reads the downloaded copy from
 * FocusMusicDownloads' cache. It then reads the process-wide streaming cache, and only then the
 * network. Both caches key entries by URL without query or fragment. Player errors are classified
 * and written into the session extras under EXTRA_ERROR. A static alive flag tells the plugin
 * whether the service currently exists.
 */
package ir.briroto.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.io.File;

/**
 * Foreground media playback for the focus music player.
 */
public class FocusAudioService extends MediaSessionService {
    /**
     * 200 × 1024 × 1024 = 209,715,200 bytes; beyond this the least recently used entries are
     * evicted.
     */
    private static final long CACHE_BYTES = 200L * 1024L * 1024L;
    private static final int NOTIFICATION_ID = 7411;
    private static final int OPEN_REQUEST = 7410;

    /** Streaming cache shared by every player in the process. */
    private static SimpleCache cache;
    private static DatabaseProvider database;

    /** Why the stream died - read by the controller through the session extras. */
    static final String EXTRA_ERROR = "error";

    /** True while the service exists, so observing commands know whether to connect. */
    static volatile boolean alive;

    private MediaSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        alive = true;

        // Cache keys ignore the query string and fragment of the URL.
        CacheDataSource.Factory streamSource = new CacheDataSource.Factory()
            .setCache(cache(this))
            .setCacheKeyFactory(request -> cacheKey(request.uri.toString()))
            .setUpstreamDataSourceFactory(
                new DefaultDataSource.Factory(
                    this,
                    new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
                )
            );

        // The downloaded copy is tried first; a miss falls through to the
        // streaming source.  Read-only means a miss never mutates the store.
        CacheDataSource.Factory playSource = new CacheDataSource.Factory()
            .setCache(FocusMusicDownloads.cache(this))
            .setCacheKeyFactory(request -> cacheKey(request.uri.toString()))
            .setCacheWriteDataSinkFactory(null)
            .setUpstreamDataSourceFactory(streamSource);

        // Passing true lets the player handle audio focus. The noisy-audio option pauses playback
        // when audio output becomes noisy, for example when headphones are unplugged.
        ExoPlayer player = new ExoPlayer.Builder(this)
            .setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            // Keep the CPU and Wi-Fi awake while streaming with the screen off.
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(playSource))
            .build();

        // Matches the plugin's setRepeat, which only toggles between one and all.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerErrorChanged(PlaybackException error) {
                // The listener is registered before the session is built, so early errors have
                // nowhere to go.
                if (session == null) {
                    return;
                }
                Bundle extras = new Bundle();
                // With no error, an empty bundle replaces the extras and clears a previous error
                // kind.
                if (error != null) {
                    extras.putString(EXTRA_ERROR, errorKind(error.errorCode, httpStatus(error)));
                }
                session.setSessionExtras(extras);
            }
        });

        // Tapping the notification opens MainActivity, reusing it when it is already on top.
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            OPEN_REQUEST,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        session = new MediaSession.Builder(this, player)
            .setSessionActivity(contentIntent)
            .setCallback(new MediaSession.Callback() {
                @Override
                public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
                    // Untrusted controllers of other apps may control playback but not replace the
                    // queue. The app's own controller is never trusted by media3, so its uid lets it in.
                    if (!controller.isTrusted() && !session.isMediaNotificationController(controller)
                        && controller.getUid() != Process.myUid()) {
                        return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                            .setAvailablePlayerCommands(
                                MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                                    .removeAll(
                                        Player.COMMAND_CHANGE_MEDIA_ITEMS,
                                        Player.COMMAND_SET_MEDIA_ITEM
                                    )
                                    .build()
                            )
                            .build();
                    }

                    return MediaSession.Callback.super.onConnect(session, controller);
                }
            })
            .build();

        setMediaNotificationProvider(
            new DefaultMediaNotificationProvider.Builder(this)
                .setChannelId("focus-music")
                .setChannelName(R.string.focus_music_channel)
                .setNotificationId(NOTIFICATION_ID)
                .build()
        );
        // No notification is shown while the player is idle, for example after the plugin's stop.
        setShowNotificationForIdlePlayer(SHOW_NOTIFICATION_FOR_IDLE_PLAYER_NEVER);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controller) {
        // Every controller shares the one session and player.
        return session;
    }

    /**
     * A removed task stops the service, unless playback is running.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Player player = session == null ? null : session.getPlayer();
        // The service survives only while playback is intended, the queue is non-empty and the
        // player is prepared; a paused player, for example, is stopped.
        if (player != null && player.getPlayWhenReady()
            && player.getMediaItemCount() != 0
            && player.getPlaybackState() != Player.STATE_IDLE) {
            return;
        }
        pauseAllPlayersAndStopSelf();
    }

    @Override
    public void onDestroy() {
        // Cleared first so the plugin's observing commands stop reconnecting to a dying service.
        alive = false;
        if (session != null) {
            // The player is released before the session that wraps it.
            session.getPlayer().release();
            session.release();
            session = null;
        }
        super.onDestroy();
    }

    private static synchronized SimpleCache cache(Context context) {
        if (cache == null) {
            // The application context keeps the static cache from holding on to this service.
            Context application = context.getApplicationContext();
            cache = new SimpleCache(
                new File(application.getCacheDir(), "focus-music"),
                new LeastRecentlyUsedCacheEvictor(CACHE_BYTES),
                database(application)
            );
        }
        return cache;
    }

    static synchronized DatabaseProvider database(Context context) {
        if (database == null) {
            database = new StandaloneDatabaseProvider(context.getApplicationContext());
        }
        return database;
    }

    /**
     * Cache identity: the URL without its query string and fragment.
     */
    static String cacheKey(String url) {
        // Cuts at the first '?' or '#', whichever comes first; "a/b.mp3?x=1#y" and "a/b.mp3#y?x"
        // both give "a/b.mp3".
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }

    /**
     * Maps a playback error to the kind reported to the renderer.
     */
    static String errorKind(int code, int httpStatus) {
        // Checked first: a 403 is "expired" even though it also carries the bad-HTTP-status code.
        // Other statuses with that code, such as 404, are "source".
        if (httpStatus == 403) {
            return "expired";
        }
        if (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            return "source";
        }
        // Media3's input/output error codes fall in 2000–2999; the bad-status code is among them,
        // hence the earlier check.
        if (code >= 2000 && code < 3000) {
            return "network";
        }
        return "playback";
    }

    private static int httpStatus(PlaybackException error) {
        // Walks the cause chain for an HTTP response code, returning 0 when none is found.
        for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                return ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
            }
        }
        return 0;
    }
}
