package com.tencent.ugc;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Tencent media SDK's video editor (a media engine that no registry serves).
 * Nothing is decoded, rendered or encoded: the preview, effect, filter, BGM, watermark, cut and
 * bitrate settings have nothing to act on. Thumbnails are blank bitmaps of the asked size, one per
 * asked count or time, on a background thread; generate writes the source video's bytes to the
 * output path on a background thread and completes with retCode 0, or -1 when it can't be read.
 */
public class TXVideoEditer {
    private String videoPath;
    private List<Bitmap> pictures = new ArrayList<>();
    private TXVideoEditConstants.TXThumbnail thumbnail;
    private TXThumbnailListener thumbnailListener;
    private volatile TXVideoGenerateListener generateListener;
    private volatile int run;

    public interface TXVideoPreviewListener {
        void onPreviewProgress(int time);

        void onPreviewFinished();
    }

    public interface TXThumbnailListener {
        void onThumbnail(int index, long timeMs, Bitmap bitmap);
    }

    public interface TXVideoGenerateListener {
        void onGenerateProgress(float progress);

        void onGenerateComplete(TXVideoEditConstants.TXGenerateResult result);
    }

    public TXVideoEditer(Context context) {
    }

    public void initWithPreview(TXVideoEditConstants.TXPreviewParam param) {
    }

    public void setTXVideoPreviewListener(TXVideoPreviewListener listener) {
    }

    public void release() {
        run++;
    }

    public int setVideoPath(String path) {
        if (path == null || !new File(path).isFile()) {
            return -1;
        }
        videoPath = path;
        return 0;
    }

    public int setPictureList(List<Bitmap> bitmaps, int fps) {
        List<Bitmap> readable = new ArrayList<>(bitmaps);
        readable.removeAll(Collections.singleton(null));
        if (readable.size() < 3 || fps <= 0) {
            return -1;
        }
        pictures = readable;
        return 0;
    }

    /** The picture video's duration in ms: one second per picture. */
    public long setPictureTransition(int type) {
        return pictures.size() * 1000L;
    }

    public void getThumbnail(int count, int width, int height, boolean fast, TXThumbnailListener listener) {
        new Thread(() -> {
            for (int i = 0; i < count; i++) {
                // Each thumbnail's time is reported as 0 and its bitmap is blank, while the SDK
                // reports the time of the frame taken at each index.
                listener.onThumbnail(i, 0, Media.blank(width, height));
            }
        }).start();
    }

    public void getThumbnail(List<Long> times, int width, int height, boolean fast, TXThumbnailListener listener) {
        new Thread(() -> {
            for (int i = 0; i < times.size(); i++) {
                listener.onThumbnail(i, times.get(i), Media.blank(width, height));
            }
        }).start();
    }

    public void setThumbnail(TXVideoEditConstants.TXThumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setThumbnailListener(TXThumbnailListener listener) {
        thumbnailListener = listener;
    }

    public void processVideo() {
        if (thumbnail != null && thumbnailListener != null) {
            getThumbnail(thumbnail.count, thumbnail.width, thumbnail.height, true, thumbnailListener);
        }
    }

    public void previewAtTime(long timeMs) {
    }

    public void startPlayFromTime(long startTime, long endTime) {
    }

    public void pausePlay() {
    }

    public void resumePlay() {
    }

    public void stopPlay() {
    }

    public void setBeautyFilter(int beautyLevel, int whiteningLevel) {
    }

    public void setFilter(Bitmap bitmap) {
    }

    public void setFilter(Bitmap left, float leftIntensity, Bitmap right, float rightIntensity, float leftRatio) {
    }

    public void setSpecialRatio(float ratio) {
    }

    public void setReverse(boolean isReverse) {
    }

    public void setRepeatPlay(List<TXVideoEditConstants.TXRepeat> repeatList) {
    }

    public void setRenderRotation(int rotation) {
    }

    public void setSpeedList(List<TXVideoEditConstants.TXSpeed> speedList) {
    }

    public void startEffect(int type, long startTime) {
    }

    public void stopEffect(int type, long endTime) {
    }

    public void deleteLastEffect() {
    }

    public void deleteAllEffect() {
    }

    public void setSubtitleList(List<TXVideoEditConstants.TXSubtitle> subtitleList) {
    }

    public void refreshOneFrame() {
    }

    public void setPasterList(List<TXVideoEditConstants.TXPaster> pasterList) {
    }

    public void setAnimatedPasterList(List<TXVideoEditConstants.TXAnimatedPaster> animatedPasterList) {
    }

    public int setBGM(String path) {
        return path != null && new File(path).isFile() ? 0 : -1;
    }

    public void setBGMStartTime(long startTime, long endTime) {
    }

    public void setBGMLoop(boolean isLoop) {
    }

    public void setBGMAtVideoTime(long videoStartTime) {
    }

    public void setVideoVolume(float volume) {
    }

    public void setBGMVolume(float volume) {
    }

    public void setBGMFadeInOutDuration(long fadeInDuration, long fadeOutDuration) {
    }

    public void setWaterMark(Bitmap waterMark, TXVideoEditConstants.TXRect rect) {
    }

    public void setTailWaterMark(Bitmap tailWaterMark, TXVideoEditConstants.TXRect rect, int duration) {
    }

    public void setCutFromTime(long startTime, long endTime) {
    }

    public void setVideoBitrate(int videoBitrate) {
    }

    public void setAudioBitrate(int audioBitrate) {
    }

    public void setVideoGenerateListener(TXVideoGenerateListener listener) {
        generateListener = listener;
    }

    /**
     * The videoCompressed argument is ignored, and so is any picture list set with setPictureList,
     * because only the file from setVideoPath is copied. If no video path was set, the output file
     * is left empty. The SDK's editor instead encodes the output at the resolution the argument
     * selects.
     */
    public void generateVideo(int videoCompressed, String videoOutputPath) {
        final int mine = ++run;
        final List<String> sources = videoPath == null ? Collections.<String>emptyList() : Collections.singletonList(videoPath);
        new Thread(() -> {
            TXVideoEditConstants.TXGenerateResult result = new TXVideoEditConstants.TXGenerateResult();
            result.descMsg = "success";
            try {
                Media.concat(sources, videoOutputPath, progress -> {
                    TXVideoGenerateListener l = generateListener;
                    if (l != null && run == mine) {
                        l.onGenerateProgress(progress);
                    }
                }, () -> run != mine);
            } catch (IOException e) {
                result.retCode = -1;
                result.descMsg = String.valueOf(e.getMessage());
            }
            TXVideoGenerateListener l = generateListener;
            if (l != null && run == mine) {
                l.onGenerateComplete(result);
            }
        }).start();
    }

    public void cancel() {
        run++;
    }
}
