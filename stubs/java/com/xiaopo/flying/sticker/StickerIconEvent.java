// Stand-in for the flying.sticker library's icon event: a touch down, b move, c up on a sticker icon.
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

public interface StickerIconEvent {
    default void a(StickerView view, MotionEvent event) {
    }

    default void b(StickerView view, MotionEvent event) {
    }

    default void c(StickerView view, MotionEvent event) {
    }
}
