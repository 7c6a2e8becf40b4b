package com.tencent.liteav.beauty;

import android.graphics.Bitmap;

/**
 * Stand-in for the Tencent media SDK's beauty settings (a media engine that no registry serves):
 * nothing is rendered, so the settings have nothing to act on.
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
}
