package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Tencent media SDK's video view (a media engine, not served by any registry): a
 * plain view that the plug-ins place on screen; no video is drawn in it.
 */
public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }

    /**
     * Only drops the child views here. The real view also releases its video rendering.
     */
    public void onDestroy() {
        removeAllViews();
    }
}
