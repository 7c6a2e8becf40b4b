package com.gardavex.hlsc.m3u8;

import com.gardavex.hlsc.m3u8.bean.M3U8Task;

/** Hears the state of downloads, on the main thread; override what is needed. */
public class OnM3U8DownloadListener {

    public void onDownloadPrepare(M3U8Task task) {
    }

    public void onDownloadPending(M3U8Task task) {
    }

    /**
     * itemFileSize is the byte size of the segment just saved. curTs runs from 1 to totalTs.
     */
    public void onDownloadItem(M3U8Task task, long itemFileSize, int totalTs, int curTs) {
    }

    public void onDownloadProgress(M3U8Task task) {
    }

    public void onDownloadSuccess(M3U8Task task) {
    }

    public void onDownloadPause(M3U8Task task) {
    }

    /**
     * errorMsg is the exception that ended the download.
     */
    public void onDownloadError(M3U8Task task, Throwable errorMsg) {
    }
}
