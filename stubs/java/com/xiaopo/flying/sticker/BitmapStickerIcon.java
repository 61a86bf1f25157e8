// Stand-in for the flying.sticker library's BitmapStickerIcon: a drawable at a corner of the selected sticker
// (position LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM or RIGHT_BOTOM, the library's spelling) with the event its touches go to.
package com.xiaopo.flying.sticker;

import android.graphics.drawable.Drawable;

public class BitmapStickerIcon {
    public static final int LEFT_TOP = 0;
    public static final int RIGHT_TOP = 1;
    public static final int LEFT_BOTTOM = 2;
    public static final int RIGHT_BOTOM = 3;

    final Drawable drawable;
    final int position;
    StickerIconEvent iconEvent = new StickerIconEvent() {
    };

    public BitmapStickerIcon(Drawable drawable, int position) {
        this.drawable = drawable;
        this.position = position;
    }

    public void setIconEvent(StickerIconEvent iconEvent) {
        this.iconEvent = iconEvent;
    }
}
