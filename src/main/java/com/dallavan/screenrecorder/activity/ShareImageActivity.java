/*
 * Displays a saved image whose URI string arrives in the "image_video" extra. The activity
 * finishes with a toast if the extra is missing or no file exists at its path. Otherwise it sets
 * up a toolbar whose navigation finishes the activity, loads ads, and shows the image with Glide.
 * The share, delete and ad buttons go through onClick: share sends a FileProvider URI, delete
 * removes the file after confirmation and finishes, and ad shows the interstitial. The static
 * newInstance builds a ShareImageFragment carrying an image path.
 */
package com.dallavan.screenrecorder.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.bumptech.glide.Glide;
import com.dallavan.core.AdLoader;
import com.dallavan.core.NativeAdLoader;
import com.dallavan.screenrecorder.fragment.ShareImageFragment;
import com.dallavan.screenrecorder.util.DialogUtils;
import com.dallavan.screenrecorder.videoview.MyVideoView_Old;
import com.dallavan.screenrecorder.videoview.VideoController;

import java.io.File;

public class ShareImageActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Argument key that newInstance stores the path under; onCreate reads a different extra,
     * "image_video".
     */
    private static final String EXTRA_IMAGE_PATH = "image_path";
    private VideoController videoController;
    private MyVideoView_Old videoView;
    private File imageFile;
    private ImageView imageView;
    private String imagePath;
    private Uri imageUri;
    private FrameLayout nativeAdHolder;
    private NativeAdLoader nativeAd;
    private AdLoader interstitialAd = null;



    /**
     * Returns a ShareImageFragment, not this activity, with the path stored in its arguments under
     * EXTRA_IMAGE_PATH.
     */
    public static ShareImageFragment newInstance(String imagePath) {
        final ShareImageFragment fragment = new ShareImageFragment();
        final Bundle arguments = new Bundle();
        arguments.putString(EXTRA_IMAGE_PATH, imagePath);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_image_fragment);

        // Without the extra there is no image to show, so the activity ends before any view is set
        // up.
        if (!getIntent().hasExtra("image_video")) {
            Toast.makeText(this, getResources().getString(R.string.image_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        imageUri = Uri.parse(getIntent().getStringExtra("image_video"));
        // Only the URI's path is used, so the extra must be a file URI or a bare path. imagePath
        // is the image path and is the file that share and delete act on.
        imagePath = imageUri.getPath();


        // Both loadImage and the existence check below work from this path.
        imageFile = new  File(imagePath);
        // A missing file ends the activity before initViews, so no ads or listeners are set up.
        if (!new File(imageUri.getPath()).exists()) {
            Toast.makeText(this, getResources().getString(R.string.video_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initViews();
    }

    /**
     * Order: toolbar, interstitial load, click listeners for the three buttons, then the native ad
     * and the image load.
     */
    private void initViews() {
        setupToolbar();
        loadInterstitialAd();
        final ConstraintLayout priviewShare = findViewById(R.id.priview_share);
        final ImageView shareImage = findViewById(R.id.share_priew);
        final ImageView deletePirview = findViewById(R.id.delete_privew);
        final ImageView adPriview = findViewById(R.id.ad_privew);
        shareImage.setOnClickListener(this);
        deletePirview.setOnClickListener(this);
        adPriview.setOnClickListener(this);
        imageView = findViewById(R.id.image_save);

        loadNativeAd();
        loadImage();

    }

    /**
     * Deletes just the file on disk, and the boolean returned by delete is ignored.
     */
    private void deleteImageFile(final String filePath) {
        File fdelete = new File(filePath);
        if (fdelete.exists()) {
            fdelete.delete();
        }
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
     * Glide loads the URI that DialogUtils.getFileUri builds for imageFile into imageView.
     */
    private void loadImage() {
        Glide.with(this)
            .load(DialogUtils.getFileUri(this, imageFile))
        .into(imageView);
    }

    /**
     * The navigation icon finishes the activity, which acts as back.
     */
    private void setupToolbar() {
        final Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(R.string.share);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> finish());
    }


    private void loadInterstitialAd() {
        interstitialAd = AdLoader.with(this)
            .setAutoShow(false)
            .build(getString(R.string.full_ad_id));
        interstitialAd.load();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.foreground_video: {
                // Opens the file in an external viewer with a read grant, taking the MIME type
                // from the content resolver.
                File filePath= new File(imagePath);
                Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", filePath);
                showInterstitialAd();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .setDataAndType(contentUri, getContentResolver().getType(contentUri));
                startActivity(intent);
            }
            break;

            // Share, delete and ad are the three ids that initViews registers this listener on.
            case R.id.share_priew: {
                shareImage();
            }
            break;

            case R.id.delete_privew: {
                confirmDelete();
            }
            break;

            case R.id.ad_privew: {
                showInterstitialAd();
            }
            break;
            default: {

            }
        }
    }

    //show interstitialAd
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    //Share Image
    private void shareImage() {
        // Wraps the file in a FileProvider URI under the package + ".provider" authority and sends
        // it as an image through a chooser.
        final File filePath = new File(imagePath);
        Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", filePath);
        Intent shareIntent = new Intent()
            .setAction(Intent.ACTION_SEND)
            .setType("image/*")
            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_STREAM, contentUri);

        startActivity(Intent.createChooser(shareIntent,
            getString(R.string.share_intent_notification_title)));
    }

    //confirm Delete
    private void confirmDelete() {
        // Not cancelable: only yes deletes the file and finishes; no just closes the dialog.
        new AlertDialog.Builder(this)
            .setTitle(getResources().getString(R.string.delete_title))
            .setMessage(getResources().getString(R.string.delete_video_message))
            .setCancelable(false)
            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                // Finishes without setting a result; deleteImageFile skips a file that is already gone.
                deleteImageFile(imagePath);
                finish();
            })
            .setNegativeButton(android.R.string.no, (dialogInterface, i) -> {

            })
            .show();
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
