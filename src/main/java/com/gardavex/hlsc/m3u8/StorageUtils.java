/*
 * Supplies the app cache dir that the default save dir sits under.
 */
package com.gardavex.hlsc.m3u8;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }
}
