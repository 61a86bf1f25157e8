/*
 * Shows the screenshot that capture code stored in ScreenCaptureApplication. The bitmap is first
 * saved through ImageSaver, and the preview and action buttons stay hidden until onSaveCompleted
 * reveals them and attaches their click listeners. Delete asks for confirmation in DeleteDialog,
 * then removes the file and its MediaStore row, notifies the ClearListenerHolder listener and
 * finishes with RESULT_OK. Share sends a FileProvider URI through a chooser. Delete, share and
 * more also show a preloaded interstitial, and a native ad holder becomes visible once its ad
 * loads.
 */
package com.dallavan.screenrecorder.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.core.AdLoader;
import com.dallavan.core.NativeAdLoader;
import com.dallavan.screenrecorder.ScreenCaptureApplication;
import com.dallavan.screenrecorder.capture.ImageSaver;
import com.dallavan.screenrecorder.listener.holder.ClearListenerHolder;
import com.dallavan.screenrecorder.util.ToastUtils;

import java.io.File;

public class PreviewCaptureImageActivity extends FragmentActivity implements View.OnClickListener, ImageSaver.Callback {

    private ImageView previewImage;
    private ConstraintLayout captureLayout;
    private ImageView deleteButton;
    private ImageView closeButton;
    private ImageView shareButton;
    private ImageView moreButton;
    /**
     * Taken from the application in onCreate; share and delete act on this file and are skipped
     * when it is null.
     */
    private File imageFile;
    private FrameLayout nativeAdHolder;
    private NativeAdLoader nativeAd;
    private AdLoader interstitialAd = null;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this screen, and together with
     * MULTIPLE_TASK each launch opens a new task.
     */
    public static final Intent createIntent(Context context) {
        Intent intent = new Intent(context, PreviewCaptureImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_layout);
        previewImage = findViewById(R.id.preview_image);
        // initViews hides captureLayout and starts the native ad load before the bitmap is read.
        initViews();
        loadInterstitialAd();

        //Get bitmap
        final ImageSaver imageSaver = new ImageSaver(getApplicationContext());
        // Both values come from the application object, where capture code left them; either may
        // be null.
        final Bitmap bitmap = ((ScreenCaptureApplication) getApplication()).getCapturedBitmap();
        imageFile = ((ScreenCaptureApplication) getApplication()).getCapturedFile();
        previewImage.setImageBitmap(bitmap);
        // The bitmap is already attached but kept hidden until onSaveCompleted.
        previewImage.setVisibility(View.GONE);
        // With a null bitmap no save runs, so onSaveCompleted never fires and the buttons stay
        // hidden with no listeners.
        if (bitmap != null) {
            // Passing this as the callback routes the save result to onSaveCompleted.
            imageSaver.save(bitmap, this, true, true);
        }
    }

    private void loadInterstitialAd() {
        interstitialAd = AdLoader.with(this)
            .setAutoShow(false)
            .build(getString(R.string.full_ad_id));
        interstitialAd.load();
    }

    private void initViews() {
        deleteButton = findViewById(R.id.delete_activity);
        closeButton = findViewById(R.id.close_activity);
        shareButton = findViewById(R.id.share_activity);
        moreButton = findViewById(R.id.more_activity);
        captureLayout = findViewById(R.id.capture_privew);
        // INVISIBLE keeps the layout's space, unlike GONE, while the save is in progress.
        captureLayout.setVisibility(View.INVISIBLE);
        nativeAdHolder = findViewById(R.id.native_ad_holder);

        loadNativeAd();
    }

    private void loadNativeAd() {
        nativeAd = new NativeAdLoader.Builder(this)
            .setContainer(findViewById(R.id.native_ad_holder))
            .setLayout(R.layout.lib_core_admob_native)
            .setAdUnitId(getString(R.string.ad_native_id))
            .build();
        nativeAd.load();

        // nativeAdHolder is made visible only from onAdLoaded; on failure it keeps whatever
        // visibility the layout gives it.
        nativeAd.setListener(new NativeAdLoader.Listener() {
            @Override
            public void onAdLoaded() {
                nativeAdHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailed(int errorCode) {

            }
        });
    }

    @Override
    public void onSaveStarted() {

    }

    @Override
    public void onSaveCompleted(boolean isSuccess) {
        // Runs for success and failure alike: the preview and the buttons are revealed and wired
        // regardless of isSuccess. moreButton receives a listener here but is not made visible.
        captureLayout.setVisibility(View.VISIBLE);
        previewImage.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);

        deleteButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    /**
     * Sets SYSTEM_UI_FLAG_FULLSCREEN on the decor view to hide the status bar.
     */
    public void hideSystemUi() {

        getWindow().getDecorView()
            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_activity:
                finish();
                break;
            case R.id.delete_activity:
                // The confirm dialog opens only when a captured file exists, but the interstitial
                // is shown in both cases.
                if (imageFile != null) {
                    DeleteDialog deleteDialog = new DeleteDialog();
                    deleteDialog.show(this);
                }
                showInterstitialAd();
                break;
            case R.id.share_activity:
                // shareImage needs imageFile for FileProvider.getUriForFile, hence the null guard.
                if (imageFile != null) {
                    shareImage();
                }
                showInterstitialAd();
                break;
            case R.id.more_activity:
                showInterstitialAd();
                break;

        }
    }

    /**
     * Removes the file if present, then deletes MediaStore image rows whose DATA column equals
     * filePath. The registered ClearListenerHolder listener, if any, is then told through
     * onFinish.
     */
    private void deleteImageFile(final String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        // The saved image is in MediaStore too; the screenshots list reloads without it.
        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{filePath});
        if (ClearListenerHolder.getInstance().getListener() != null) ClearListenerHolder.getInstance().getListener().onFinish();
    }

    private void shareImage() {
        // The authority must match the app's FileProvider declaration; getUriForFile throws
        // IllegalArgumentException for a file outside the provider's configured paths.
        String authority = getPackageName() + ".provider";
        Uri contentUri = FileProvider.getUriForFile(this, authority, imageFile);
        Intent shareIntent = new Intent()
            .setAction(Intent.ACTION_SEND)
            .setType("image/*")
            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_STREAM, contentUri);
        // The chooser lets the user pick the receiving app, and FLAG_GRANT_READ_URI_PERMISSION
        // lets that app read the content URI.
        startActivity(Intent.createChooser(shareIntent,
            getString(R.string.share_intent_notification_title)));
    }

    /**
     * Inner class, so its lambdas can use the outer imageFile, deleteImageFile, setResult and
     * finish.
     */
    public class DeleteDialog {
        public void show(final Activity context) {
            final Dialog deleteDialog = new Dialog(context);
            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable: the dialog closes only through confirm or cancel.
            deleteDialog.setCancelable(false);
            deleteDialog.setContentView(R.layout.confirm_dialog);
            TextView confirm = deleteDialog.findViewById(R.id.confirm);
            TextView cancel = deleteDialog.findViewById(R.id.cancel_action);
            // Order on confirm: delete the file and MediaStore row, dismiss the dialog, set
            // RESULT_OK with an empty intent, finish, then show the toast with the passed context.
            confirm.setOnClickListener(v -> {
                deleteImageFile(imageFile.getPath());
                deleteDialog.dismiss();
                final Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
                ToastUtils.show(context, R.string.delete_image_toast);
            });

            cancel.setOnClickListener(v -> deleteDialog.dismiss());

            deleteDialog.show();
        }
    }

    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

}
