package com.taobao.weex;

/** Stand-in for Weex's engine (the host program, not served by any registry): the module base. */
public class WXSDKEngine {

    /** A module that the host destroys with its instance; the host sets mWXSDKInstance. */
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
