package com.tencent.liteav.device;

/**
 * Stand-in for the Tencent media SDK's device manager (a media engine that no registry serves). It
 * drives no camera or audio device: it keeps the camera facing (front by default) and autofocus,
 * takes zoom ratios from 1 to its stand-in camera's maximum of 5, has a torch on the back camera
 * only, and answers -2 for a missing choice, otherwise 0.
 */
public class TXDeviceManager {
    private static final float MAX_ZOOM_RATIO = 5f;
    private boolean front = true;
    private boolean autoFocus = true;

    public enum TXSystemVolumeType { TXSystemVolumeTypeAuto, TXSystemVolumeTypeMedia, TXSystemVolumeTypeVOIP }

    public enum TXAudioRoute { TXAudioRouteSpeakerphone, TXAudioRouteEarpiece }

    public boolean isFrontCamera() {
        return front;
    }

    public int switchCamera(boolean frontCamera) {
        front = frontCamera;
        return 0;
    }

    public float getCameraZoomMaxRatio() {
        return MAX_ZOOM_RATIO;
    }

    public int setCameraZoomRatio(float ratio) {
        return ratio < 1 || ratio > MAX_ZOOM_RATIO ? -2 : 0;
    }

    public boolean isAutoFocusEnabled() {
        return autoFocus;
    }

    public int enableCameraAutoFocus(boolean enable) {
        autoFocus = enable;
        return 0;
    }

    public int setCameraFocusPosition(int x, int y) {
        return 0;
    }

    public boolean enableCameraTorch(boolean enable) {
        return !enable || !front;
    }

    public int setSystemVolumeType(TXSystemVolumeType type) {
        return type == null ? -2 : 0;
    }

    public int setAudioRoute(TXAudioRoute route) {
        return route == null ? -2 : 0;
    }
}
