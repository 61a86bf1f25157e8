// Stand-in for halilibo's BetterVideoPlayer callback: a started, b paused, c preparing, d prepared, e completed.
package com.halilibo.bettervideoplayer;

public interface BetterVideoCallback {
    void a(BetterVideoPlayer player);

    void b(BetterVideoPlayer player);

    void c(BetterVideoPlayer player);

    void d(BetterVideoPlayer player);

    void e(BetterVideoPlayer player);

    void onToggleControls(BetterVideoPlayer player, boolean isShowing);

    void onBuffering(int what);

    void onError(BetterVideoPlayer player, Exception e);
}
