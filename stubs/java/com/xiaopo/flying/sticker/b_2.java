// Stand-in for the flying.sticker library's BitmapStickerIcon: a drawable at a corner of the selected sticker
// (position 0 left-top, 1 right-top, 2 left-bottom, 3 right-bottom) with the event its touches go to.
package com.xiaopo.flying.sticker;

import android.graphics.drawable.Drawable;

public class b_2 {
    final Drawable drawable;
    final int position;
    StickerIconEvent event = new StickerIconEvent() {
    };

    public b_2(Drawable drawable, int position) {
        this.drawable = drawable;
        this.position = position;
    }

    public void a(StickerIconEvent event) {
        this.event = event;
    }
}
