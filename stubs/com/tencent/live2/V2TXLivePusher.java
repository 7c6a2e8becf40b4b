/*
 * V2TXLivePusherImpl implements all these calls and owns the three managers the getters return;
 * isPushing answers 1 or 0.
 */
package com.tencent.live2;

import android.graphics.Bitmap;

import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

/** Stand-in for the Tencent live SDK's pusher: the calls the live plug-in makes (0 is success). */
public interface V2TXLivePusher {
    void setObserver(V2TXLivePusherObserver observer);

    TXBeautyManager getBeautyManager();

    TXAudioEffectManager getAudioEffectManager();

    TXDeviceManager getDeviceManager();

    int setRenderView(TXCloudVideoView view);

    int setRenderMirror(V2TXLiveDef.V2TXLiveMirrorType mirrorType);

    int setEncoderMirror(boolean mirror);

    int setRenderRotation(V2TXLiveDef.V2TXLiveRotation rotation);

    int startCamera(boolean frontCamera);

    int stopCamera();

    int startMicrophone();

    int stopMicrophone();

    int startVirtualCamera(Bitmap image);

    int stopVirtualCamera();

    int startScreenCapture();

    int stopScreenCapture();

    int pauseAudio();

    int resumeAudio();

    int pauseVideo();

    int resumeVideo();

    int startPush(String url);

    int stopPush();

    int isPushing();

    int setAudioQuality(V2TXLiveDef.V2TXLiveAudioQuality quality);

    int setVideoQuality(V2TXLiveDef.V2TXLiveVideoEncoderParam param);

    int snapshot();

    int setWatermark(Bitmap image, float x, float y, float scale);

    int enableVolumeEvaluation(int intervalMs);

    int setMixTranscodingConfig(V2TXLiveDef.V2TXLiveTranscodingConfig config);

    int sendSeiMessage(int payloadType, byte[] data);
}
