// Stand-in for halilibo's BetterVideoPlayer callback (the player's events).
package com.halilibo.bettervideoplayer;

public interface BetterVideoCallback {
    void onStarted(BetterVideoPlayer player);

    void onPaused(BetterVideoPlayer player);

    void onPreparing(BetterVideoPlayer player);

    void onPrepared(BetterVideoPlayer player);

    void onCompletion(BetterVideoPlayer player);

    void onToggleControls(BetterVideoPlayer player, boolean isShowing);

    void onBuffering(int what);

    void onError(BetterVideoPlayer player, Exception e);
}
