package com.taobao.weex;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for Weex's instance (the host program, not served by any registry): it holds the
 * Context, and the host overrides fireGlobalEventCallback to hand global events to JS.
 */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Empty body drops the event; Weex's own instance delivers it to JS listeners.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
    }
}
