package com.dallavan.screenrecorder.helper.manager;

/**
 * Holds the callback through which a new screenshot-folder file (a GIF) reaches the screenshots
 * list. Until that list registers, the callback does nothing.
 */
public class AppManager {
    private static final AppManager INSTANCE = new AppManager();
    private Callback callback = () -> { };

    public static AppManager getInstance() {
        return INSTANCE;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void notifyChanged();
    }
}
