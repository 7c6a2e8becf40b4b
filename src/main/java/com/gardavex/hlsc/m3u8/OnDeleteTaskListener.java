package com.gardavex.hlsc.m3u8;

/** Hears how a cancelAndDelete goes, on the main thread. */
public interface OnDeleteTaskListener {
    /**
     * Called on the caller's thread before anything else, not on the main thread.
     */
    void onStart();

    void onSuccess();

    void onFail();

    void onError(Throwable tr);
}
