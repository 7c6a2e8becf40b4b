package com.tencent.liteav.beauty;

import android.graphics.Bitmap;

/**
 * Stand-in for the Tencent media SDK's beauty filter manager (a media engine that no registry
 * serves). The stand-in draws no video, so the settings change no picture.
 */
public class TXBeautyManager {
    public void setBeautyStyle(int style) {
    }

    public void setBeautyLevel(float level) {
    }

    public void setWhitenessLevel(float level) {
    }

    public void setRuddyLevel(float level) {
    }

    public void setFilter(Bitmap image) {
    }

    public void setFilterStrength(float strength) {
    }

    public void enableSharpnessEnhancement(boolean enable) {
    }
}
