// Stand-in for the flying.sticker library's flip icon event: mirrors the sticker left to right.
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

public class g implements StickerIconEvent {
    @Override
    public void c(StickerView view, MotionEvent event) {
        view.flipCurrent();
    }
}
