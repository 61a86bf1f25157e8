/*
 * Reads the video's length once from its metadata and maps each handle's 0..1 progress onto a
 * track inset by one handle width on each side. A press picks the nearer handle, a move clamps it
 * so the left handle never passes the right one, and the listener gets that handle with its
 * progress times the length. onDraw paints the track, the kept span between the handles, and the
 * two handles just outside that span.
 */
package com.dallavan.screenrecorder.videoview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar over the video's length with two draggable handles. Their positions are kept as 0..1
 * progress; a drag reports the moved handle (THUMB_LEFT or THUMB_RIGHT) and its time in ms.
 */
public class VideoTimelineView extends View {
    public static final int THUMB_LEFT = 0;
    public static final int THUMB_RIGHT = 1;
    private float leftProgress = 0f;
    private float rightProgress = 1f;
    /**
     * Stays 0 when no video is set or its length cannot be read; every reported time is then 0.
     */
    private long videoLength = 0;
    /**
     * -1 means no handle is being dragged; ACTION_DOWN sets it and up or cancel clears it.
     */
    private int pressedThumb = -1;
    private final float handleWidth;
    private final Paint paint = new Paint();
    private OnProgressChangeListener listener;

    public VideoTimelineView(Context context) {
        this(context, null);
    }

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Handles are 12 dp wide, e.g. 36 px at density 3.
        handleWidth = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void reset() {
        leftProgress = 0f;
        rightProgress = 1f;
        videoLength = 0;
        invalidate();
    }

    public void setVideoPath(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            videoLength = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            videoLength = 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        invalidate();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public float getLeftProgress() {
        return leftProgress;
    }

    public float getRightProgress() {
        return rightProgress;
    }

    public long getVideoLength() {
        return videoLength;
    }

    private float trackWidth() {
        // Kept at least 1, so the division in onTouchEvent never divides by zero on a view
        // narrower than two handles.
        return Math.max(1f, getWidth() - 2 * handleWidth);
    }

    private float handleX(float progress) {
        // Progress 0 maps to handleWidth and 1 to width minus handleWidth; with width 1000 and
        // handle 36 the track is 928, so 0.5 lands at x 500.
        return handleWidth + progress * trackWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toLeft = Math.abs(x - handleX(leftProgress));
                float toRight = Math.abs(x - handleX(rightProgress));
                // A press more than two handle widths from both handles is ignored. When both
                // handles sit on the same spot, a press to their left takes the left one and any
                // other press the right, so the pair can be pulled apart in either direction.
                pressedThumb = Math.min(toLeft, toRight) > 2 * handleWidth ? -1
                        : (toLeft < toRight || (toLeft == toRight && x < handleX(leftProgress)) ? THUMB_LEFT : THUMB_RIGHT);
                // Returning false on a missed press means this view receives no more events from
                // that gesture.
                return pressedThumb != -1;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == -1) {
                    return false;
                }
                // The inverse of handleX, clamped to 0..1; with the numbers above, x 268 gives
                // (268 - 36) / 928 = 0.25.
                float progress = Math.max(0f, Math.min(1f, (x - handleWidth) / trackWidth()));
                if (pressedThumb == THUMB_LEFT) {
                    // The clamped value is also kept in progress, so the listener hears the value
                    // actually stored.
                    leftProgress = progress = Math.min(progress, rightProgress);
                } else {
                    rightProgress = progress = Math.max(progress, leftProgress);
                }
                if (listener != null) {
                    // E.g. progress 0.25 of a 60000 ms video reports 15000.
                    listener.onProgressChange(pressedThumb, progress * videoLength);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = handleX(leftProgress), right = handleX(rightProgress), h = getHeight();
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(handleWidth, 0, getWidth() - handleWidth, h, paint);
        paint.setColor(0x66FFFFFF);
        canvas.drawRect(left, 0, right, h, paint);
        paint.setColor(Color.WHITE);
        // The left handle is drawn to the left of its point and the right handle to the right of
        // its, so neither covers the kept span.
        canvas.drawRect(left - handleWidth, 0, left, h, paint);
        canvas.drawRect(right, 0, right + handleWidth, h, paint);
    }

    public interface OnProgressChangeListener {
        void onProgressChange(int thumb, float progress);
    }
}
