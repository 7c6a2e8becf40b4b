/*
 * download() registers one Job per URL and queues run() on a single-thread executor, so tasks run
 * one at a time in submission order. The jobs map holds pending and running jobs, which is how a
 * repeated URL is refused. run() resolves master playlists to a variant, saves key files,
 * downloads the missing segments, and writes the rewritten local playlist last, so
 * checkM3U8IsExist() first turns true when a download completes. Cancelling sets a flag that the
 * segment loop and copy() poll; finish() removes the job and wakes cancelAndDelete(). Every
 * listener event is posted to the main thread.
 */
package com.gardavex.hlsc.m3u8;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gardavex.hlsc.m3u8.bean.M3U8Task;

import java.io.ByteArrayOutputStream;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads HLS playlists with their segments and key files into a folder of their own under the
 * save dir, and writes a local playlist that names the local files. One task runs at a time, the
 * others wait in turn. A paused task keeps its files and goes on from there when started again.
 */
public class M3U8Downloader {
    private static final String TAG = "M3U8Downloader";
    private static final String LOCAL_PLAYLIST = "local.m3u8";
    private static final String SEGMENT_SUFFIX = ".ts";
    /**
     * Captures the quoted URI attribute value, which may be empty.
     */
    private static final Pattern KEY_URI = Pattern.compile("URI=\"([^\"]*)\"");
    private static final M3U8Downloader INSTANCE = new M3U8Downloader();

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending and running jobs by URL; guarded by its own monitor.
     */
    private final Map<String, Job> jobs = new HashMap<>();
    /**
     * Read on the main thread when each posted event runs, so a listener swapped in later also
     * receives events already queued. The default is the no-op base class.
     */
    private volatile OnM3U8DownloadListener listener = new OnM3U8DownloadListener();

    /**
     * stopped is written from any thread and polled by the worker. running is guarded by the job's
     * monitor and is what cancelAndDelete waits on.
     */
    private static class Job {
        final String url;
        volatile boolean stopped;
        boolean running;

        Job(String url) {
            this.url = url;
        }
    }

    private interface Event {
        void tell(OnM3U8DownloadListener listener);
    }

    public static M3U8Downloader getInstance() {
        return INSTANCE;
    }

    public void setOnM3U8DownloadListener(OnM3U8DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * A URL that is still pending or running is ignored, with no event. Once finished it can be
     * downloaded again, and existing segment files are reused.
     */
    public void download(String url) {
        final Job job;
        synchronized (jobs) {
            if (jobs.containsKey(url)) {
                return;
            }
            job = new Job(url);
            jobs.put(url, job);
        }
        post(l -> l.onDownloadPending(new M3U8Task(url, 0)));
        worker.execute(() -> run(job));
    }

    /**
     * Only sets the flag; the worker removes the job and posts the pause when it notices. A job
     * still pending is paused when its turn comes, with no network access.
     */
    public void cancel(String url) {
        Job job;
        synchronized (jobs) {
            job = jobs.get(url);
        }
        if (job != null) {
            job.stopped = true;
        }
    }

    public void cancelAll() {
        synchronized (jobs) {
            for (Job job : jobs.values()) {
                job.stopped = true;
            }
        }
    }

    /**
     * onStart runs on the caller's thread; the rest runs on a new thread. Waiting until running is
     * false keeps the folder from being deleted while the worker still writes into it; wait()
     * releases the monitor so finish() can notify. The whole task folder is deleted, and the
     * result is posted to the main thread.
     */
    public void cancelAndDelete(final String url, final OnDeleteTaskListener deleteListener) {
        deleteListener.onStart();
        final Job job;
        synchronized (jobs) {
            job = jobs.get(url);
        }
        new Thread(() -> {
            try {
                if (job != null) {
                    synchronized (job) {
                        job.stopped = true;
                        while (job.running) {
                            job.wait();
                        }
                    }
                }
                final boolean deleted = delete(new File(getM3U8Path(url)).getParentFile());
                mainHandler.post(() -> {
                    if (deleted) {
                        deleteListener.onSuccess();
                    } else {
                        deleteListener.onFail();
                    }
                });
            } catch (final Exception e) {
                mainHandler.post(() -> deleteListener.onError(e));
            }
        }).start();
    }

    /**
     * Flags every job, then deletes every entry under the save dir, not only task folders.
     */
    public void deleteAll() {
        cancelAll();
        String saveDir = M3U8DownloaderConfig.getSaveDir();
        File[] dirs = saveDir == null ? null : new File(saveDir).listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                delete(dir);
            }
        }
    }

    public boolean checkM3U8IsExist(String url) {
        return new File(getM3U8Path(url)).isFile();
    }

    /**
     * The task folder name is the 32-character hex MD5 of the URL.
     */
    public String getM3U8Path(String url) {
        return M3U8DownloaderConfig.getSaveDir() + "/" + md5(url) + "/" + LOCAL_PLAYLIST;
    }

    private void run(final Job job) {
        // Checking stopped and setting running under the job's lock means cancelAndDelete either
        // sees running and waits, or has already set stopped, so this run returns without
        // downloading.
        synchronized (job) {
            if (job.stopped) {
                finish(job);
                post(l -> l.onDownloadPause(new M3U8Task(job.url, 0)));
                return;
            }
            job.running = true;
        }
        // Share of segments done; reported with an error or a pause.
        float progress = 0;
        try {
            post(l -> l.onDownloadPrepare(new M3U8Task(job.url, 0)));
            File dir = new File(getM3U8Path(job.url)).getParentFile();
            dir.mkdirs();
            String playlistUrl = job.url;
            String playlist = new String(fetch(playlistUrl), StandardCharsets.UTF_8);
            String variant;
            // Follows the first variant of each master playlist, resolved against the current
            // playlist's URL, until a media playlist is reached. The loop stops if a master names
            // no variant.
            while (playlist.contains("#EXT-X-STREAM-INF") && (variant = firstUri(playlist)) != null) {
                playlistUrl = new URL(new URL(playlistUrl), variant).toString();
                playlist = new String(fetch(playlistUrl), StandardCharsets.UTF_8);
            }
            List<String> segments = new ArrayList<>();
            StringBuilder local = new StringBuilder();
            int keys = 0;
            // Key lines get URI rewritten to keyN.key, with the quotes kept, and the key is
            // fetched on every run. Segment URIs become their index, so the third becomes "2.ts".
            // All other lines are copied unchanged.
            for (String line : playlist.split("\r?\n")) {
                line = line.trim();
                Matcher key = KEY_URI.matcher(line);
                if (line.startsWith("#EXT-X-KEY") && key.find()) {
                    String name = "key" + keys++ + ".key";
                    save(new URL(new URL(playlistUrl), key.group(1)).toString(), new File(dir, name), job);
                    line = line.substring(0, key.start(1)) + name + line.substring(key.end(1));
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    segments.add(new URL(new URL(playlistUrl), line).toString());
                    line = segments.size() - 1 + SEGMENT_SUFFIX;
                }
                local.append(line).append('\n');
            }
            // A segment whose file exists is skipped, because save() only renames complete files
            // into place. The 3rd of 8 segments reports 0.375.
            for (int i = 0; i < segments.size() && !job.stopped; i++) {
                File file = new File(dir, i + SEGMENT_SUFFIX);
                if (!file.isFile()) {
                    save(segments.get(i), file, job);
                }
                // A segment interrupted by a cancel has no file and is not counted.
                if (job.stopped) {
                    break;
                }
                final long size = file.length();
                final int total = segments.size();
                final int current = i + 1;
                final M3U8Task task = new M3U8Task(job.url, (float) current / total);
                progress = task.getProgress();
                post(l -> {
                    l.onDownloadItem(task, size, total, current);
                    l.onDownloadProgress(task);
                });
            }
            // Written through a temporary file and a rename, so the playlist never appears half
            // written.
            if (!job.stopped) {
                File tmp = new File(dir, LOCAL_PLAYLIST + ".tmp");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    out.write(local.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (!tmp.renameTo(new File(dir, LOCAL_PLAYLIST))) {
                    throw new IOException("cannot write " + LOCAL_PLAYLIST + " in " + dir);
                }
            }
        } catch (final Exception e) {
            // An exception after a cancel falls through and is reported as a pause, not as an
            // error.
            if (!job.stopped) {
                log("download failed: " + job.url + " " + e);
                finish(job);
                final float at = progress;
                post(l -> l.onDownloadError(new M3U8Task(job.url, at), e));
                return;
            }
        }
        finish(job);
        final M3U8Task task = new M3U8Task(job.url, progress);
        if (job.stopped) {
            post(l -> l.onDownloadPause(task));
        } else {
            log("download finished: " + job.url);
            post(l -> l.onDownloadSuccess(task));
        }
    }

    /**
     * Removes the map entry only when it is still this job, then wakes threads waiting in
     * cancelAndDelete. Each path through run() calls this once.
     */
    private void finish(Job job) {
        synchronized (jobs) {
            if (jobs.get(job.url) == job) {
                jobs.remove(job.url);
            }
        }
        synchronized (job) {
            job.running = false;
            job.notifyAll();
        }
    }

    /**
     * Returns the first non-comment line after the first stream-info tag, or null when there is
     * none.
     */
    private static String firstUri(String masterPlaylist) {
        boolean variant = false;
        for (String line : masterPlaylist.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variant = true;
            } else if (variant && line.length() > 0 && !line.startsWith("#")) {
                return line;
            }
        }
        return null;
    }

    private static byte[] fetch(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(url, out, null);
        return out.toByteArray();
    }

    /**
     * When stopped, the partial file is deleted without an exception, so callers must check
     * stopped themselves.
     */
    private void save(String url, File file, Job job) throws IOException {
        log("fetch " + url);
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            copy(url, out, job);
        }
        if (job.stopped) {
            tmp.delete();
        } else if (!tmp.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }

    /**
     * Playlist fetches pass no job and cannot be cancelled. With a job, stopped is checked before
     * each 8 KB read. HttpURLConnection throws IOException from getInputStream for error statuses
     * of 400 and above.
     */
    private static void copy(String url, OutputStream out, Job job) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((job == null || !job.stopped) && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void post(final Event event) {
        mainHandler.post(() -> event.tell(listener));
    }

    private static void log(String message) {
        if (M3U8DownloaderConfig.isDebugMode()) {
            Log.d(TAG, message);
        }
    }

    /**
     * Depth first. Returns true when the file is gone afterwards, including when it never existed.
     */
    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two lower-case hex digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
