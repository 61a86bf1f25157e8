package com.dallavan.screenrecorder.listener.sticker;

import android.view.MotionEvent;

import com.xiaopo.flying.sticker.StickerIconEvent;
import com.xiaopo.flying.sticker.StickerView;

/**
 * An icon handler whose only effect is in c, which forwards to an OnStickerActionListener. a and b
 * do nothing.
 */
public class StickerActionListener implements StickerIconEvent {

    public OnStickerActionListener actionListener;
    private String label = null;

    @Override
    public void a(StickerView stickerView, MotionEvent event) {

    }


    @Override
    public void b(StickerView stickerView, MotionEvent event) {

    }

    @Override
    public void c(StickerView stickerView, MotionEvent event) {
        // With no listener set, c does nothing.
        if (actionListener != null)
            actionListener.onAction();
    }

    /**
     * Returns this so the result can be passed straight to code expecting a StickerIconEvent.
     */
    public StickerIconEvent setActionListener(OnStickerActionListener listener) {
        this.actionListener = listener;
        return this;
    }

    public interface OnStickerActionListener {
        void onAction();
    }
}
