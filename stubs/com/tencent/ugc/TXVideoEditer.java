package com.tencent.ugc;

import android.content.Context;

/**
 * Stand-in for the Tencent media SDK's video editor (a media engine that no registry serves).
 */
public class TXVideoEditer {
    public TXVideoEditer(Context context) {
    }
}
