package com.gardavex.oxeplayer.oxe.cache;

import android.content.Context;

import java.io.File;

/** The video cache on disk, which PreloadManager fills with the first part of each video. */
public class ProxyVideoCacheManager {

    static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "video-cache");
    }

    public static void clearAllCache(Context context) {
        // Only the top-level entries are deleted, so a subdirectory that is not empty stays. With
        // no directory yet, listFiles gives null and nothing happens.
        File[] files = getCacheDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
