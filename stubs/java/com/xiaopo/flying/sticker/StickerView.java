// Stand-in for the flying.sticker library's StickerView: a FrameLayout drawing stickers over its child; touch
// selects and moves them, the icons around the selected one get the touches that start on them.
// setShowIcons(boolean) shows icons and border, setLocked(boolean) locks touch, setConstrained(boolean) keeps the
// centre inside the view.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends FrameLayout {
    public interface OnStickerOperationListener {
        void onStickerAdded(Sticker sticker);

        void onStickerClicked(Sticker sticker);

        void onStickerDeleted(Sticker sticker);

        void onStickerDragFinished(Sticker sticker);

        void onStickerTouchedDown(Sticker sticker);

        void onStickerZoomFinished(Sticker sticker);

        void onStickerFlipped(Sticker sticker);

        void onStickerDoubleTapped(Sticker sticker);
    }

    private final List<Sticker> stickers = new ArrayList<>();
    /**
     * The list starts empty, so no corner icons show until setIcons is called; the library's view
     * sets up its delete, zoom and flip icons when it is built.
     */
    private List<BitmapStickerIcon> icons = new ArrayList<>();
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix downMatrix = new Matrix();
    private final float radius = 12 * getResources().getDisplayMetrics().density;
    private final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private boolean showIcons = true, locked, constrained, moved;
    private Sticker current;
    private BitmapStickerIcon touchedIcon;
    private OnStickerOperationListener listener;
    private float downX, downY;
    private PointF mid;
    private long lastClick;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        border.setColor(Color.WHITE);
        border.setStrokeWidth(2);
    }

    public void setShowIcons(boolean show) {
        showIcons = show;
        invalidate();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    public void setIcons(List<BitmapStickerIcon> icons) {
        this.icons = icons;
        invalidate();
    }

    /** Adds the sticker centred in the view and selects it. */
    public void addSticker(Sticker sticker) {
        // Only moves the sticker to the centre. The library also scales it to fit the view, and
        // before layout it waits until the view is laid out. Here an unlaid view has width and
        // height 0, so the sticker's centre lands on the top-left corner.
        sticker.getMatrix().setTranslate((getWidth() - sticker.getWidth()) / 2f, (getHeight() - sticker.getHeight()) / 2f);
        stickers.add(sticker);
        current = sticker;
        invalidate();
        if (listener != null) listener.onStickerAdded(sticker);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Sticker s : stickers) s.draw(canvas);
        if (!showIcons || current == null) return;
        PointF[] c = {iconPoint(0), iconPoint(1), iconPoint(3), iconPoint(2)};
        for (int i = 0; i < 4; i++) canvas.drawLine(c[i].x, c[i].y, c[(i + 1) % 4].x, c[(i + 1) % 4].y, border);
        for (BitmapStickerIcon icon : icons) {
            PointF p = iconPoint(icon.position);
            icon.drawable.setBounds((int) (p.x - radius), (int) (p.y - radius), (int) (p.x + radius), (int) (p.y + radius));
            icon.drawable.draw(canvas);
        }
    }

    private PointF iconPoint(int position) {
        return current.map(position % 2 == 1 ? current.getWidth() : 0, position > 1 ? current.getHeight() : 0);
    }

    private BitmapStickerIcon findIcon(float x, float y) {
        if (showIcons && current != null) {
            for (BitmapStickerIcon icon : icons) {
                PointF p = iconPoint(icon.position);
                if (Math.hypot(p.x - x, p.y - y) <= radius * 1.5) return icon;
            }
        }
        return null;
    }

    private Sticker findSticker(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) if (stickers.get(i).contains(x, y)) return stickers.get(i);
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return !locked && e.getActionMasked() == MotionEvent.ACTION_DOWN
                && (findIcon(e.getX(), e.getY()) != null || findSticker(e.getX(), e.getY()) != null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        // Only one pointer is handled: a second finger's pointer actions fall to the default
        // branch and are ignored, where the library zooms and turns the sticker with two fingers.
        switch (locked ? -1 : e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedIcon = findIcon(x, y);
                if (touchedIcon == null) {
                    Sticker s = findSticker(x, y);
                    if (s == null) return false;
                    current = s;
                    if (listener != null) listener.onStickerTouchedDown(s);
                }
                downX = x;
                downY = y;
                moved = false;
                downMatrix.set(current.getMatrix());
                mid = current.getMappedCenterPoint();
                if (touchedIcon != null) touchedIcon.iconEvent.onActionDown(this, e);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchedIcon != null) {
                    touchedIcon.iconEvent.onActionMove(this, e);
                } else if (current != null) {
                    moved |= Math.hypot(x - downX, y - downY) > slop;
                    current.getMatrix().set(downMatrix);
                    current.getMatrix().postTranslate(x - downX, y - downY);
                    if (constrained) {
                        PointF c = current.getMappedCenterPoint();
                        current.getMatrix().postTranslate(Math.max(0, Math.min(getWidth(), c.x)) - c.x,
                                Math.max(0, Math.min(getHeight(), c.y)) - c.y);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchedIcon != null) {
                    touchedIcon.iconEvent.onActionUp(this, e);
                } else if (current != null && listener != null) {
                    if (moved) listener.onStickerDragFinished(current);
                    else if (e.getEventTime() - lastClick < ViewConfiguration.getDoubleTapTimeout()) listener.onStickerDoubleTapped(current);
                    else listener.onStickerClicked(current);
                    if (!moved) lastClick = e.getEventTime();
                }
                touchedIcon = null;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    void removeCurrent() {
        Sticker s = current;
        if (s == null) return;
        stickers.remove(s);
        current = null;
        invalidate();
        if (listener != null) listener.onStickerDeleted(s);
    }

    void zoomAndRotate(MotionEvent e) {
        float d0 = (float) Math.hypot(downX - mid.x, downY - mid.y), d = (float) Math.hypot(e.getX() - mid.x, e.getY() - mid.y);
        if (current == null || d0 == 0) return;
        double turn = Math.atan2(e.getY() - mid.y, e.getX() - mid.x) - Math.atan2(downY - mid.y, downX - mid.x);
        current.getMatrix().set(downMatrix);
        current.getMatrix().postScale(d / d0, d / d0, mid.x, mid.y);
        current.getMatrix().postRotate((float) Math.toDegrees(turn), mid.x, mid.y);
    }

    void zoomFinished() {
        if (current != null && listener != null) listener.onStickerZoomFinished(current);
    }

    void flipCurrent() {
        if (current == null) return;
        current.getMatrix().preScale(-1, 1, current.getWidth() / 2f, current.getHeight() / 2f);
        invalidate();
        if (listener != null) listener.onStickerFlipped(current);
    }
}
