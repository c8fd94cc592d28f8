package io.dcloud.feature.uniapp.common;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for the uni-app runtime's page instance: it holds the page's context and hands each
 * global event to the listener that the host side gives it.
 */
public class UniSDKInstance {
    private final Context context;
    private final BiConsumer<String, Map<String, Object>> globalEventListener;

    public UniSDKInstance(Context context, BiConsumer<String, Map<String, Object>> globalEventListener) {
        this.context = context;
        this.globalEventListener = globalEventListener;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        globalEventListener.accept(eventName, params);
    }
}
