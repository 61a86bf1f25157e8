package com.dallavan.screenrecorder.listener.sticker;

import android.view.MotionEvent;

import com.xiaopo.flying.sticker.StickerIconEvent;
import com.xiaopo.flying.sticker.StickerView;

/**
 * An icon handler whose only effect is in onActionUp, which forwards to an OnStickerActionListener.
 * onActionDown and onActionMove do nothing.
 */
public class StickerActionListener implements StickerIconEvent {

    public OnStickerActionListener actionListener;
    private String label = null;

    @Override
    public void onActionDown(StickerView stickerView, MotionEvent event) {

    }


    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {

    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        // With no listener set, onActionUp does nothing.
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
