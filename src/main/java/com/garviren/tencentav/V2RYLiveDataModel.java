/*
 * Maps between the JS layer's integer codes and the enums of the Tencent V2TXLive streaming SDK
 * and its audio-effect and device managers. Methods that turn a JS integer into an SDK enum return
 * null for any integer outside their table. Methods that turn an SDK enum into an int code return
 * -1 for an unlisted or null enum. jsImage writes a bitmap under docPath, so setPath must run
 * first; otherwise string concatenation makes the path begin with "null". One lazily created
 * instance is shared through getInstance, so the path set on it is seen by every caller.
 */
package com.garviren.tencentav;

import android.graphics.Bitmap;

import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.live2.V2TXLiveDef;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class V2RYLiveDataModel {

    public static V2RYLiveDataModel instance;

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static V2RYLiveDataModel getInstance() {
        if (instance == null) {
            instance = new V2RYLiveDataModel();
        }

        return instance;
    }

    private String docPath;
    /**
     * Only records the directory. jsImage creates any missing folders itself when it writes a
     * file.
     */
    public void setPath(String path) {
        this.docPath = path;
    }

    /**
     * Code 0 selects RTMP and 1 selects RTC. Any other code yields null, which is returned to the
     * caller unchanged.
     */
    public V2TXLiveDef.V2TXLiveMode hyLiveModel(int mode) {
        V2TXLiveDef.V2TXLiveMode to = null;
        if (mode == 0) {
            to = V2TXLiveDef.V2TXLiveMode.TXLiveMode_RTMP;
        } else if (mode == 1) {
            to = V2TXLiveDef.V2TXLiveMode.TXLiveMode_RTC;
        }

        return to;
    }

    /**
     * Gives 0 for disconnected, 1 for connecting, 2 for connected and 3 for reconnecting. The
     * comparisons are by enum identity, so a null status falls through to -1.
     */
    int jsPushStatus(V2TXLiveDef.V2TXLivePushStatus status) {
        int to = -1;

        if (V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusDisconnected == status) {
            to = 0;
        } else if (V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusConnecting == status) {
            to = 1;
        } else if (V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusConnectSuccess == status) {
            to = 2;
        } else if (V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusReconnecting == status) {
            to = 3;
        }

        return to;
    }

    /**
     * Code 0 is auto, 1 is mirror on and 2 is mirror off; other codes give null.
     */
    public V2TXLiveDef.V2TXLiveMirrorType hyMirrorType(int type) {
        V2TXLiveDef.V2TXLiveMirrorType to = null;
        if (type == 0) {
            to = V2TXLiveDef.V2TXLiveMirrorType.V2TXLiveMirrorTypeAuto;
        } else if (type == 1) {
            to = V2TXLiveDef.V2TXLiveMirrorType.V2TXLiveMirrorTypeEnable;
        } else if (type == 2) {
            to = V2TXLiveDef.V2TXLiveMirrorType.V2TXLiveMirrorTypeDisable;
        }

        return to;
    }

    /**
     * Codes 0 to 3 step by quarter turns, so 2 gives the 180-degree constant. Unlike the VOD
     * player model, this returns an enum rather than degrees.
     */
    public V2TXLiveDef.V2TXLiveRotation hyRenderRotation(int rotation) {
        V2TXLiveDef.V2TXLiveRotation to = null;
        if (rotation == 0) {
            to = V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation0;
        } else if (rotation == 1) {
            to = V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation90;
        } else if (rotation == 2) {
            to = V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation180;
        } else if (rotation == 3) {
            to = V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation270;
        }

        return to;
    }

    /**
     * Package-private, like several mappers here, so only classes in this package can call it.
     * Code 0 is default, 1 is speech and 2 is music.
     */
    V2TXLiveDef.V2TXLiveAudioQuality hyAudioQuality(int quality) {
        V2TXLiveDef.V2TXLiveAudioQuality to = null;
        if (quality == 0) {
            to = V2TXLiveDef.V2TXLiveAudioQuality.V2TXLiveAudioQualityDefault;
        } else if (quality == 1) {
            to = V2TXLiveDef.V2TXLiveAudioQuality.V2TXLiveAudioQualitySpeech;
        } else if (quality == 2) {
            to = V2TXLiveDef.V2TXLiveAudioQuality.V2TXLiveAudioQualityMusic;
        }

        return to;
    }

    /**
     * Codes are not ordered by size: 0 to 2 are square, 3 to 5 are 4:3, and 6 to 11 are 16:9. For
     * example, 10 gives 1280x720. A code below 0 or above 11 matches no case and returns null.
     */
    public V2TXLiveDef.V2TXLiveVideoResolution hyVideoResolution(int resolution ) {
        V2TXLiveDef.V2TXLiveVideoResolution to = null;
        switch (resolution) {
            case 0:
                to = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution160x160;
                break;
            case 1:
                to = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution270x270;
                break;
            case 2:
                to = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution480x480;
                break;
            case 3:
                to = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution320x240;
                break;
            case 4:
                to = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution480x360;
                break;
            case 5:
                to = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution640x480;
                break;
            case 6:
                to = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution320x180;
                break;
            case 7:
                to = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution480x270;
                break;
            case 8:
                to = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution640x360;
                break;
            case 9:
                to = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution960x540;
                break;
            case 10:
                to = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution1280x720;
                break;
            case 11:
                to = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution1920x1080;
                break;
        }

        return to;
    }

    /**
     * Code 0 selects portrait and 1 selects landscape; anything else gives null.
     */
    V2TXLiveDef.V2TXLiveVideoResolutionMode hyVideoResolutionMode(int mode) {
        V2TXLiveDef.V2TXLiveVideoResolutionMode to = null;
        if (mode == 0) {
            to = V2TXLiveDef.V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModePortrait;
        } else if (mode == 1) {
            to = V2TXLiveDef.V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModeLandscape;
        }

        return to;
    }

    /**
     * Code 0 mixes audio and video, 1 is video only and 2 is audio only.
     */
    V2TXLiveDef.V2TXLiveMixInputType hyMixInputType(int type) {
        V2TXLiveDef.V2TXLiveMixInputType to = null;
        if (type == 0) {
            to = V2TXLiveDef.V2TXLiveMixInputType.V2TXLiveMixInputTypeAudioVideo;
        } else if (type == 1) {
            to = V2TXLiveDef.V2TXLiveMixInputType.V2TXLiveMixInputTypePureVideo;
        } else if (type == 2) {
            to = V2TXLiveDef.V2TXLiveMixInputType.V2TXLiveMixInputTypePureAudio;
        }

        return to;
    }

    /**
     * Codes 0 to 6 map one-to-one onto the numbered reverb constants; for example, 3 gives
     * TXLiveVoiceReverbType_3. There is no default case, so 7 or higher returns null.
     */
    public TXAudioEffectManager.TXVoiceReverbType hyVoiceReverbType(int type) {
        TXAudioEffectManager.TXVoiceReverbType to = null;
        switch (type) {
            case 0:
                to = TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_0;
                break;
            case 1:
                to = TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_1;
                break;
            case 2:
                to = TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_2;
                break;
            case 3:
                to = TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_3;
                break;
            case 4:
                to = TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_4;
                break;
            case 5:
                to = TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_5;
                break;
            case 6:
                to = TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_6;
                break;
        }

        return to;
    }

    /**
     * Uses the same pattern with twelve changer constants for codes 0 to 11; any other value
     * leaves the result null.
     */
    public TXAudioEffectManager.TXVoiceChangerType hyVoiceChangeType(int type) {
        TXAudioEffectManager.TXVoiceChangerType to = null;

        switch (type) {
            case 0:
                to = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_0;
                break;
            case 1:
                to = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_1;
                break;
            case 2:
                to = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_2;
                break;
            case 3:
                to = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_3;
                break;
            case 4:
                to = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_4;
                break;
            case 5:
                to = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_5;
                break;
            case 6:
                to = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_6;
                break;
            case 7:
                to = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_7;
                break;
            case 8:
                to = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_8;
                break;
            case 9:
                to = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_9;
                break;
            case 10:
                to = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_10;
                break;
            case 11:
                to = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_11;
                break;
        }

        return to;
    }

    /**
     * Code 0 is automatic, 1 is VoIP and 2 is media volume; other codes give null.
     */
    TXDeviceManager.TXSystemVolumeType hyDeviceSystemVolumeType(int type) {
        TXDeviceManager.TXSystemVolumeType to = null;
        if (type == 0) {
            to = TXDeviceManager.TXSystemVolumeType.TXSystemVolumeTypeAuto;
        } else if (type == 1) {
            to = TXDeviceManager.TXSystemVolumeType.TXSystemVolumeTypeVOIP;
        } else if (type == 2) {
            to = TXDeviceManager.TXSystemVolumeType.TXSystemVolumeTypeMedia;
        }

        return to;
    }

    /**
     * Only two routes are mapped: 0 is speakerphone and 1 is earpiece.
     */
    TXDeviceManager.TXAudioRoute hyDeviceAudioRoute(int type) {
        TXDeviceManager.TXAudioRoute to = null;
        if (type == 0) {
            to = TXDeviceManager.TXAudioRoute.TXAudioRouteSpeakerphone;
        } else if (type == 1) {
            to = TXDeviceManager.TXAudioRoute.TXAudioRouteEarpiece;
        }

        return to;
    }

    /**
     * Gives 0 for stopped, 1 for playing and 2 for loading. These codes do not line up with
     * jsPushStatus, where 0 means disconnected and 1 means connecting.
     */
    int jsPlayStatus(V2TXLiveDef.V2TXLivePlayStatus status) {
        int to = -1;
        if (V2TXLiveDef.V2TXLivePlayStatus.V2TXLivePlayStatusStopped == status) {
            to = 0;
        } else if (V2TXLiveDef.V2TXLivePlayStatus.V2TXLivePlayStatusPlaying == status) {
            to = 1;
        } else if (V2TXLiveDef.V2TXLivePlayStatus.V2TXLivePlayStatusLoading == status) {
            to = 2;
        }

        return to;
    }

    /**
     * Seven reasons map to 0 through 6 in this order: internal, buffering begin, buffering end,
     * local start, local stop, remote start and remote stop. An unlisted or null reason gives -1.
     */
    int jStatusChangeReason(V2TXLiveDef.V2TXLiveStatusChangeReason reason) {
        int to = -1;
        if (V2TXLiveDef.V2TXLiveStatusChangeReason.V2TXLiveStatusChangeReasonInternal == reason) {
            to = 0;
        } else if (V2TXLiveDef.V2TXLiveStatusChangeReason.V2TXLiveStatusChangeReasonBufferingBegin == reason) {
            to = 1;
        } else if (V2TXLiveDef.V2TXLiveStatusChangeReason.V2TXLiveStatusChangeReasonBufferingEnd == reason) {
            to = 2;
        } else if (V2TXLiveDef.V2TXLiveStatusChangeReason.V2TXLiveStatusChangeReasonLocalStarted == reason) {
            to = 3;
        } else if (V2TXLiveDef.V2TXLiveStatusChangeReason.V2TXLiveStatusChangeReasonLocalStopped == reason) {
            to = 4;
        } else if (V2TXLiveDef.V2TXLiveStatusChangeReason.V2TXLiveStatusChangeReasonRemoteStarted == reason) {
            to = 5;
        } else if (V2TXLiveDef.V2TXLiveStatusChangeReason.V2TXLiveStatusChangeReasonRemoteStopped == reason) {
            to = 6;
        }

        return to;
    }

    /**
     * Code 0 selects the Fit mode and 1 selects Fill; other codes give null.
     */
    V2TXLiveDef.V2TXLiveFillMode hyFillMode(int mode) {
        V2TXLiveDef.V2TXLiveFillMode to = null;
        if (mode == 0) {
            to = V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFit;
        } else if (mode == 1) {
            to = V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFill;
        }

        return to;
    }

    // 保存图片
    String jsImage(Bitmap img, String name) {
        // The name may include subfolders: "snap/a.jpg" gets its snap folder created first, and
        // any file already at that path is deleted before writing.
        String path = docPath + "/" + name;
        File file = new File(path);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            // Extension is the text after the last dot, matched without case, so "a.JPEG" and
            // "a.jpg" give JPEG; any other extension gives PNG.
            String ex = name.substring(name.lastIndexOf(".")+1);
            // If the name has no dot, lastIndexOf gives -1 and the whole name becomes the
            // extension, so "shot" is saved as PNG.
            Bitmap.CompressFormat format = null;
            if (ex.equalsIgnoreCase("jpeg") || ex.equalsIgnoreCase("jpg")) {
                format = Bitmap.CompressFormat.JPEG;
            } else {
                format = Bitmap.CompressFormat.PNG;
            }
            // For JPEG, 100 is the highest quality setting; PNG is lossless and ignores this
            // value.
            img.compress(format, 100, out);
            out.flush();

            // Returns "_doc/" plus the name rather than the absolute path. An IOException while
            // opening or writing is printed and turns into an empty string.
            return "_doc/" + name;
        } catch (IOException e) {
            e.printStackTrace();

            return "";
        }
    }

    // Beauty style indices 0..2 are passed through unchanged
    int hyBeautyStyle(int style) {
        // Returns an int rather than an enum, and gives -1 for an unknown style where the enum
        // mappers here give null.
        int to = -1;
        if (style == 0) {
            to = 0;
        } else if (style == 1) {
            to = 1;
        } else if (style == 2) {
            to = 2;
        }

        return to;
    }

}
