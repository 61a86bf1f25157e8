// Stand-in for halilibo's BetterVideoPlayer: a VideoView-based player; a tap toggles play/pause.
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class BetterVideoPlayer extends FrameLayout {
    private final VideoView video;
    private BetterVideoCallback callback;
    private boolean prepared, startPending;

    public BetterVideoPlayer(Context context) {
        this(context, null);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        video = new VideoView(context);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        video.setOnPreparedListener(mp -> {
            prepared = true;
            if (callback != null) callback.onPrepared(this);
            if (startPending) start();
        });
        video.setOnCompletionListener(mp -> {
            if (callback != null) callback.onCompletion(this);
        });
        video.setOnErrorListener((mp, what, extra) -> {
            if (callback != null) callback.onError(this, new Exception("MediaPlayer error " + what + ", " + extra));
            return true;
        });
        video.setOnInfoListener((mp, what, extra) -> {
            boolean buffering = what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END;
            // Passes a MediaPlayer info code (buffering start or end), where the library's
            // onBuffering reports a buffered percentage.
            if (buffering && callback != null) callback.onBuffering(what);
            return false;
        });
        // No controls are drawn, so onToggleControls is never called here, unlike the library,
        // where a tap shows or hides its controls.
        setOnClickListener(v -> {
            if (video.isPlaying()) pause();
            else start();
        });
    }

    public void setCallback(BetterVideoCallback callback) {
        this.callback = callback;
    }

    public void setSource(Uri uri) {
        prepared = false;
        video.setVideoURI(uri);
        if (callback != null) callback.onPreparing(this);
    }

    /** Starts playback, at once or as soon as the source is prepared. */
    public void start() {
        video.start();
        startPending = !prepared;
        if (prepared && callback != null) callback.onStarted(this);
    }

    public void pause() {
        boolean playing = video.isPlaying();
        startPending = false;
        video.pause();
        if (playing && callback != null) callback.onPaused(this);
    }
}
