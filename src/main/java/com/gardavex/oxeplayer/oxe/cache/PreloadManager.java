/*
 * addPreloadTask records one PreloadTask per URL in tasks and submits it to the pool. The task
 * writes to a .download file, then renames it to its URL's MD5 name in the cache directory.
 * Cancelling flags and cancels every recorded task; removing forgets them.
 */
package com.gardavex.oxeplayer.oxe.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fetches the first PRELOAD_LENGTH bytes of videos into the video cache on a background pool, so
 * that playback can start from the cache. Each URL is fetched once until the tasks are removed.
 */
public class PreloadManager {
    private static final String TAG = "PreloadManager";
    private static final int PRELOAD_LENGTH = 512 * 1024;
    private static PreloadManager sInstance;

    private final File cacheDir;
    /**
     * At most three downloads run at a time; further tasks wait in the queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    /**
     * Guarded by locking on itself; finished tasks stay here, which is what stops a repeat fetch.
     */
    private final Map<String, PreloadTask> tasks = new LinkedHashMap<>();

    private class PreloadTask implements Runnable {
        final String url;
        volatile boolean cancelled;
        Future<?> future;

        PreloadTask(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            File file = new File(cacheDir, md5(url));
            // Bytes go to this side file so that a partial download never appears under the cache
            // name.
            File tmp = new File(file.getPath() + ".download");
            try {
                cacheDir.mkdirs();
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Asks for bytes 0 to 524287; the loop below still stops at that length if the
                // server sends more.
                connection.setRequestProperty("Range", "bytes=0-" + (PRELOAD_LENGTH - 1));
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[8192];
                    int total = 0;
                    int n;
                    // Stops on cancel, at the limit or at end of stream; after 520000 bytes the
                    // last read asks for at most 4288.
                    while (!cancelled && total < PRELOAD_LENGTH
                            && (n = in.read(buffer, 0, Math.min(buffer.length, PRELOAD_LENGTH - total))) != -1) {
                        out.write(buffer, 0, n);
                        total += n;
                    }
                } finally {
                    connection.disconnect();
                }
                // A body shorter than the limit is still kept; a cancelled one is not renamed.
                if (!cancelled && !tmp.renameTo(file)) {
                    throw new IOException("cannot write " + file);
                }
            } catch (IOException e) {
                Log.w(TAG, "preload failed: " + url, e);
            } finally {
                // After a rename this finds nothing; otherwise it removes the partial file.
                tmp.delete();
            }
        }
    }

    private PreloadManager(Context context) {
        cacheDir = ProxyVideoCacheManager.getCacheDir(context);
    }

    public static synchronized PreloadManager getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context, which lives as long as the process, instead of the
            // caller's context.
            sInstance = new PreloadManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void addPreloadTask(String url, int position) {
        synchronized (tasks) {
            if (tasks.containsKey(url)) {
                return;
            }
            PreloadTask task = new PreloadTask(url);
            tasks.put(url, task);
            task.future = pool.submit(task);
        }
    }

    public void cancelAllPreloadTask() {
        synchronized (tasks) {
            for (PreloadTask task : tasks.values()) {
                task.cancelled = true;
                // false means a running task is not interrupted, but its flag ends the read loop;
                // a queued one never starts.
                task.future.cancel(false);
            }
        }
    }

    public void removeAllPreloadTask() {
        synchronized (tasks) {
            tasks.clear();
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
