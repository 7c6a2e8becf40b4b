/*
 * Deletes the player's media cache, the directory exo-cache under the app cache, through one
 * shared instance.
 */
package com.gardavex.oxeplayer.oxe.exo;

import android.content.Context;

import java.io.File;

/** The player's media cache on disk. */
public class ExoMediaSourceHelper {
    private static ExoMediaSourceHelper sInstance;
    private final File cacheDir;

    private ExoMediaSourceHelper(Context context) {
        cacheDir = new File(context.getCacheDir(), "exo-cache");
    }

    public static synchronized ExoMediaSourceHelper getInstance(Context context) {
        if (sInstance == null) {
            // Holding the application context keeps the singleton from pinning an Activity.
            sInstance = new ExoMediaSourceHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public void clearCache() {
        delete(cacheDir);
    }

    /**
     * Deletes depth first, since File.delete fails on a non-empty directory; the root goes last.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
