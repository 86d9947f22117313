/*
 * Downloads audio URLs into a dedicated, never-evicting media3 SimpleCache for offline playback,
 * with requests grouped by caller id. download answers at once when a complete copy is already
 * stored; otherwise it registers a Job under lock and queues it on the single worker thread, where
 * run streams the URL through a CacheWriter and reports throttled progress. All Result and
 * Progress callbacks are posted to the main thread. The lock guards the jobs map and each Job's
 * results, writer and cancelled flag, and cancel and the end of run each take and clear a job's
 * results, so a registered Result is answered once.
 */
package ir.briroto.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class FocusMusicDownloads {
    /**
     * Marks that no progress has been reported yet, so the first callback always passes
     * progressDue.
     */
    static final long NEVER = Long.MIN_VALUE;
    /**
     * Callbacks at 0, 100 and 260 ms report at 0 and 260, since 100 - 0 is under the gap and 260 -
     * 0 is not.
     */
    static final long PROGRESS_INTERVAL_MS = 250;
    /**
     * Read on the main thread at each report; while null, progress is dropped.
     */
    static volatile Progress progress;
    private static final Object lock = new Object();
    /**
     * Active jobs by caller id, guarded by lock; cancel and the end of run remove entries.
     */
    private static final Map<String, Job> jobs = new HashMap<>();
    /**
     * One thread, so prune and every download run one at a time in submission order.
     */
    private static final Executor worker =
            Executors.newSingleThreadExecutor(runner -> new Thread(runner, "focus-music-downloads"));
    // media3 allows only one SimpleCache per directory, so a single instance is shared.
    private static SimpleCache cache;

    interface Result {
        void done(long totalBytes);
        /**
         * cancelled is true only when cancel ends the job, which passes "cancelled" as the kind.
         */
        void failed(boolean cancelled, String errorKind);
    }

    interface Progress {
        void onProgress(String id, long downloadedBytes, long totalBytes);
    }

    private FocusMusicDownloads() {}

    /**
     * A second call with an id that is already pending attaches its Result to the existing job,
     * and that call's url is not used.
     */
    static void download(Context context, String id, String url, Result result) {
        SimpleCache cache = cache(context);
        long total = storedLength(cache, FocusAudioService.cacheKey(url));
        if (total >= 0) {
            post(() -> result.done(total));
            return;
        }
        // The long-lived executor must not retain an Activity context.
        Context app = context.getApplicationContext();
        synchronized (lock) {
            Job existing = jobs.get(id);
            if (existing != null) {
                existing.results.add(result);
                return;
            }
            Job job = new Job(id, url);
            job.results.add(result);
            jobs.put(id, job);
            worker.execute(() -> run(app, cache, job));
        }
    }

    static void cancel(String id) {
        synchronized (lock) {
            Job job = jobs.remove(id);
            if (job == null) return;
            job.cancelled = true;
            if (job.writer != null) job.writer.cancel();
            List<Result> pending = new ArrayList<>(job.results);
            job.results.clear();
            post(() -> {
                for (Result result : pending) result.failed(true, "cancelled");
            });
        }
    }

    static void remove(Context context, String id, String url) {
        // Removing a queued or running job first makes the end callback a no-op.
        if (!id.isEmpty()) cancel(id);
        cache(context).removeResource(FocusAudioService.cacheKey(url));
    }

    static boolean stored(Context context, String url) {
        return storedLength(cache(context), FocusAudioService.cacheKey(url)) >= 0;
    }

    /**
     * Lazily creates the shared cache; queuing prune here makes it run before any download queued
     * later.
     */
    static synchronized SimpleCache cache(Context context) {
        if (cache == null) {
            Context app = context.getApplicationContext();
            cache = new SimpleCache(new File(app.getFilesDir(), "focus-music-offline"),
                    new NoOpCacheEvictor(), FocusAudioService.database(app));
            worker.execute(() -> prune(cache));
        }
        return cache;
    }

    /**
     * InvalidResponseCodeException is itself a DataSourceException, so it is checked first to keep
     * the status, e.g. a 404 wrapped in an IOException yields
     * errorKind(ERROR_CODE_IO_BAD_HTTP_STATUS, 404); a chain with none of these yields "network".
     */
    static String failureKind(Throwable error) {
        // Walk the cause chain; the first recognised error decides the kind.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                return FocusAudioService.errorKind(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                        ((HttpDataSource.InvalidResponseCodeException) current).responseCode);
            }
            if (current instanceof DataSourceException) {
                return FocusAudioService.errorKind(((DataSourceException) current).reason, 0);
            }
            if (current instanceof Cache.CacheException) {
                return "storage";
            }
        }
        return "network";
    }

    private static void run(Context context, SimpleCache cache, Job job) {
        String key = FocusAudioService.cacheKey(job.url);
        // Keys every request URI the same way FocusAudioService does, so playback finds these
        // entries; redirects may cross between http and https.
        CacheDataSource source = new CacheDataSource.Factory()
                .setCache(cache)
                .setCacheKeyFactory(spec -> FocusAudioService.cacheKey(spec.uri.toString()))
                .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(context,
                        new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)))
                .createDataSourceForDownloading();
        // A one-element array lets the progress lambda update the time of the last report.
        long[] lastProgress = {NEVER};
        CacheWriter writer = new CacheWriter(source, new DataSpec(Uri.parse(job.url)), null,
                (length, bytes, newBytes) -> {
                    long now = SystemClock.elapsedRealtime();
                    if (!progressDue(now, lastProgress[0])) return;
                    lastProgress[0] = now;
                    report(job, bytes, length);
                });
        // A job cancelled while still queued stops here with no callbacks, because cancel already
        // failed its results; storing the writer under lock lets a later cancel stop the transfer.
        synchronized (lock) {
            if (job.cancelled) return;
            job.writer = writer;
        }
        String failure = null;
        try { writer.cache(); }
        catch (IOException | RuntimeException error) { failure = failureKind(error); }

        // Success needs a complete stored entry; if caching ends without error but the entry is
        // incomplete, the kind is "source".
        long total = storedLength(cache, key);
        if (failure == null && total < 0) failure = "source";
        boolean cancelled;
        List<Result> pending;
        synchronized (lock) {
            // After a cancel and a new download with the same id, the map holds a different Job,
            // which must stay.
            if (jobs.get(job.id) == job) jobs.remove(job.id);
            cancelled = job.cancelled;
            pending = new ArrayList<>(job.results);
            job.results.clear();
            job.writer = null;
        }
        // Cancelled or failed downloads are dropped so only complete entries stay.
        if (cancelled || failure != null) cache.removeResource(key);
        // Callbacks for a cancelled job were already posted by cancel.
        if (cancelled) return;
        String result = failure;
        post(() -> {
            if (result != null) {
                for (Result pendingResult : pending) pendingResult.failed(false, result);
            } else {
                Progress listener = FocusMusicDownloads.progress;
                // A final full-size report is sent before done, ignoring the throttle.
                if (listener != null) listener.onProgress(job.id, total, total);
                for (Result pendingResult : pending) pendingResult.done(total);
            }
        });
    }

    /**
     * Checking the flag under the same lock as cancel means no progress is posted once cancel has
     * marked the job.
     */
    private static void report(Job job, long bytes, long length) {
        synchronized (lock) {
            if (job.cancelled) return;
            post(() -> {
                Progress listener = progress;
                if (listener != null) listener.onProgress(job.id, bytes, length);
            });
        }
    }

    // Drops incomplete entries left behind by earlier runs.
    private static void prune(SimpleCache cache) {
        for (String key : new ArrayList<>(cache.getKeys())) {
            if (storedLength(cache, key) < 0) cache.removeResource(key);
        }
    }

    /**
     * Returns -1 when the length is unknown or not fully cached, e.g. a stored length of 5000 with
     * 4999 bytes cached, or a length of 0.
     */
    private static long storedLength(Cache cache, String key) {
        long length = ContentMetadata.getContentLength(cache.getContentMetadata(key));
        long cached = length > 0 ? cache.getCachedLength(key, 0, length) : 0;
        return complete(length, cached) ? length : -1;
    }

    static boolean complete(long length, long cached) {
        return length > 0 && cached >= length;
    }

    /**
     * With the last report at 1000, a time of 1249 is not due and 1250 is.
     */
    static boolean progressDue(long now, long lastReported) {
        return lastReported == NEVER || now - lastReported >= PROGRESS_INTERVAL_MS;
    }

    private static void post(Runnable work) {
        Main.handler.post(work);
    }

    /**
     * Holder class, so the main-thread Handler is created on first post.
     */
    private static final class Main {
        static final Handler handler = new Handler(Looper.getMainLooper());
    }

    /**
     * results, writer and cancelled are read and written under lock; writer is set only while run
     * is caching.
     */
    private static final class Job {
        final String id;
        final String url;
        final List<Result> results = new ArrayList<>();
        CacheWriter writer;
        boolean cancelled;

        Job(String id, String url) {
            this.id = id;
            this.url = url;
        }
    }
}
