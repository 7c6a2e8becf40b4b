package com.tencent.ugc;

import android.graphics.Bitmap;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Stand-in for the Tencent media SDK's editing types and constants (a media engine that no
 * registry serves): the nested types the plug-ins use, as plain data.
 */
public class TXVideoEditConstants {
    public static final int VIDEO_COMPRESSED_360P = 0;
    public static final int VIDEO_COMPRESSED_480P = 1;
    public static final int VIDEO_COMPRESSED_540P = 2;
    public static final int VIDEO_COMPRESSED_720P = 3;
    public static final int VIDEO_COMPRESSED_1080P = 4;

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

    public static class TXPreviewParam {
        public TXCloudVideoView videoView;
        public int renderMode;
    }

    public static class TXJoinerResult {
        public int retCode;
        public String descMsg;
    }

    public static class TXGenerateResult {
        public int retCode;
        public String descMsg;
    }

    public static class TXAbsoluteRect {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    public static class TXRect {
        public float x;
        public float y;
        public float width;
    }

    public static class TXThumbnail {
        public int count;
        public int width;
        public int height;
    }

    public static class TXRepeat {
        public long startTime;
        public long endTime;
        public int repeatTimes;
    }

    public static class TXSpeed {
        public long startTime;
        public long endTime;
        public int speedLevel;
    }

    public static class TXSubtitle {
        public Bitmap titleImage;
        public TXRect frame;
        public long startTime;
        public long endTime;
    }

    public static class TXPaster {
        public Bitmap pasterImage;
        public TXRect frame;
        public long startTime;
        public long endTime;
    }

    public static class TXAnimatedPaster {
        public String animatedPasterPathFolder;
        public TXRect frame;
        public float rotation;
        public long startTime;
        public long endTime;
    }
}
