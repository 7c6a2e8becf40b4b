package com.tencent.rtmp;

import android.content.Context;

/**
 * Stand-in for the Tencent media SDK's base (a media engine that no registry serves): the SDK's own
 * licence is only stored; the stand-in checks nothing against it.
 */
public class TXLiveBase {
    private static TXLiveBase instance;
    private String licenceUrl;
    private String licenceKey;

    public static synchronized TXLiveBase getInstance() {
        if (instance == null) {
            instance = new TXLiveBase();
        }
        return instance;
    }

    public void setLicence(Context context, String url, String key) {
        licenceUrl = url;
        licenceKey = key;
    }
}
