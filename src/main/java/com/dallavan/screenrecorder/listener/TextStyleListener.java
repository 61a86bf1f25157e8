/*
 * Covers the changes a text editor can make. The setters take a font, color, alpha progress,
 * spacing, text or background. Align and show methods take no arguments, while rotate, move and
 * zoom take an int amount in each direction.
 */
package com.dallavan.screenrecorder.listener;

import android.graphics.Typeface;

/**
 * Interface that provides TextView tuning actions
 */
public interface TextStyleListener {
    void setFont(Typeface typeface);

    void setTextAlpha(int progress);

    void setTextColor(int color);

    void setLineSpacing(int spacing);

    void setText(String newText);

    void setBackgroundColor(int color);

    void alignLeft();

    void rotateLeft(int value);

    void alignCenter();

    void rotateRight(int value);

    void alignRight();

    void moveUp(int value);

    void showSizeAndSpacing();

    void moveDown(int value);

    void showAlpha();

    void moveLeft(int value);

    void moveRight(int value);

    void zoomIn(int value);

    void zoomOut(int value);
}
