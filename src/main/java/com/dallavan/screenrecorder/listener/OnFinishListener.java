/*
 * A single callback, onFinish, which takes no arguments and returns nothing.
 */
package com.dallavan.screenrecorder.listener;

public interface OnFinishListener {
    void onFinish();
}
