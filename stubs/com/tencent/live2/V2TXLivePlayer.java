/*
 * V2TXLivePlayerImpl implements these calls; isPlaying answers an int, 1 while playing, else 0.
 */
package com.tencent.live2;

import com.tencent.rtmp.ui.TXCloudVideoView;

/** Stand-in for the Tencent live SDK's player: the calls the live plug-in makes (0 is success). */
public interface V2TXLivePlayer {
    void setObserver(V2TXLivePlayerObserver observer);

    int setRenderView(TXCloudVideoView view);

    int setRenderRotation(V2TXLiveDef.V2TXLiveRotation rotation);

    int setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode mode);

    int startPlay(String url);

    int stopPlay();

    int isPlaying();

    int pauseAudio();

    int resumeAudio();

    int pauseVideo();

    int resumeVideo();

    int setPlayoutVolume(int volume);

    int setCacheParams(float minTime, float maxTime);

    int enableVolumeEvaluation(int intervalMs);

    int snapshot();

    int enableReceiveSeiMessage(boolean enable, int payloadType);

    void showDebugView(boolean isShow);
}
