/*
 * A single callback that receives the entered text as one string.
 */
package com.dallavan.screenrecorder.listener;

public interface TextEntryListener {
    void onTextEntered(String text);
}
