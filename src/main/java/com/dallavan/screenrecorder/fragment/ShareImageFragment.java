/*
 * Shows one saved image, given by its file path, with a toolbar, a native ad and a preloaded
 * full-screen ad, and lets the user share or delete that file. newInstance puts the path in the
 * arguments bundle, and onCreateView reads it back into path and file. onViewCreated then runs
 * setupViews, which looks views up through findView, wires the buttons and loads the image. Every
 * button click goes through onClick, which switches on the view id. The share and view actions
 * turn the file into a FileProvider content URI whose authority is the package name plus
 * ".provider", so other apps can read it.
 */
package com.dallavan.screenrecorder.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.bumptech.glide.Glide;
import com.dallavan.core.AdLoader;
import com.dallavan.core.NativeAdLoader;
import com.dallavan.screenrecorder.imageedit.BaseFragment;
import com.dallavan.screenrecorder.util.DialogUtils;
import com.dallavan.screenrecorder.videoview.MyVideoView_Old;
import com.dallavan.screenrecorder.videoview.VideoController;

import java.io.File;

public class ShareImageFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle key that newInstance writes and onCreateView reads, so the two must stay the same.
     */
    private static final String IMAGE_PATH_KEY = "image_path";


    /**
     * Stays null until loadFullAd runs in setupViews, and showFullAd checks for null, so an early
     * call shows nothing.
     */
    private AdLoader fullAd = null;
    private File file;
    private String path;
    private ImageView imageView;
    private MyVideoView_Old videoView;
    private VideoController videoController;

    /**
     * The path goes in the arguments bundle, not a field, because the framework keeps arguments
     * when it recreates the fragment.
     */
    public static ShareImageFragment newInstance(String location) {

        Bundle args = new Bundle();
        args.putString(IMAGE_PATH_KEY, location);
        ShareImageFragment shareImageFragment = new ShareImageFragment();
        shareImageFragment.setArguments(args);
        return shareImageFragment;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_image_fragment, container, false);
        // With no arguments, path and file stay null. If arguments exist but hold no path,
        // getString returns null and new File(null) throws NullPointerException.
        if (getArguments() != null) {
            path = getArguments().getString(IMAGE_PATH_KEY);
            file = new File(path);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Swallow clicks so they do not reach the views underneath
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // setupViews runs here rather than in onCreateView because findView goes through
        // getView(), which stays null until onCreateView has returned.
        setupViews();

    }

    private NativeAdLoader nativeAd;
    private FrameLayout nativeAdHolder;

    /**
     * The builder takes the native_ad_holder frame as its container, and the loader is kept in a
     * field so it outlives this call.
     */
    private void loadNativeAd() {
        nativeAd = new NativeAdLoader.Builder(getContext())
                .setContainer(((FrameLayout) findView(R.id.native_ad_holder)))
                .setLayout(R.layout.lib_core_admob_native)
                .setAdUnitId(getString(R.string.ad_native_id))
                .build();

        nativeAd.load();
    }


    /**
     * Both ads start loading before the image is requested. loadImage needs imageView to be
     * assigned just before it and file to be set by onCreateView.
     */
    private void setupViews() {
        setupToolbar();
        loadFullAd();
        loadNativeAd();

        ConstraintLayout llPreviewView = (ConstraintLayout) findView(R.id.priview_share);
        ImageView shareView = (ImageView) findView(R.id.share_priew);
        ImageView deleteView = (ImageView) findView(R.id.delete_privew);
        ImageView adView = (ImageView) findView(R.id.ad_privew);

        shareView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        adView.setOnClickListener(this);

        imageView = (ImageView) findView(R.id.image_save);
        loadImage();
    }

    /**
     * Does nothing when no file exists at the path. The boolean result of delete is not read.
     */
    private void deleteFile(String path) {
        File file = new File(path);
        if (file.exists())
            file.delete();
    }

    private void loadImage() {
        // The URI comes from DialogUtils.getFileUri. Glide.with(this) ties the request to this
        // fragment's lifecycle, so it stops when the fragment goes away.
        Glide.with(this).load(DialogUtils.getFileUri(context, file)).into(imageView);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findView(R.id.tool_bar);
        toolbar.setTitle(R.string.share);
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // The back arrow hands off to the activity's own back handling, as the system back button
        // would.
        toolbar.setNavigationOnClickListener(view -> getActivity().onBackPressed());
    }

    @Override
    protected void initViews() {

    }

    /**
     * Looks ids up only inside this fragment's root view, so it works only between onCreateView
     * returning and the view being destroyed.
     */
    @Override
    public View findView(@IdRes int viewId) {
        return getView().findViewById(viewId);
    }

    /**
     * Loads now with auto-show turned off. The ad appears only when showFullAd is called from
     * onClick.
     */
    private void loadFullAd() {
        fullAd = AdLoader.create(context)
                .setAutoShow(false)
                .setAdUnitId(getString(R.string.full_ad_id));

        fullAd.load();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The ad button only shows the full-screen ad. All other ids go through the switch, and an
        // unknown id returns without doing anything.
        if (id != R.id.ad_privew) {
            Uri uri;
            switch (id) {
                case R.id.delete_privew:
                    showDeleteDialog();
                    return;
                case R.id.foreground_video:
                    // Opens the file in an outside viewer. The MIME type comes from the content
                    // resolver for the URI, and the read grant lets the viewer open it. showFullAd
                    // is called before the viewer starts.
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

                    showFullAd();
                    Intent intentPlayFile = new Intent();
                    intentPlayFile.setAction(Intent.ACTION_VIEW)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .setDataAndType(uri, context.getContentResolver().getType(uri));
                    context.startActivity(intentPlayFile);

                    return;
                case R.id.share_priew:
                    shareImage();
                    return;
                default:
                    return;
            }
        } else {
            showFullAd();
        }

    }


    private void showFullAd() {
        if (fullAd == null)
            return;

        fullAd.show();
    }

    private void shareImage() {
        // setFlags replaces all intent flags with the read grant, so the app picked in the chooser
        // can open the content URI given as EXTRA_STREAM.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

        Intent intentShareFile = new Intent();
        intentShareFile.setAction(Intent.ACTION_SEND)
                .setType("image/*")
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(intentShareFile, context.getString(R.string.share_intent_notification_title)));
    }

    /**
     * Tapping outside the dialog does not close it, so the user must choose. Yes deletes the file
     * at path and finishes the whole hosting activity, not just this fragment. No only closes the
     * dialog.
     */
    private void showDeleteDialog() {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.delete_title))
                .setMessage(context.getResources().getString(R.string.delete_video_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes,
                        (dialogInterface, i) -> {
                            deleteFile(path);
                            getActivity().finish();
                        })
                .setNegativeButton(android.R.string.no,
                        (dialogInterface, i) -> {
                        })
                .show();
    }

}
