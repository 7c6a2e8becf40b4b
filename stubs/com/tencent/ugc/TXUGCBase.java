package com.tencent.ugc;

import android.content.Context;

/**
 * Stand-in for the Tencent media SDK's base (a media engine that no registry serves): the SDK's
 * own licence is only stored, never checked here.
 */
public class TXUGCBase {
    private static TXUGCBase instance;
    private String licenceUrl;
    private String licenceKey;

    public static synchronized TXUGCBase getInstance() {
        if (instance == null) {
            instance = new TXUGCBase();
        }
        return instance;
    }

    public void setLicence(Context context, String url, String key) {
        licenceUrl = url;
        licenceKey = key;
    }
}
