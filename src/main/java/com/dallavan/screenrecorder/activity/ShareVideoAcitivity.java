/*
 * Previews a recorded video from the "edit_video" extra, using the same missing-extra and
 * missing-file checks as the playback screen. The video is loaded into a BetterVideoPlayer but not
 * started, and the player is paused in onPause. The share, delete, ad and exit buttons go through
 * onClick: share sends a FileProvider URI, delete removes the file after confirmation and
 * finishes, ad shows a preloaded interstitial, and exit finishes. Every BetterVideoCallback method
 * here is left empty.
 */
package com.dallavan.screenrecorder.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.core.AdLoader;
import com.dallavan.core.NativeAdLoader;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import java.io.File;

public class ShareVideoAcitivity extends AppCompatActivity implements View.OnClickListener, BetterVideoCallback{

    private Uri videoUri;
    private FrameLayout nativeAdHolder;
    private NativeAdLoader nativeAd;
    private AdLoader interstitialAd = null;
    private BetterVideoPlayer player;
    /**
     * Path part of the extra's URI, which setupViews, shareVideo and confirmDelete all use.
     */
    String videoPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_video_acitivity);
        // Without the extra there is no video, so the activity ends before any view is set up.
        if (!getIntent().hasExtra("edit_video")) {
            Toast.makeText(this, getResources().getString(R.string.video_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        videoUri = Uri.parse(getIntent().getStringExtra("edit_video"));
        // Only the path is kept, so the extra must be a file URI or a bare path.
        videoPath = videoUri.getPath();
        Log.d("videoUri111=", videoUri + "");
        // A missing file ends the activity before setupViews, so player is never assigned on this
        // path.
        if (!new File(videoUri.getPath()).exists()) {
            Toast.makeText(this, getResources().getString(R.string.video_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();
    }

    private void loadNativeAd() {
        nativeAd = new NativeAdLoader.Builder(this)
            .setContainer(findViewById(R.id.native_ad_holder))
            .setLayout(R.layout.lib_core_admob_native)
            .setAdUnitId(getString(R.string.ad_native_id))
            .build();
        nativeAd.load();
    }

    /**
     * The interstitial load starts before the native ad and the listeners. The player gets only a
     * source here, with no start call, so playback waits for the user.
     */
    private void setupViews() {
        loadInterstitialAd();
        final ConstraintLayout priviewShare = findViewById(R.id.priview_share);
        loadNativeAd();
        findViewById(R.id.share_priew).setOnClickListener(this);
        findViewById(R.id.delete_privew).setOnClickListener(this);
        findViewById(R.id.ad_privew).setOnClickListener(this);
        player = findViewById(R.id.player);
        player.setCallback(this);
        player.setSource(Uri.fromFile(new File(videoPath)));
        // The exit button goes through onClick, which finishes the activity.
        findViewById(R.id.btn_edit_exit).setOnClickListener(this);
    }

    /**
     * Removes only the file, skipping a path that is already gone; the result of delete is
     * ignored.
     */
    private void deleteVideoFile(final String filePath) {
        File fdelete = new File(filePath);
        if (fdelete.exists()) {
            fdelete.delete();
        }
    }

    private void loadInterstitialAd() {
        interstitialAd = AdLoader.with(this)
            .setAutoShow(false)
            .build(getString(R.string.full_ad_id));
        interstitialAd.load();
    }

    /**
     * Each case maps to one of the four ids registered in setupViews.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_priew:
                shareVideo();
                break;
            case R.id.delete_privew:
                confirmDelete();
                break;
            case R.id.ad_privew:
                showInterstitialAd();
                break;
            case R.id.btn_edit_exit:
                finish();
                break;
        }
    }

    //show interstitialAd
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    //Share video
    private void shareVideo() {
        final File filePath = new File(videoPath);
        Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", filePath);
        Intent shareIntent = new Intent()
            .setAction(Intent.ACTION_SEND)
            .setType("video/*")
            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_STREAM, contentUri);

        startActivity(Intent.createChooser(shareIntent,
            getString(R.string.share_intent_notification_title)));
    }

    //confirm Delete
    private void confirmDelete() {
        // Not cancelable: only yes deletes and finishes, leaving no result set; no just closes the
        // dialog.
        new AlertDialog.Builder(this)
            .setTitle(getResources().getString(R.string.delete_title))
            .setMessage(getResources().getString(R.string.delete_video_message))
            .setCancelable(false)
            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                deleteVideoFile(videoPath);
                finish();
            })
            .setNegativeButton(android.R.string.no, (dialogInterface, i) -> {

            })
            .show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing here stops playback whenever the activity leaves the foreground.
        player.pause();
    }

    @Override
    public void onBackPressed() {
        // Keeps the default back behaviour, which finishes the activity.
        super.onBackPressed();
    }

    /**
     * The player callbacks from here down have empty bodies; none of them changes the screen.
     */
    @Override
    public void onStarted(BetterVideoPlayer player) {

    }

    @Override
    public void onToggleControls(BetterVideoPlayer player, boolean playWhenReady) {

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
    public void onCompletion(BetterVideoPlayer player) {

    }

    @Override
    public void onError(BetterVideoPlayer player, Exception e) {

    }

    @Override
    public void onBuffering(int what) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
