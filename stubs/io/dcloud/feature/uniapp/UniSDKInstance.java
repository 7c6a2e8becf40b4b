package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * Stand-in for the uni-app SDK's instance (the host program, not served by any registry): it
 * only holds the Context that the host runs the plug-ins in.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
