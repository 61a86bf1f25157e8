/*
 * Extends VideoView so that start begins a repeating task that reports the position to the
 * listener every 100 ms while playback lasts, and pause cancels that task.
 */
package com.dallavan.screenrecorder.videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that reports start, pause and the playing position to a MediaListener. While
 * setHandleListener(false) is in force, start and pause are not reported.
 */
public class MyVideoView_Old extends VideoView {
    private static final int PROGRESS_INTERVAL_MS = 100;
    private MediaListener listener;
    private boolean handleListener = true;
    /**
     * Reports the position once per run and reposts itself only while isPlaying is true, so the
     * updates stop on their own when playback ends.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onProgress(getCurrentPosition());
            }
            if (isPlaying()) {
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public MyVideoView_Old(Context context) {
        super(context);
    }

    public MyVideoView_Old(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaListener(MediaListener listener) {
        this.listener = listener;
    }

    public void setHandleListener(boolean handleListener) {
        this.handleListener = handleListener;
    }

    @Override
    public void start() {
        super.start();
        // Clearing pending runs first keeps a second start call from running two progress loops
        // side by side.
        removeCallbacks(progressTask);
        post(progressTask);
        if (handleListener && listener != null) {
            listener.onPlaybackStarted();
        }
    }

    @Override
    public void pause() {
        super.pause();
        // Cancelling here stops the reports at once; otherwise a run already queued would still
        // report one more position.
        removeCallbacks(progressTask);
        if (handleListener && listener != null) {
            listener.onPlaybackStopped();
        }
    }

    public interface MediaListener {
        void onProgress(long milliseconds);

        void onPlaybackStarted();

        void onPlaybackStopped();
    }
}
