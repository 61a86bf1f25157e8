// Stand-in for the flying.sticker library's Sticker: an item drawn through its Matrix getMatrix().
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

public abstract class Sticker {
    private final Matrix matrix = new Matrix();

    public abstract int getAlpha();

    public abstract int getHeight();

    public abstract int getWidth();

    public abstract void draw(Canvas canvas);

    public Matrix getMatrix() {
        return matrix;
    }

    /** The centre on screen. */
    public PointF getMappedCenterPoint() {
        return map(getWidth() / 2f, getHeight() / 2f);
    }

    PointF map(float x, float y) {
        float[] p = {x, y};
        matrix.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p[0] >= 0 && p[1] >= 0 && p[0] <= getWidth() && p[1] <= getHeight();
    }
}
