package com.taobao.weex.bridge;

/** Stand-in for Weex's JS callback (the host program): the host implements it. */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
