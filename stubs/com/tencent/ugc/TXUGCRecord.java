package com.tencent.ugc;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the Tencent media SDK's recorder (a media engine that no registry serves). There is
 * no camera or microphone: nothing is captured, so each recorded part is an empty file in the parts
 * folder (the video's folder unless one is given) and the video on stop is the parts' bytes one
 * after another, with a blank cover. It keeps the real states: recording needs a camera preview,
 * progress is told every 100 ms while recording, stop completes with the paths given, a snapshot
 * hands a blank bitmap. BGM needs an existing file and plays the asked range in real time, with
 * no sound. Camera, render, beauty and audio effect settings have nothing to act on.
 */
public class TXUGCRecord {
    private static TXUGCRecord instance;
    private final Context context;
    private final TXBeautyManager beautyManager = new TXBeautyManager();
    private final TXUGCPartsManager partsManager = new TXUGCPartsManager();
    private volatile TXRecordCommon.ITXVideoRecordListener recordListener;
    private volatile TXRecordCommon.ITXBGMNotify bgmNotify;
    private TXCloudVideoView preview;
    private String videoPath;
    private String partsFolder;
    private String coverPath;
    private volatile boolean recording;
    private volatile int recordRun;
    private long partStart;
    private String bgmPath;
    private volatile int bgmRun;
    private volatile boolean bgmPlaying;
    private volatile boolean bgmPaused;

    private TXUGCRecord(Context context) {
        this.context = context;
    }

    public static synchronized TXUGCRecord getInstance(Context context) {
        if (instance == null) {
            instance = new TXUGCRecord(context);
        }
        return instance;
    }

    public TXBeautyManager getBeautyManager() {
        return beautyManager;
    }

    public TXUGCPartsManager getPartsManager() {
        return partsManager;
    }

    public void setVideoRecordListener(TXRecordCommon.ITXVideoRecordListener listener) {
        recordListener = listener;
    }

    public void release() {
        stopRecord();
        stopBGM();
        stopCameraPreview();
    }

    public synchronized int startCameraSimplePreview(TXRecordCommon.TXUGCSimpleConfig config, TXCloudVideoView view) {
        return startPreview(view);
    }

    public synchronized int startCameraCustomPreview(TXRecordCommon.TXUGCCustomConfig config, TXCloudVideoView view) {
        return startPreview(view);
    }

    private int startPreview(TXCloudVideoView view) {
        if (preview != null) {
            return -1;
        }
        preview = view;
        return 0;
    }

    public synchronized void stopCameraPreview() {
        preview = null;
    }

    public void setVideoResolution(int resolution) {
    }

    public void setVideoRenderMode(int mode) {
    }

    /**
     * The bitrate is ignored because nothing is encoded, while the SDK's recorder encodes the
     * recorded parts at this bitrate.
     */
    public void setVideoBitrate(int bitrate) {
    }

    public synchronized boolean setZoom(int distance) {
        return preview != null;
    }

    public synchronized boolean switchCamera(boolean isFront) {
        return preview != null;
    }

    public synchronized boolean toggleTorch(boolean enable) {
        return preview != null;
    }

    /**
     * The ratio is ignored here, while the SDK's recorder crops its output to the chosen aspect
     * ratio.
     */
    public void setAspectRatio(int ratio) {
    }

    public void setHomeOrientation(int orientation) {
    }

    public void setRenderRotation(int rotation) {
    }

    /**
     * The speed is ignored here, so every part is recorded at normal speed, unlike the SDK's
     * recorder, which records at the chosen faster or slower speed.
     */
    public void setRecordSpeed(int speed) {
    }

    public void setMute(boolean isMute) {
    }

    public int startRecord() {
        File folder = new File(context.getCacheDir(), "TXUGCRecord");
        String name = String.valueOf(System.currentTimeMillis());
        return startRecord(new File(folder, name + ".mp4").getPath(), new File(folder, name + ".png").getPath());
    }

    public int startRecord(String videoPath, String coverPath) {
        return startRecord(videoPath, new File(videoPath).getAbsoluteFile().getParent(), coverPath);
    }

    public synchronized int startRecord(String videoPath, String partsFolder, String coverPath) {
        if (preview == null || recording || this.videoPath != null) {
            return -1;
        }
        this.videoPath = videoPath;
        this.partsFolder = partsFolder;
        this.coverPath = coverPath;
        new File(videoPath).getAbsoluteFile().getParentFile().mkdirs();
        new File(coverPath).getAbsoluteFile().getParentFile().mkdirs();
        new File(partsFolder).mkdirs();
        beginPart();
        return 0;
    }

    public synchronized int pauseRecord() {
        if (!recording) {
            return -1;
        }
        return endPart();
    }

    public synchronized int resumeRecord() {
        if (recording || videoPath == null || preview == null) {
            return -1;
        }
        beginPart();
        return 0;
    }

    public int stopRecord() {
        TXRecordCommon.TXRecordResult result = new TXRecordCommon.TXRecordResult();
        synchronized (this) {
            if (videoPath == null || (recording && endPart() != 0)) {
                return -1;
            }
            result.videoPath = videoPath;
            result.coverPath = coverPath;
            result.descMsg = "success";
            try {
                Media.concat(partsManager.getPartsPathList(), videoPath, progress -> { }, () -> false);
                Media.writeImage(Media.blank(160, 90), coverPath);
            } catch (IOException e) {
                result.retCode = -1;
                result.descMsg = String.valueOf(e.getMessage());
            }
            videoPath = null;
        }
        TXRecordCommon.ITXVideoRecordListener l = recordListener;
        if (l != null) {
            l.onRecordComplete(result);
        }
        return 0;
    }

    private void beginPart() {
        recording = true;
        partStart = System.currentTimeMillis();
        final int mine = ++recordRun;
        new Thread(() -> {
            while (recording && recordRun == mine) {
                TXRecordCommon.ITXVideoRecordListener l = recordListener;
                if (l != null) {
                    l.onRecordProgress(recordedMs());
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    private synchronized long recordedMs() {
        return partsManager.getDuration() + (recording ? System.currentTimeMillis() - partStart : 0);
    }

    private int endPart() {
        recording = false;
        File part = new File(partsFolder, "part_" + System.currentTimeMillis() + ".mp4");
        try {
            part.createNewFile();
        } catch (IOException e) {
            return -1;
        }
        partsManager.addPart(part.getPath(), (int) (System.currentTimeMillis() - partStart));
        return 0;
    }

    /**
     * The watermark and its rectangle are ignored, while the SDK's recorder draws the watermark
     * onto the recorded video.
     */
    public void setWatermark(Bitmap watermark, TXVideoEditConstants.TXRect rect) {
    }

    public void setBGM(String path) {
        bgmPath = path;
    }

    public void setBGMNofify(TXRecordCommon.ITXBGMNotify notify) {
        bgmNotify = notify;
    }

    public boolean playBGMFromTime(int startTime, int endTime) {
        if (bgmPath == null || !new File(bgmPath).isFile() || endTime <= startTime) {
            return false;
        }
        final int mine = ++bgmRun;
        final long duration = endTime - startTime;
        bgmPlaying = true;
        bgmPaused = false;
        new Thread(() -> {
            TXRecordCommon.ITXBGMNotify n = bgmNotify;
            if (n != null) {
                n.onBGMStart();
            }
            long played = 0;
            while (bgmRun == mine && played < duration) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                n = bgmNotify;
                if (!bgmPaused && bgmRun == mine) {
                    played = Math.min(duration, played + 100);
                    if (n != null) {
                        n.onBGMProgress(played, duration);
                    }
                }
            }
            if (bgmRun == mine) {
                bgmPlaying = false;
                n = bgmNotify;
                if (n != null) {
                    n.onBGMComplete(0);
                }
            }
        }).start();
        return true;
    }

    public boolean stopBGM() {
        boolean playing = bgmPlaying;
        bgmRun++;
        bgmPlaying = false;
        return playing;
    }

    public boolean pauseBGM() {
        bgmPaused = bgmPlaying;
        return bgmPlaying;
    }

    public boolean resumeBGM() {
        bgmPaused = false;
        return bgmPlaying;
    }

    /**
     * This returns true without changing anything, since no microphone is captured, while the
     * SDK's recorder sets the microphone volume in the recording.
     */
    public boolean setMicVolume(float volume) {
        return true;
    }

    public boolean setBGMVolume(float volume) {
        return true;
    }

    public void setReverb(int type) {
    }

    public void setVoiceChangerType(int type) {
    }

    public void snapshot(TXRecordCommon.ITXSnapshotListener listener) {
        listener.onSnapshot(Media.blank(160, 90));
    }
}
