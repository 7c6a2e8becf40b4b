package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app SDK's JS callback (the host program): the host implements it and
 * hands the answer to JS. invoke answers once; invokeAndKeepAlive keeps the callback for more.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
