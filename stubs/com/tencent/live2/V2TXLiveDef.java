/*
 * Only data: enums for the choices the pusher and player take or report, and classes of unchecked
 * public fields.
 */
package com.tencent.live2;

import java.util.ArrayList;

/**
 * Stand-in for the Tencent live SDK's definitions (a media engine that no registry serves): the
 * enums and parameter classes that the live plug-in uses.
 */
public class V2TXLiveDef {
    public enum V2TXLiveMode { TXLiveMode_RTMP, TXLiveMode_RTC }

    public enum V2TXLivePushStatus {
        V2TXLivePushStatusDisconnected, V2TXLivePushStatusConnecting,
        V2TXLivePushStatusConnectSuccess, V2TXLivePushStatusReconnecting
    }

    public enum V2TXLivePlayStatus {
        V2TXLivePlayStatusStopped, V2TXLivePlayStatusPlaying, V2TXLivePlayStatusLoading
    }

    public enum V2TXLiveStatusChangeReason {
        V2TXLiveStatusChangeReasonInternal, V2TXLiveStatusChangeReasonBufferingBegin,
        V2TXLiveStatusChangeReasonBufferingEnd, V2TXLiveStatusChangeReasonLocalStarted,
        V2TXLiveStatusChangeReasonLocalStopped, V2TXLiveStatusChangeReasonRemoteStarted,
        V2TXLiveStatusChangeReasonRemoteStopped
    }

    public enum V2TXLiveMirrorType {
        V2TXLiveMirrorTypeAuto, V2TXLiveMirrorTypeEnable, V2TXLiveMirrorTypeDisable
    }

    public enum V2TXLiveRotation {
        V2TXLiveRotation0, V2TXLiveRotation90, V2TXLiveRotation180, V2TXLiveRotation270
    }

    public enum V2TXLiveFillMode { V2TXLiveFillModeFit, V2TXLiveFillModeFill }

    public enum V2TXLiveAudioQuality {
        V2TXLiveAudioQualityDefault, V2TXLiveAudioQualitySpeech, V2TXLiveAudioQualityMusic
    }

    public enum V2TXLiveVideoResolution {
        V2TXLiveVideoResolution160x160, V2TXLiveVideoResolution270x270, V2TXLiveVideoResolution480x480,
        V2TXLiveVideoResolution320x240, V2TXLiveVideoResolution480x360, V2TXLiveVideoResolution640x480,
        V2TXLiveVideoResolution320x180, V2TXLiveVideoResolution480x270, V2TXLiveVideoResolution640x360,
        V2TXLiveVideoResolution960x540, V2TXLiveVideoResolution1280x720, V2TXLiveVideoResolution1920x1080
    }

    public enum V2TXLiveVideoResolutionMode {
        V2TXLiveVideoResolutionModeLandscape, V2TXLiveVideoResolutionModePortrait
    }

    public enum V2TXLiveMixInputType {
        V2TXLiveMixInputTypeAudioVideo, V2TXLiveMixInputTypePureVideo, V2TXLiveMixInputTypePureAudio
    }

    public static class V2TXLiveVideoEncoderParam {
        public V2TXLiveVideoResolution videoResolution;
        public V2TXLiveVideoResolutionMode videoResolutionMode;
        public int videoFps;
        public int videoBitrate;
        public int minVideoBitrate;

        /**
         * Sets only the resolution, unlike the SDK's constructor, which also fills defaults. Here
         * videoResolutionMode stays null, so V2TXLivePusherImpl.setVideoQuality answers -2 until
         * it is set.
         */
        public V2TXLiveVideoEncoderParam(V2TXLiveVideoResolution resolution) {
            videoResolution = resolution;
        }
    }

    public static class V2TXLiveMixStream {
        public String userId;
        public String streamId;
        public int x;
        public int y;
        public int width;
        public int height;
        public int zOrder;
        public V2TXLiveMixInputType inputType;
    }

    public static class V2TXLiveTranscodingConfig {
        public int videoWidth;
        public int videoHeight;
        public int videoBitrate;
        public int videoFramerate;
        public int videoGOP;
        public int backgroundColor;
        public String backgroundImage;
        public int audioSampleRate;
        public int audioBitrate;
        public int audioChannels;
        public ArrayList<V2TXLiveMixStream> mixStreams;
    }

    /**
     * Empty, unlike the SDK's classes, which carry statistics and frame data fields.
     */
    public static class V2TXLivePusherStatistics {
    }

    public static class V2TXLivePlayerStatistics {
    }

    public static class V2TXLiveVideoFrame {
    }
}
