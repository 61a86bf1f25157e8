// Stand-in for the flying.sticker library's TextSticker: setLineSpacing(add, multiplier), setBackgroundColor(int)
// fills behind the text, resizeText() resizes the sticker to its text.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextSticker extends Sticker {
    private static final int PAD = 8;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private float spacingAdd, spacingMult = 1;
    private int alpha = 255, color = Color.BLACK, background, width, height;

    public TextSticker(Context context) {
        paint.setTextSize(20 * context.getResources().getDisplayMetrics().scaledDensity);
        resizeText();
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    public void setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
    }

    public int getBackgroundColor() {
        return background;
    }

    public void setBackgroundColor(int color) {
        background = color;
    }

    public void setLineSpacing(float add, float mult) {
        spacingAdd = add;
        spacingMult = mult;
    }

    public TextPaint getTextPaint() {
        return paint;
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    public void setTextColor(int color) {
        this.color = color;
    }

    /**
     * Keeps the text size and fits the sticker to its text, the other way round from the library,
     * which keeps the sticker's size and grows or shrinks the text size to fit it.
     */
    public void resizeText() {
        float max = 1;
        for (String line : text.split("\n", -1)) max = Math.max(max, paint.measureText(line));
        width = (int) Math.ceil(max) + 2 * PAD;
        height = layout().getHeight() + 2 * PAD;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    private StaticLayout layout() {
        return new StaticLayout(text, paint, width - 2 * PAD, alignment, spacingMult, spacingAdd, false);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(getMatrix());
        if (background != 0) {
            Paint p = new Paint();
            p.setColor(background);
            canvas.drawRect(0, 0, width, height, p);
        }
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        canvas.translate(PAD, PAD);
        layout().draw(canvas);
        canvas.restore();
    }
}
