// Stand-in for the flying.sticker library's TextSticker: a(String) text, a(int) alpha, b(int) background colour,
// b(float, float) line spacing (add, multiplier), d(int) text colour, f() resizes the sticker to its text.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class n extends k {
    private static final int PAD = 8;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private float spacingAdd, spacingMult = 1;
    private int alpha = 255, color = Color.BLACK, background, width, height;

    public n(Context context) {
        paint.setTextSize(20 * context.getResources().getDisplayMetrics().scaledDensity);
        f();
    }

    public void a(String text) {
        this.text = text;
    }

    public String e() {
        return text;
    }

    public void a(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    public void a(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public int h() {
        return alpha;
    }

    public void a(Layout.Alignment alignment) {
        this.alignment = alignment;
    }

    public int b() {
        return background;
    }

    public void b(int color) {
        background = color;
    }

    public void b(float add, float mult) {
        spacingAdd = add;
        spacingMult = mult;
    }

    public TextPaint c() {
        return paint;
    }

    public float d() {
        return paint.getTextSize();
    }

    public void d(int color) {
        this.color = color;
    }

    public void f() {
        float max = 1;
        for (String line : text.split("\n", -1)) max = Math.max(max, paint.measureText(line));
        width = (int) Math.ceil(max) + 2 * PAD;
        height = layout().getHeight() + 2 * PAD;
    }

    @Override
    public int k() {
        return height;
    }

    @Override
    public int width() {
        return width;
    }

    private StaticLayout layout() {
        return new StaticLayout(text, paint, width - 2 * PAD, alignment, spacingMult, spacingAdd, false);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(o());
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
