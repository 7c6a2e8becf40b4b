package com.tencent.rtmp.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Tencent media SDK's download manager (a media engine that no registry serves).
 * A URL download is one plain HTTP fetch on a background thread into the download path, telling
 * the listener of start, progress, finish, stop or error; a stop ends the fetch at its next read
 * (reads wait at most 500 ms). A fileId download needs the maker's VOD service, which is not
 * here: it starts nothing.
 */
public class TXVodDownloadManager {
    private static TXVodDownloadManager instance;
    private final List<TXVodDownloadMediaInfo> running = new CopyOnWriteArrayList<>();
    private volatile ITXVodDownloadListener listener;
    private String downloadPath;
    private int lastTaskId;

    public static synchronized TXVodDownloadManager getInstance() {
        if (instance == null) {
            instance = new TXVodDownloadManager();
        }
        return instance;
    }

    public void setListener(ITXVodDownloadListener listener) {
        this.listener = listener;
    }

    public void setDownloadPath(String path) {
        downloadPath = path;
    }

    public synchronized TXVodDownloadMediaInfo startDownloadUrl(String url) {
        String name;
        try {
            name = new File(new URL(url).getPath()).getName();
        } catch (IOException e) {
            return null;
        }
        if (downloadPath == null || name.isEmpty()) {
            return null;
        }
        TXVodDownloadMediaInfo info = new TXVodDownloadMediaInfo(++lastTaskId, url, new File(downloadPath, name).getPath());
        running.add(info);
        new Thread(() -> fetch(info)).start();
        return info;
    }

    public TXVodDownloadMediaInfo startDownload(TXVodDownloadDataSource dataSource) {
        return null;
    }

    public void stopDownload(TXVodDownloadMediaInfo info) {
        info.stopped = true;
    }

    public boolean deleteDownloadFile(String path) {
        for (TXVodDownloadMediaInfo info : running) {
            if (info.playPath.equals(path)) {
                return false;
            }
        }
        return new File(path).delete();
    }

    private void fetch(TXVodDownloadMediaInfo info) {
        try {
            // A single GET saves the response body as it is, while the SDK's manager also fetches
            // the media segments an HLS playlist lists; here a playlist URL leaves only the
            // playlist text in the file.
            HttpURLConnection connection = (HttpURLConnection) new URL(info.url).openConnection();
            connection.setReadTimeout(500);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            info.size = connection.getContentLengthLong();
            ITXVodDownloadListener l = listener;
            if (l != null) {
                l.onDownloadStart(info);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(info.playPath)) {
                byte[] buffer = new byte[64 * 1024];
                int n = 0;
                while (!info.stopped && n != -1) {
                    try {
                        n = in.read(buffer);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    if (n <= 0) {
                        continue;
                    }
                    out.write(buffer, 0, n);
                    info.downloadSize += n;
                    l = listener;
                    if (l != null) {
                        l.onDownloadProgress(info);
                    }
                }
            }
            running.remove(info);
            if (info.size < 0) {
                info.size = info.downloadSize;
            }
            l = listener;
            if (l != null && info.stopped) {
                l.onDownloadStop(info);
            } else if (l != null) {
                l.onDownloadFinish(info);
            }
        } catch (IOException e) {
            running.remove(info);
            ITXVodDownloadListener l = listener;
            if (l != null) {
                l.onDownloadError(info, -1, e.getMessage());
            }
        }
    }
}
