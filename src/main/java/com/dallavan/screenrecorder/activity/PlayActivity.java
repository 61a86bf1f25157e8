/*
 * Plays a video whose URI string arrives in the "edit_video" extra. The activity shows a toast and
 * finishes early if the extra is missing or the path does not exist. Otherwise it starts a
 * BetterVideoPlayer right away, with this activity as the player's callback, and loads an
 * interstitial ad. Of the callbacks, only onCompletion acts, showing that ad. Playback is paused
 * in onStop.
 */
package com.dallavan.screenrecorder.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.core.AdLoader;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import java.io.File;

public class PlayActivity extends AppCompatActivity implements BetterVideoCallback {

    private BetterVideoPlayer player;
    private Uri videoUri;
    /**
     * Holds only the path part of the URI; setupPlayer rebuilds a file URI from it.
     */
    String videoPath = "";
    /**
     * Stays null until loadInterstitialAd runs, which happens only after both early exits in
     * onCreate are passed.
     */
    private AdLoader interstitialAd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play);

        // Without the extra there is nothing to play, so the activity ends before any view or ad
        // is set up.
        if (!getIntent().hasExtra("edit_video")) {
            Toast.makeText(this, getResources().getString(R.string.video_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        videoUri = Uri.parse(getIntent().getStringExtra("edit_video"));
        videoPath = videoUri.getPath();
        Log.d("videoUri111=", videoUri + "");
        // A path with no file behind it ends the activity before the player is given a source.
        if (!new File(videoUri.getPath()).exists()) {
            Toast.makeText(this, getResources().getString(R.string.video_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setupPlayer();
        // The interstitial is loaded with autoShow off, so it only appears when showInterstitialAd
        // is called from onCompletion.
        loadInterstitialAd();
    }

    private void loadInterstitialAd() {
        interstitialAd = AdLoader.with(this)
            .setAutoShow(false)
            .build(getString(R.string.full_ad_id));
        interstitialAd.load();
    }

    /**
     * The callback is set before the source, so this activity receives the player's events, and
     * playback starts as soon as the view is set up.
     */
    private void setupPlayer() {
        player = findViewById(R.id.player);
        player.setCallback(this);
        player.setSource(Uri.fromFile(new File(videoPath)));
        player.start();
    }

    @Override
    protected void onStop() {
        // Pausing in onStop stops playback while the activity is not visible.
        player.pause();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onStarted(BetterVideoPlayer player) {

    }

    @Override
    public void onToggleControls(BetterVideoPlayer player, boolean playWhenReady) {

    }

    @Override
    public void onCompletion(BetterVideoPlayer player) {
        // The end of the video is the only point where this screen shows the preloaded
        // interstitial.
        showInterstitialAd();
    }

    @Override
    public void onBuffering(int what) {

    }

    @Override
    public void onPaused(BetterVideoPlayer player) {

    }

    @Override
    public void onPreparing(BetterVideoPlayer player) {

    }

    @Override
    public void onPrepared(BetterVideoPlayer player) {

    }

    @Override
    public void onError(BetterVideoPlayer player, Exception e) {

    }

    private void showInterstitialAd() {
        // The null check covers a call made before loadInterstitialAd has run.
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

}
