/*
 * Shows one image file full-screen, named by the "image_video" intent extra, and lets the user
 * share it, delete it, open it in an edit fragment, or view its details in a dialog. onCreate
 * parses the extra as a URI and keeps its path as imageFile. It then builds the views and loads an
 * interstitial ad. The ad is shown after every button action except tapping the image itself.
 * While the views are built, the whole file is read and tried as a Movie to decide whether it is
 * animated, and that decides whether the edit button is offered. Deleting removes the file first
 * and then the MediaStore row with the same path.
 */
package com.dallavan.screenrecorder.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.bumptech.glide.Glide;
import com.dallavan.core.AdLoader;
import com.dallavan.screenrecorder.imageedit.ImageEditFragment;
import com.dallavan.screenrecorder.util.BitmapLoader;
import com.dallavan.screenrecorder.util.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ShowImageActivity extends FragmentActivity implements View.OnClickListener {

    private static final String imagePathKey = "image_path";
    private Uri uri;
    private String path;
    /**
     * Shared by the info dialog, sharing and removeFromMediaStore, so all of them act on the path
     * taken from the intent in onCreate.
     */
    File imageFile;
    private TextView nameText;
    private ImageView contentImage;
    private ImageView previewImage;
    private ImageView thumbnailImage;
    /**
     * True while the top and bottom bars are hidden; each tap on the image flips it.
     */
    private Boolean fullscreen = false;
    private LinearLayout topLine, bottomLine;
    private ImageView editButton;
    private DisplayMetrics metrics;
    /**
     * Written by detectAnimated and read once in initViews. If reading the file fails it stays
     * null, which compares unequal to "Animated", so the edit button is shown.
     */
    private String mediaType;
    private ImageView infoImage;
    private ImageView backImage;
    /**
     * Stays null until loadAd runs, which is why showAd checks it.
     */
    private AdLoader interstitialAd = null;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Without the extra, no content view is set and the activity finishes, so initViews and
        // loadAd never run.
        if (!getIntent().hasExtra("image_video")) {
            Toast.makeText(ShowImageActivity.this, getResources().getString(R.string.image_not_found), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setContentView(R.layout.fragment_show_image);
            // Only the path part of the URI is kept; every later file operation goes through
            // imageFile built from it.
            uri = Uri.parse(getIntent().getStringExtra("image_video"));
            path = uri.getPath();
            imageFile = new File(path);
            initViews();
            loadAd();
        }
    }

    private void showAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    private void loadAd() {
        // Auto-show is off, so the loaded ad appears only when showAd is called after a user
        // action.
        interstitialAd = AdLoader.with(this).setAutoShow(false).setAdId(getString(R.string.full_ad_id));
        interstitialAd.load();
    }

    private void initViews() {
        nameText = findViewById(R.id.image_name);
        contentImage = findViewById(R.id.image_content);
        // Must run after contentImage is found, because it starts the Glide load into that view.
        // It must also run before the mediaType check below, which depends on its result.
        detectAnimated();
        nameText.setText(imageFile.getName());
        topLine = findViewById(R.id.top_line);
        bottomLine = findViewById(R.id.bottom_line);
        contentImage.setOnClickListener(this);
        editButton = findViewById(R.id.edit_button);
        findViewById(R.id.delete_button).setOnClickListener(this);
        findViewById(R.id.shate_button).setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.image_info).setOnClickListener(this);
        // Animated images hide the edit button and never get a click listener on it.
        if (mediaType == "Animated") {
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(this);
        }
    }

    private void detectAnimated() {
        // Glide displays the image whether or not the detection below succeeds.
        Glide.with(ShowImageActivity.this).load(imageFile.getAbsolutePath()).into(contentImage);
        try {
            File file = new File(imageFile.getPath());
            FileInputStream fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads the entire file into memory in 1024-byte chunks so it can be handed to Movie
            // as one array.
            for (int readNum; (readNum = fileInputStream.read(buf)) != -1; ) {
                bos.write(buf, 0, readNum);
            }
            fileInputStream.close();
            byte[] bytes = bos.toByteArray();
            Movie movie;
            movie = Movie.decodeByteArray(bytes, 0, bytes.length);
            // A non-null Movie from the decode is what marks the file as animated.
            if (movie != null) {
                mediaType = "Animated";
            } else {
                mediaType = "notAnimated";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // All four animations are loaded on every click, even for buttons that use none of them.
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        Animation slideUpUp = AnimationUtils.loadAnimation(this, R.anim.slide_up_up);
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        Animation slideDownDown = AnimationUtils.loadAnimation(this, R.anim.slide_down_down);
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                showAd();
                break;
            case R.id.shate_button:
                shareImage();
                showAd();
                break;
            case R.id.delete_button:
                confirmDelete();
                showAd();
                break;
            case R.id.image_content:
                // First tap hides both bars with outward slides; the next tap shows them again
                // with the opposite slides.
                if (!fullscreen) {
                    fullscreen = true;
                    topLine.setVisibility(View.INVISIBLE);
                    topLine.setAnimation(slideUpUp);
                    bottomLine.setVisibility(View.INVISIBLE);
                    bottomLine.setAnimation(slideDown);
                } else {
                    fullscreen = false;
                    topLine.setVisibility(View.VISIBLE);
                    bottomLine.setVisibility(View.VISIBLE);
                    topLine.setAnimation(slideDownDown);
                    bottomLine.setAnimation(slideUp);
                }
                break;
            case R.id.image_info:
                ImageInfoDialog imageInfoDialog = new ImageInfoDialog();
                imageInfoDialog.show(ShowImageActivity.this);
                showAd();
                break;
            case R.id.edit_button:
                // The edit fragment is added on top of containerFrag with a screen-height-scaled
                // bitmap. It is put on the back stack so Back removes it and returns to this
                // image.
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.containerFrag, ImageEditFragment.newInstance(null, loadThumbnail(imageFile.getPath())))
                        .addToBackStack(ImageEditFragment.class.getSimpleName())
                        .commit();
                showAd();
                break;
        }
    }

    private void confirmDelete() {
        // Not cancelable, so only Yes or No closes it. Yes deletes and finishes the activity; No
        // does nothing.
        new AlertDialog.Builder(ShowImageActivity.this)
                .setTitle(getResources().getString(R.string.delete_image_title))
                .setMessage(getResources().getString(R.string.delete_image_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    deleteImage(path);
                    finish();
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                })
                .show();
    }

    /**
     * Reads the current display metrics and asks BitmapLoader to decode the image scaled against
     * the screen height in pixels.
     */
    private Bitmap loadThumbnail(String imagePath) {

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final BitmapLoader bitmapLoader = new BitmapLoader(getApplicationContext());
        return bitmapLoader.decodeScaled(imagePath, metrics.heightPixels);
    }

    private void shareImage() {

        // The authority is the package name plus ".provider". getUriForFile accepts only files
        // that a FileProvider with that authority is configured to serve.
        Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", imageFile);
        // FLAG_GRANT_READ_URI_PERMISSION lets the app the user picks from the chooser open the
        // content URI.
        startActivity(Intent.createChooser(
                new Intent()
                        .setAction(Intent.ACTION_SEND)
                        .setType("image/*")
                        .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra(Intent.EXTRA_STREAM, imageUri),
                getString(R.string.share_intent_notification_title)
        ));


    }

    private void deleteImage(String path) {
        File imageFile = new File(path);
        // A missing file, or one that cannot be deleted, means nothing happens: no MediaStore
        // removal and no toast. Both follow only a delete that succeeded.
        if (imageFile.exists() && imageFile.delete()) {
            // Removes the row by the path of the field imageFile, which is the same path passed in
            // from confirmDelete.
            removeFromMediaStore();
            ToastUtils.show(ShowImageActivity.this, R.string.delete_image_toast);
        }
    }

    /**
     * With inJustDecodeBounds, only the header is read and no pixels are allocated. The result is
     * "width x height", for example "1080 x 1920" for a portrait phone screenshot.
     */
    String getResolution(File imageFile) {
        try {
            String filePath = imageFile.getPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;
            String resolution = imageWidth + " x " + imageHeight;
            return resolution;
        } catch (Exception e) {
            return "Exception occurred";
        }
    }

    /**
     * An inner class, so it reads the activity's imageFile and calls getResolution directly.
     */
    public class ImageInfoDialog {
        public void show(Activity activity) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            // The content view must be set before the findViewById calls below, or they find
            // nothing.
            dialog.setContentView(R.layout.dialog_custom);

            ImageView closeImage = dialog.findViewById(R.id.close);
            TextView locationInfoText = dialog.findViewById(R.id.location_info);
            locationInfoText.setText(activity.getString(R.string.location_image) + ": " + imageFile.getPath());

            TextView nameInfoText = dialog.findViewById(R.id.name_image_info);
            nameInfoText.setText(activity.getString(R.string.name) + ": " + imageFile.getName());

            TextView resText = dialog.findViewById(R.id.resulotion);
            String res = getResolution(imageFile);
            resText.setText(activity.getString(R.string.resolution) + ": " + res);

            TextView sizeInfoText = dialog.findViewById(R.id.size_info);
            // File length in bytes turned into a readable size with units, such as a value in KB
            // or MB.
            String formatString = Formatter.formatFileSize(activity, imageFile.length());
            sizeInfoText.setText(activity.getString(R.string.size) + ": " + formatString);

            // The dialog is also cancelable, so it can be dismissed from outside as well as by
            // this close icon.
            closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        }
    }

    /**
     * Deletes the external image rows whose DATA column equals the file's path, so other apps
     * reading MediaStore no longer list the deleted file.
     */
    public void removeFromMediaStore() {
        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{imageFile.getPath()});
    }

}
