package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's JS callback: invoke hands one answer back to the JS caller.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
