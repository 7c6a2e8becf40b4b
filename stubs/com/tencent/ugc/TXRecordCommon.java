package com.tencent.ugc;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Stand-in for the Tencent media SDK's recording types (a media engine that no registry serves):
 * the configs and result as plain data, and the listeners.
 */
public class TXRecordCommon {

    public static class TXUGCSimpleConfig {
        public int videoQuality;
        public boolean isFront;
        public int minDuration;
        public int maxDuration;
        public boolean touchFocus;
        public boolean needEdit;
        public Bitmap watermark;
        public int watermarkX;
        public int watermarkY;
    }

    public static class TXUGCCustomConfig {
        public int videoResolution;
        public int videoFps;
        public int videoBitrate;
        public int videoGop;
        public boolean isFront;
        public Bitmap watermark;
        public int watermarkX;
        public int watermarkY;
        public boolean touchFocus;
        public int minDuration;
        public int maxDuration;
        public int audioSampleRate;
        public boolean needEdit;
    }

    public static class TXRecordResult {
        public int retCode;
        public String descMsg;
        public String videoPath;
        public String coverPath;
    }

    public interface ITXVideoRecordListener {
        void onRecordEvent(int event, Bundle param);

        void onRecordProgress(long milliSecond);

        void onRecordComplete(TXRecordResult result);
    }

    public interface ITXBGMNotify {
        void onBGMStart();

        void onBGMProgress(long progress, long duration);

        void onBGMComplete(int errCode);
    }

    public interface ITXSnapshotListener {
        void onSnapshot(Bitmap bitmap);
    }
}
