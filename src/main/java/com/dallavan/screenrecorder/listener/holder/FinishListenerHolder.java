/*
 * A singleton, created lazily and shared across the process, that holds one OnCompleteListener.
 * setListener replaces any earlier listener, and getListener returns null until one is set.
 */
package com.dallavan.screenrecorder.listener.holder;

import com.dallavan.screenrecorder.listener.OnCompleteListener;

public class FinishListenerHolder {
    private static FinishListenerHolder instance;

    private OnCompleteListener listener;

    private FinishListenerHolder() {
    }

    public static FinishListenerHolder getInstance() {
        // Built on the first call, and the same instance is returned after that.
        if (instance == null) {
            instance = new FinishListenerHolder();
        }
        return instance;
    }

    public void setListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    public OnCompleteListener getListener() {
        return listener;
    }
}
