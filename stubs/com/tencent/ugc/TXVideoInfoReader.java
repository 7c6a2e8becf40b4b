package com.tencent.ugc;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Stand-in for the Tencent media SDK's video info reader (a media engine that no registry serves).
 * It decodes no video: the info carries the file's real size, a sample is a blank bitmap for an
 * existing file and null for a missing one, and getSampleImages hands one sample per asked frame to
 * the listener on a background thread until cancel.
 */
public class TXVideoInfoReader {
    private static TXVideoInfoReader instance;
    private volatile int run;

    public interface OnSampleProgrocess {
        void sampleProcess(int index, Bitmap bitmap);
    }

    public static synchronized TXVideoInfoReader getInstance(Context context) {
        if (instance == null) {
            instance = new TXVideoInfoReader();
        }
        return instance;
    }

    public TXVideoEditConstants.TXVideoInfo getVideoFileInfo(String videoPath) {
        TXVideoEditConstants.TXVideoInfo info = new TXVideoEditConstants.TXVideoInfo();
        info.fileSize = new File(videoPath).length();
        info.coverImage = getSampleImage(0, videoPath);
        return info;
    }

    public Bitmap getSampleImage(long time, String videoPath) {
        return new File(videoPath).isFile() ? Media.blank(160, 90) : null;
    }

    public void getSampleImages(final int count, final String videoPath, final OnSampleProgrocess listener) {
        final int mine = ++run;
        new Thread(() -> {
            for (int i = 0; i < count && run == mine; i++) {
                listener.sampleProcess(i, getSampleImage(i, videoPath));
            }
        }).start();
    }

    public void cancel() {
        run++;
    }
}
