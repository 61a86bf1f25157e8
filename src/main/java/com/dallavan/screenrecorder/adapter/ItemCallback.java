/*
 * Declares a callback that takes an int index and returns Void.
 */
package com.dallavan.screenrecorder.adapter;

public interface ItemCallback {
    Void onItemIndex(int i);
}
