/*
 * Each pusher owns its own beauty, audio effect and device managers, created with it and handed
 * out by the getters. startCamera only passes the facing to the device manager, so that manager's
 * isFrontCamera reads it back.
 */
package com.tencent.live2.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePusher;
import com.tencent.live2.V2TXLivePusherObserver;
import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Stand-in for the Tencent live SDK's pusher (a media engine that no registry serves). It captures
 * and sends nothing. Calls answer 0, or -2 for a missing choice or a url the live mode cannot push
 * (rtmp:// in RTMP mode, trtc:// in RTC mode). It keeps the state later calls read back (pushing,
 * the camera facing); startPush and stopPush report the push status to the observer, and snapshot
 * hands it a blank bitmap the size of the render view. Events arrive on the main thread. SEI
 * messages go nowhere.
 */
public class V2TXLivePusherImpl implements V2TXLivePusher {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final V2TXLiveDef.V2TXLiveMode mode;
    private final TXBeautyManager beautyManager = new TXBeautyManager();
    private final TXAudioEffectManager audioEffectManager = new TXAudioEffectManager();
    private final TXDeviceManager deviceManager = new TXDeviceManager();
    private V2TXLivePusherObserver observer;
    private TXCloudVideoView renderView;
    private boolean pushing;

    public V2TXLivePusherImpl(Context context, V2TXLiveDef.V2TXLiveMode mode) {
        this.mode = mode;
    }

    public void setObserver(V2TXLivePusherObserver observer) {
        this.observer = observer;
    }

    public TXBeautyManager getBeautyManager() {
        return beautyManager;
    }

    public TXAudioEffectManager getAudioEffectManager() {
        return audioEffectManager;
    }

    public TXDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public int setRenderView(TXCloudVideoView view) {
        renderView = view;
        return 0;
    }

    public int setRenderMirror(V2TXLiveDef.V2TXLiveMirrorType mirrorType) {
        return mirrorType == null ? -2 : 0;
    }

    public int setEncoderMirror(boolean mirror) {
        return 0;
    }

    public int setRenderRotation(V2TXLiveDef.V2TXLiveRotation rotation) {
        return rotation == null ? -2 : 0;
    }

    /**
     * Opens no camera, unlike the SDK. Only the facing is stored through the device manager, and
     * its 0 is returned.
     */
    public int startCamera(boolean frontCamera) {
        return deviceManager.switchCamera(frontCamera);
    }

    public int stopCamera() {
        return 0;
    }

    public int startMicrophone() {
        return 0;
    }

    public int stopMicrophone() {
        return 0;
    }

    public int startVirtualCamera(Bitmap image) {
        return image == null ? -2 : 0;
    }

    public int stopVirtualCamera() {
        return 0;
    }

    public int startScreenCapture() {
        return 0;
    }

    public int stopScreenCapture() {
        return 0;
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

    public int startPush(String url) {
        String scheme = mode == V2TXLiveDef.V2TXLiveMode.TXLiveMode_RTMP ? "rtmp://"
                : mode == V2TXLiveDef.V2TXLiveMode.TXLiveMode_RTC ? "trtc://" : null;
        if (scheme == null || url == null || !url.startsWith(scheme) || url.length() == scheme.length()) {
            return -2;
        }
        pushing = true;
        status(V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusConnecting, "connecting " + url);
        status(V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusConnectSuccess, "connected " + url);
        return 0;
    }

    public int stopPush() {
        if (pushing) {
            pushing = false;
            status(V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusDisconnected, "stopped");
        }
        return 0;
    }

    public int isPushing() {
        return pushing ? 1 : 0;
    }

    public int setAudioQuality(V2TXLiveDef.V2TXLiveAudioQuality quality) {
        return quality == null ? -2 : 0;
    }

    public int setVideoQuality(V2TXLiveDef.V2TXLiveVideoEncoderParam param) {
        return param.videoResolution == null || param.videoResolutionMode == null ? -2 : 0;
    }

    public int snapshot() {
        final Bitmap image = Bitmap.createBitmap(renderView == null ? 1 : Math.max(1, renderView.getWidth()),
                renderView == null ? 1 : Math.max(1, renderView.getHeight()), Bitmap.Config.ARGB_8888);
        main.post(() -> {
            if (observer != null) observer.onSnapshotComplete(image);
        });
        return 0;
    }

    public int setWatermark(Bitmap image, float x, float y, float scale) {
        return 0;
    }

    public int enableVolumeEvaluation(int intervalMs) {
        return 0;
    }

    public int setMixTranscodingConfig(V2TXLiveDef.V2TXLiveTranscodingConfig config) {
        return 0;
    }

    public int sendSeiMessage(int payloadType, byte[] data) {
        return 0;
    }

    private void status(final V2TXLiveDef.V2TXLivePushStatus status, final String msg) {
        main.post(() -> {
            if (observer != null) observer.onPushStatusUpdate(status, msg, new Bundle());
        });
    }
}
