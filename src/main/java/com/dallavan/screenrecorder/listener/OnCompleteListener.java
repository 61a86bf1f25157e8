/*
 * A single callback, onComplete, which takes no arguments and returns nothing.
 */
package com.dallavan.screenrecorder.listener;

public interface OnCompleteListener {
    void onComplete();
}
