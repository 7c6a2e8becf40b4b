package com.tencent.ugc;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tencent media SDK's video joiner (a media engine that no registry serves).
 * Nothing is decoded or encoded: there is no preview to play, and a join (plain or split screen)
 * writes the listed files' bytes one after another to the output path on a background thread,
 * telling progress as it goes and completing with retCode 0, or -1 when a file can't be read.
 */
public class TXVideoJoiner {
    private volatile TXVideoJoinerListener listener;
    private List<String> paths = new ArrayList<>();
    private volatile int run;

    public interface TXVideoJoinerListener {
        void onJoinProgress(float progress);

        void onJoinComplete(TXVideoEditConstants.TXJoinerResult result);
    }

    public TXVideoJoiner(Context context) {
    }

    public void initWithPreview(TXVideoEditConstants.TXPreviewParam param) {
    }

    public void setVideoJoinerListener(TXVideoJoinerListener listener) {
        this.listener = listener;
    }

    public int setVideoPathList(List<String> videoPathList) {
        if (videoPathList == null || videoPathList.isEmpty()) {
            return -1;
        }
        for (String path : videoPathList) {
            if (!new File(path).isFile()) {
                return -2;
            }
        }
        paths = new ArrayList<>(videoPathList);
        return 0;
    }

    public void setVideoVolumes(List<Float> volumes) {
    }

    public void startPlay() {
    }

    public void pausePlay() {
    }

    public void resumePlay() {
    }

    public void stopPlay() {
    }

    public void setSplitScreenList(List<TXVideoEditConstants.TXAbsoluteRect> rects, int width, int height) {
    }

    public void joinVideo(int videoCompressed, String videoOutputPath) {
        join(videoOutputPath);
    }

    public void splitJoinVideo(int videoCompressed, String videoOutputPath) {
        join(videoOutputPath);
    }

    public void cancel() {
        run++;
    }

    private void join(String output) {
        final int mine = ++run;
        final List<String> sources = paths;
        new Thread(() -> {
            TXVideoEditConstants.TXJoinerResult result = new TXVideoEditConstants.TXJoinerResult();
            result.descMsg = "success";
            try {
                Media.concat(sources, output, progress -> {
                    TXVideoJoinerListener l = listener;
                    if (l != null && run == mine) {
                        l.onJoinProgress(progress);
                    }
                }, () -> run != mine);
            } catch (IOException e) {
                result.retCode = -1;
                result.descMsg = String.valueOf(e.getMessage());
            }
            TXVideoJoinerListener l = listener;
            if (l != null && run == mine) {
                l.onJoinComplete(result);
            }
        }).start();
    }
}
