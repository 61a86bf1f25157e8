package com.dallavan.screenrecorder.listener;

import android.graphics.Typeface;

/**
 * Interface that provides TextView tuning actions
 */
public interface TextStyleListener {
    void setFont(Typeface typeface);

    void setTextAlpha(int progress);

    void setShadowColor(int color);

    void setOutlineColor(int color);

    void setText(String newText);

    void setBackgroundColor(int color);

    /**
     * The reset methods take no argument, so each implementation decides which default it
     * restores.
     */
    void resetFont();

    void setFontSize(int size);

    void resetColor();

    void setStrokeWidth(int width);

    void resetShadow();

    void setShadowRadius(int blur);

    void resetOutline();

    void setOutlineWidth(int width);

    void resetBackground();

    void setBackgroundAlpha(int alpha);

    void setRotation(int rotation);

    void setOpacity(int opacity);

    void setSkew(int skew);
}
