/*
 * A singleton, created lazily and shared across the process, that holds one OnClearListener.
 * setListener replaces any earlier listener, and getListener returns null until one is set.
 */
package com.dallavan.screenrecorder.listener.holder;

import com.dallavan.screenrecorder.listener.OnClearListener;

public class CompleteListenerHolder {
    private static CompleteListenerHolder instance;

    private OnClearListener listener;

    private CompleteListenerHolder() {
    }

    public static CompleteListenerHolder getInstance() {
        // Built on the first call, and the same instance is returned after that.
        if (instance == null) {
            instance = new CompleteListenerHolder();
        }

        return instance;
    }

    public void setListener(OnClearListener listener) {
        this.listener = listener;
    }

    public OnClearListener getListener() {
        return listener;
    }
}
