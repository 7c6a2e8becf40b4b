package com.gardavex.hlsc.m3u8.bean;

/** The state of one download as its listener sees it: the playlist URL and the share done. */
public class M3U8Task {
    private final String url;
    /**
     * Ranges from 0 to 1 as the share of segments saved. It is 0 for pending and prepare.
     */
    private final float progress;

    public M3U8Task(String url, float progress) {
        this.url = url;
        this.progress = progress;
    }

    public String getUrl() {
        return url;
    }

    public float getProgress() {
        return progress;
    }
}
