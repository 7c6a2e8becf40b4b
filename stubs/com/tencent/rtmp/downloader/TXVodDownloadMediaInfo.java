package com.tencent.rtmp.downloader;

/**
 * Stand-in for the Tencent media SDK's download task state (a media engine): one fetch's values.
 * Nothing is decoded, so the duration is 0.
 */
public class TXVodDownloadMediaInfo {
    final int taskId;
    final String url;
    final String playPath;
    volatile long size;
    volatile long downloadSize;
    volatile boolean stopped;

    TXVodDownloadMediaInfo(int taskId, String url, String playPath) {
        this.taskId = taskId;
        this.url = url;
        this.playPath = playPath;
    }

    public TXVodDownloadDataSource getDataSource() {
        return null;
    }

    public String getUrl() {
        return url;
    }

    public int getDuration() {
        return 0;
    }

    public long getSize() {
        return size;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public float getProgress() {
        return size > 0 ? (float) downloadSize / size : 0;
    }

    public String getPlayPath() {
        return playPath;
    }

    public int getTaskId() {
        return taskId;
    }
}
