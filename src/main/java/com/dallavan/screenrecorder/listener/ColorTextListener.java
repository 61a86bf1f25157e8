/*
 * Reports a picked color int and a changed text in two separate callbacks.
 */
package com.dallavan.screenrecorder.listener;

import android.support.annotation.ColorInt;

public interface ColorTextListener {
    void onColorChanged(@ColorInt int color);
    void onTextChanged(String newText);
}
