// Stand-in for the flying.sticker library's flip icon event: mirrors the sticker left to right.
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

public class FlipHorizontallyEvent implements StickerIconEvent {
    @Override
    public void onActionUp(StickerView view, MotionEvent event) {
        view.flipCurrent();
    }
}
