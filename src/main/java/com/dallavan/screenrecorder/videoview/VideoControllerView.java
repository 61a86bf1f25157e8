/*
 * Puts a centred play icon over the video and turns each tap into a play or pause request to the
 * listener, chosen by whether the linked video view is playing. The view never starts or pauses
 * playback itself, and the icon changes only when setPausedState or setPlayingState is called.
 */
package com.dallavan.screenrecorder.videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The layer over the video: a tap asks the listener to play or pause, and a play sign shows
 * while the video is paused.
 */
public class VideoControllerView extends FrameLayout {
    private MyVideoView_Old videoView;
    private ControllerListener listener;
    private final ImageView playSign;

    public VideoControllerView(Context context) {
        this(context, null);
    }

    public VideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playSign = new ImageView(context);
        playSign.setImageResource(android.R.drawable.ic_media_play);
        // The icon starts out visible, so the view looks paused until setPlayingState is called.
        addView(playSign, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(v -> {
            if (listener == null) {
                return;
            }
            // With no video view linked, a tap counts as paused and asks for play.
            if (videoView != null && videoView.isPlaying()) {
                listener.onPauseClicked();
            } else {
                listener.onPlayClicked();
            }
        });
    }

    public void setViewVideoView(MyVideoView_Old videoView) {
        this.videoView = videoView;
    }

    public void setListener(ControllerListener listener) {
        this.listener = listener;
    }

    public void setPausedState() {
        playSign.setVisibility(VISIBLE);
    }

    public void setPlayingState() {
        // INVISIBLE keeps the icon's place in the layout; the listener hears onControllerHidden on
        // every call.
        playSign.setVisibility(INVISIBLE);
        if (listener != null) {
            listener.onControllerHidden();
        }
    }

    public interface ControllerListener {
        void onControllerHidden();

        void onPlayClicked();

        void onPauseClicked();
    }
}
