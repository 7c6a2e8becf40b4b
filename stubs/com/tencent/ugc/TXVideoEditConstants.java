package com.tencent.ugc;

import android.graphics.Bitmap;

/**
 * Stand-in for the Tencent media SDK's editing types and constants (a media engine that no
 * registry serves): the nested types the plug-ins use, as plain data.
 */
public class TXVideoEditConstants {

    static Bitmap blank(int width, int height) {
        return Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
    }

    public static class TXVideoInfo {
        public Bitmap coverImage;
        public long duration;
        public long fileSize;
        public float fps;
        public int bitrate;
        public int audioSampleRate;
        public int width;
        public int height;
    }
}
