// Stand-in for isseiaoki's SimpleCropView: an ImageView showing a centred crop frame of the chosen ratio;
// setCustomRatio(w, h) sets a custom ratio, getCroppedBitmap() cuts the bitmap to that frame (a circle for CIRCLE).
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * There is no touch handling, so the frame is always the largest centred one of the ratio; in
 * SimpleCropView the user can drag and resize the frame, and it also has a FREE mode that this
 * enum lacks.
 */
public class CropImageView extends ImageView {
    public enum CropMode {
        SQUARE(1, 1), RATIO_3_4(3, 4), RATIO_4_3(4, 3), RATIO_9_16(9, 16), RATIO_16_9(16, 9),
        CIRCLE(1, 1), FIT_IMAGE(0, 0), CUSTOM(0, 0);

        final int w, h;

        CropMode(int w, int h) {
            this.w = w;
            this.h = h;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private CropMode mode = CropMode.FIT_IMAGE;
    private float ratioW, ratioH;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    public void setCropMode(CropMode mode) {
        this.mode = mode;
        ratioW = mode.w;
        ratioH = mode.h;
        invalidate();
    }

    public void setCustomRatio(int w, int h) {
        mode = CropMode.CUSTOM;
        ratioW = w;
        ratioH = h;
        invalidate();
    }

    /** The frame in bitmap pixels, or null without a bitmap. */
    public RectF getActualCropRect() {
        if (bitmap == null) return null;
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        float rw = ratioW > 0 ? ratioW : bw, rh = ratioH > 0 ? ratioH : bh;
        float s = Math.min(bw / rw, bh / rh), w = rw * s, h = rh * s;
        return new RectF((bw - w) / 2, (bh - h) / 2, (bw + w) / 2, (bh + h) / 2);
    }

    public Bitmap getCroppedBitmap() {
        RectF r = getActualCropRect();
        if (r == null) return null;
        Bitmap cut = Bitmap.createBitmap(bitmap, (int) r.left, (int) r.top,
                Math.max(1, (int) r.width()), Math.max(1, (int) r.height()));
        if (mode != CropMode.CIRCLE) return cut;
        Bitmap out = Bitmap.createBitmap(cut.getWidth(), cut.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        c.drawOval(new RectF(0, 0, cut.getWidth(), cut.getHeight()), p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(cut, 0, 0, p);
        return out;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF r = getActualCropRect();
        if (r == null) return;
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (mode == CropMode.CIRCLE) outside.addOval(r, Path.Direction.CW);
        else outside.addRect(r, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x88000000);
        canvas.drawPath(outside, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawRect(r, paint);
    }
}
