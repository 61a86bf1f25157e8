// Stand-in for the flying.sticker library's zoom icon event: dragging scales and turns the sticker about its centre.
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

public class o implements StickerIconEvent {
    @Override
    public void b(StickerView view, MotionEvent event) {
        view.zoomAndRotate(event);
    }

    @Override
    public void c(StickerView view, MotionEvent event) {
        view.zoomFinished();
    }
}
