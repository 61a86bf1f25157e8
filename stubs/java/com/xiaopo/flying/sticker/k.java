// Stand-in for the flying.sticker library's Sticker: an item drawn through its Matrix o(); h() alpha, k() height.
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

public abstract class k {
    private final Matrix matrix = new Matrix();

    public abstract int h();

    public abstract int k();

    public abstract int width();

    public abstract void draw(Canvas canvas);

    public Matrix o() {
        return matrix;
    }

    /** The centre on screen. */
    public PointF u() {
        return map(width() / 2f, k() / 2f);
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
        return p[0] >= 0 && p[1] >= 0 && p[0] <= width() && p[1] <= k();
    }
}
