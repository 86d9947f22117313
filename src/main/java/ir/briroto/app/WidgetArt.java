package ir.briroto.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Widget artwork cache. The seated and away bitmaps arrive as base64 together
 * with a cache key. A widget must paint synchronously, so the bitmaps are
 * decoded eagerly whenever the key file changes; every other call reuses the
 * in-memory pair.
 */
final class WidgetArt {

    private static final String DIR = "widget-art";
    private static final String KEY_FILE = "key.txt";

    /** Both bitmaps + key at once. */
    static synchronized void save(Context c, String seatedB64, String awayB64,
                                  String key) throws IOException {
        File d = dir(c);
        write(new File(d, "seated.png"), Base64.decode(seatedB64, Base64.DEFAULT));
        write(new File(d, "away.png"), Base64.decode(awayB64, Base64.DEFAULT));
        // The key is written last, so its timestamp moves only after both bitmaps are on disk, and
        // get() reloads on that change.
        write(new File(d, KEY_FILE), key.getBytes("UTF-8"));
        // Forces the next get() to decode even if the key file's modification time came out
        // unchanged; -1 never equals a real timestamp or the 0 used for a missing file.
        loadedAt = -1;
    }

    /** The currently-tracked cache key, or null if none is stored or it can't be read. */
    static synchronized String key(Context c) {
        File k = new File(dir(c), KEY_FILE);
        if (!k.exists()) return null;
        try {
            return new String(Files.readAllBytes(k.toPath()), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap seated, away;
    private static long loadedAt = -1;

    /** Refresh the in-memory pair if the key file changed since last load.
     *  @return the requested bitmap (seated/away), possibly null */
    static synchronized Bitmap get(Context c, boolean wantSeated) {
        File k = new File(dir(c), KEY_FILE);
        // 0 stands for a missing key file; loadedAt starts at -1, so the first call always
        // decodes.
        long ts = k.exists() ? k.lastModified() : 0;
        if (ts != loadedAt) {
            seated = decode(new File(dir(c), "seated.png"));
            away = decode(new File(dir(c), "away.png"));
            loadedAt = ts;
        }
        return wantSeated ? seated : away;
    }

    private static Bitmap decode(File f) {
        if (!f.exists()) return null;
        try {
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    private static File dir(Context c) {
        File d = new File(c.getFilesDir(), DIR);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Writes through a temporary file and renames it over the target. */
    private static void write(File to, byte[] data) throws IOException {
        // Data goes to a sibling .tmp file first, so a reader of the target never sees a
        // half-written image.
        File tmp = new File(to.getAbsolutePath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        }
        if (!tmp.renameTo(to)) throw new IOException("rename failed");
    }

    private WidgetArt() {}
}
