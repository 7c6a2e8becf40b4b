/*
 * Both settings are static and shared by every instance. build() sets the cache default only when
 * no save dir is set yet, so a dir set earlier survives later builds.
 */
package com.gardavex.hlsc.m3u8;

import android.content.Context;

/** Where the downloader saves its tasks, and whether it logs. */
public class M3U8DownloaderConfig {
    private static volatile String saveDir;
    private static volatile boolean debugMode;

    public static M3U8DownloaderConfig build(Context context) {
        M3U8DownloaderConfig config = new M3U8DownloaderConfig();
        if (saveDir == null) {
            saveDir = StorageUtils.getCacheDirectory(context).getPath() + "/m3u8";
        }
        return config;
    }

    public M3U8DownloaderConfig setSaveDir(String dir) {
        saveDir = dir;
        return this;
    }

    public M3U8DownloaderConfig setDebugMode(boolean debug) {
        debugMode = debug;
        return this;
    }

    public static String getSaveDir() {
        return saveDir;
    }

    static boolean isDebugMode() {
        return debugMode;
    }
}
