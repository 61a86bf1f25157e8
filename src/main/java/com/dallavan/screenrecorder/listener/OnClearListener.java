/*
 * A single callback, onClear, which takes no arguments and returns nothing.
 */
package com.dallavan.screenrecorder.listener;

public interface OnClearListener {
    void onClear();
}
