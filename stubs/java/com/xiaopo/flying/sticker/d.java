// Stand-in for the flying.sticker library's delete icon event.
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

public class d implements StickerIconEvent {
    @Override
    public void c(StickerView view, MotionEvent event) {
        view.removeCurrent();
    }
}
