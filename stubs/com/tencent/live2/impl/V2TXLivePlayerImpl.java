package com.tencent.live2.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePlayer;
import com.tencent.live2.V2TXLivePlayerObserver;
import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Stand-in for the Tencent live SDK's player (a media engine that no registry serves). It fetches
 * and draws nothing. Calls answer 0, or -2 for a missing choice or a url that is not an rtmp, http(s),
 * trtc or webrtc address. It keeps whether it plays; startPlay and stopPlay report the video and
 * audio play status to the observer, snapshot hands it a blank bitmap the size of the render view,
 * and the debug view is a text line over the render view. Events arrive on the main thread. No SEI
 * message arrives (no stream carries any).
 */
public class V2TXLivePlayerImpl implements V2TXLivePlayer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private V2TXLivePlayerObserver observer;
    private TXCloudVideoView renderView;
    private TextView debugView;
    private String url;
    private boolean playing;

    public V2TXLivePlayerImpl(Context context) {
    }

    public void setObserver(V2TXLivePlayerObserver observer) {
        this.observer = observer;
    }

    public int setRenderView(TXCloudVideoView view) {
        renderView = view;
        return 0;
    }

    public int setRenderRotation(V2TXLiveDef.V2TXLiveRotation rotation) {
        return rotation == null ? -2 : 0;
    }

    public int setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode mode) {
        return mode == null ? -2 : 0;
    }

    public int startPlay(String url) {
        if (url == null || !url.matches("(rtmp|https?|trtc|webrtc)://\\S+")) {
            return -2;
        }
        this.url = url;
        playing = true;
        status(V2TXLiveDef.V2TXLivePlayStatus.V2TXLivePlayStatusPlaying,
                V2TXLiveDef.V2TXLiveStatusChangeReason.V2TXLiveStatusChangeReasonLocalStarted);
        return 0;
    }

    public int stopPlay() {
        if (playing) {
            playing = false;
            status(V2TXLiveDef.V2TXLivePlayStatus.V2TXLivePlayStatusStopped,
                    V2TXLiveDef.V2TXLiveStatusChangeReason.V2TXLiveStatusChangeReasonLocalStopped);
        }
        return 0;
    }

    public int isPlaying() {
        return playing ? 1 : 0;
    }

    public int pauseAudio() {
        return 0;
    }

    public int resumeAudio() {
        return 0;
    }

    public int pauseVideo() {
        return 0;
    }

    public int resumeVideo() {
        return 0;
    }

    public int setPlayoutVolume(int volume) {
        return 0;
    }

    public int setCacheParams(float minTime, float maxTime) {
        return 0;
    }

    public int enableVolumeEvaluation(int intervalMs) {
        return 0;
    }

    public int snapshot() {
        final Bitmap image = Bitmap.createBitmap(renderView == null ? 1 : Math.max(1, renderView.getWidth()),
                renderView == null ? 1 : Math.max(1, renderView.getHeight()), Bitmap.Config.ARGB_8888);
        main.post(() -> {
            if (observer != null) observer.onSnapshotComplete(this, image);
        });
        return 0;
    }

    public int enableReceiveSeiMessage(boolean enable, int payloadType) {
        return 0;
    }

    public void showDebugView(boolean isShow) {
        if (debugView != null) {
            ((ViewGroup) debugView.getParent()).removeView(debugView);
            debugView = null;
        }
        if (isShow && renderView != null) {
            debugView = new TextView(renderView.getContext());
            debugView.setText((playing ? "playing " : "stopped ") + url);
            renderView.addView(debugView);
        }
    }

    private void status(final V2TXLiveDef.V2TXLivePlayStatus status, final V2TXLiveDef.V2TXLiveStatusChangeReason reason) {
        main.post(() -> {
            if (observer != null) {
                observer.onVideoPlayStatusUpdate(this, status, reason, new Bundle());
                observer.onAudioPlayStatusUpdate(this, status, reason, new Bundle());
            }
        });
    }
}
