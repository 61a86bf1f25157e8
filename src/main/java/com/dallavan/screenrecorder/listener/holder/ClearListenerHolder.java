/*
 * A singleton, created lazily and shared across the process, that holds one OnFinishListener.
 * setListener replaces any earlier listener, and getListener returns null until one is set.
 */
package com.dallavan.screenrecorder.listener.holder;

import com.dallavan.screenrecorder.listener.OnFinishListener;

public class ClearListenerHolder {
    private static ClearListenerHolder instance;

    private OnFinishListener listener;

    private ClearListenerHolder() {
    }

    public static ClearListenerHolder getInstance() {
        // Built on the first call, and the same instance is returned after that.
        if (instance == null) {
            instance = new ClearListenerHolder();
        }
        return instance;
    }

    public void setListener(OnFinishListener listener) {
        this.listener = listener;
    }

    public OnFinishListener getListener() {
        return listener;
    }
}
