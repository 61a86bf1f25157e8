/*
 * Shows a bitmap in a CropImageView, lets the user pick a crop shape or aspect ratio, and on the
 * done button passes the cropped bitmap to a CropCallback. newInstance sets the bitmap and
 * callback straight on a retained instance. onViewCreated then binds the views before calling
 * setImageBitmap, because that binding is what assigns cropImageView. Static helpers build a
 * resource Uri and insert a MediaStore image entry with a timestamped name under a folder on
 * external storage. The progress dialog helpers add and remove a dialog fragment under one shared
 * tag.
 */
package com.dallavan.screenrecorder.imageedit;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.util.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CropFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle key for the crop rectangle. onSaveInstanceState writes it and onViewCreated reads it
     * back.
     */
    private static final String KEY_FRAME_RECT = "FrameRect";

    private CropImageView cropImageView;
    private RectF cropRect = null;
    private Uri sourceUri = null;

    /**
     * Only getSaveUri reads this, so save entries get the "png" extension and the "image/png" MIME
     * type unless it is changed.
     */
    private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.PNG;

    private AdView adView;
    private Bitmap bitmap;

    private CropCallback callback;

    /**
     * bitmap and callback are plain fields, not arguments in a Bundle. setRetainInstance(true)
     * keeps this same object across configuration changes, which is what keeps those fields set
     * after a rotation.
     */
    public static CropFragment newInstance(Bitmap bitmap, CropCallback callback) {
        CropFragment fragment = new CropFragment();
        fragment.callback = callback;
        fragment.bitmap = bitmap;
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_FRAME_RECT, cropImageView.getActualCropRect());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_crop, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // super runs initViews, which is empty here, before the crop view and buttons are bound
        // below.
        super.onViewCreated(view, savedInstanceState);
        initCropViewAndButtons();
        initAdView();
        if (savedInstanceState != null) {
            // Nothing reads the restored rect: setting the bitmap below does not use it.
            cropRect = savedInstanceState.getParcelable(KEY_FRAME_RECT);
        }
        cropImageView.setImageBitmap(bitmap);
    }

    /**
     * Get a Uri that points to an image in Resource.
     */
    public static Uri getResourceUri(Context context, int resId) {
        return Uri.parse("android.resource://" +
                context.getResources().getResourcePackageName(resId) + '/' +
                context.getResources().getResourceTypeName(resId) + '/' +
                context.getResources().getResourceEntryName(resId));
    }

    @Override
    protected void initViews() {

    }

    private void initAdView() {
        adView = getView().findViewById(R.id.crop_adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void initCropViewAndButtons() {
        cropImageView = getView().findViewById(R.id.cropImageView);
        // Every button is routed to this fragment's onClick, which dispatches on the view id.
        getView().findViewById(R.id.buttonFitImage).setOnClickListener(this);
        getView().findViewById(R.id.button1_1).setOnClickListener(this);
        getView().findViewById(R.id.button2_3).setOnClickListener(this);
        getView().findViewById(R.id.button3_2).setOnClickListener(this);
        getView().findViewById(R.id.button3_4).setOnClickListener(this);
        getView().findViewById(R.id.button4_3).setOnClickListener(this);
        getView().findViewById(R.id.button4_5).setOnClickListener(this);
        getView().findViewById(R.id.button5_4).setOnClickListener(this);
        getView().findViewById(R.id.button5_7).setOnClickListener(this);
        getView().findViewById(R.id.button7_5).setOnClickListener(this);
        getView().findViewById(R.id.button9_16).setOnClickListener(this);
        getView().findViewById(R.id.button16_9).setOnClickListener(this);
        getView().findViewById(R.id.buttonCircle).setOnClickListener(this);
        getView().findViewById(R.id.btn_crop_exit).setOnClickListener(this);
        getView().findViewById(R.id.btn_crop_done).setOnClickListener(this);
    }

    public void showProgressDialog() {
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance();
        // commitAllowingStateLoss lets the dialog be added even after state was saved, at the cost
        // of it not being restored with that state.
        getFragmentManager().beginTransaction()
                .add(dialog, TAG_PROGRESS_DIALOG)
                .commitAllowingStateLoss();
    }

    private static final String TAG_PROGRESS_DIALOG = "ProgressDialog";

    public void hideProgressDialog() {
        ProgressDialogFragment fragment = null;
        // When the fragment is not resumed this returns without removing anything, so a dialog
        // shown while paused stays until a later call made while resumed.
        if (!isResumed()) return;
        FragmentManager manager = getFragmentManager();
        if (manager == null) return;
        // Uses the same tag that showProgressDialog adds under, so it finds that dialog if one is
        // present.
        fragment = (ProgressDialogFragment) manager.findFragmentByTag(TAG_PROGRESS_DIALOG);
        if (fragment != null) {
            getFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }
    }

    public Uri getSaveUri() {
        return createImageUri(getContext(), outputFormat);
    }

    public static Uri createImageUri(Context context, Bitmap.CompressFormat saveFormat) {
        long dateTaken = System.currentTimeMillis();
        Date date = new Date(dateTaken);
        String dateFormat = "yyyyMMdd_HHmmss";
        // The "yyyyMMdd_HHmmss" pattern gives 15 characters, so a name is "scv" followed by 15
        // characters, a dot and the extension. The formatter uses the device's default locale.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        String filename = formatter.format(date);
        // This may be an empty string. In that case the path becomes "/" followed by the name.
        String dir = getSaveDirectory();
        String name = "scv" + filename + "." + getFormatExtension(saveFormat);
        String path = dir + "/" + name;
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + getFormatExtension(saveFormat));
        values.put(MediaStore.Images.Media.DATA, path);
        // Integer division truncates to whole seconds; for example 1,700,500 ms becomes 1700 s.
        long seconds = dateTaken / 1000;
        values.put(MediaStore.Images.Media.DATE_ADDED, seconds);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, seconds);
        // SIZE is set only when a file already exists at that path; otherwise the entry has no
        // size.
        if (file.exists()) {
            values.put(MediaStore.Images.Media.SIZE, file.length());
        }
        // Returns the content Uri of the new row, or null if the resolver could not insert it. The
        // file itself is not written here.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Logger.i("SaveUri = " + uri);
        return uri;
    }

    public static String getSaveDirectory() {
        // Stays empty when the storage root or the new folder cannot be written.
        String dirPath = "";
        File imageDir = null;
        File extStorageDirectory = Environment.getExternalStorageDirectory();
        if (extStorageDirectory.canWrite()) {
            imageDir = new File(extStorageDirectory.getPath() + "/simplecropview");
        }
        if (imageDir != null) {
            // The result of mkdirs is not checked; the canWrite test below decides whether the
            // folder is used.
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            if (imageDir.canWrite()) {
                dirPath = imageDir.getPath();
            }
        }
        return dirPath;
    }

    public static String getFormatExtension(Bitmap.CompressFormat format) {
        String extension;
        // JPEG maps to "jpeg", and PNG or any other format maps to "png".
        switch (format) {
            case JPEG:
                extension = "jpeg";
                break;
            case PNG:
                extension = "png";
                break;
            default:
                extension = "png";
        }
        return extension;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Shapes with a preset CropMode use setCropMode; the other ratios use setCustomRatio with
        // width then height.
        switch (id) {
            case R.id.button1_1:
                cropImageView.setCropMode(CropImageView.CropMode.SQUARE);
                break;
            case R.id.button3_4:
                cropImageView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                break;
            case R.id.button4_3:
                cropImageView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                break;
            case R.id.button9_16:
                cropImageView.setCropMode(CropImageView.CropMode.RATIO_9_16);
                break;
            case R.id.button16_9:
                cropImageView.setCropMode(CropImageView.CropMode.RATIO_16_9);
                break;

            case R.id.button2_3:
                cropImageView.setCustomRatio(2, 3);
                break;
            case R.id.button3_2:
                cropImageView.setCustomRatio(3, 2);
                break;
            case R.id.button4_5:
                cropImageView.setCustomRatio(4, 5);
                break;
            case R.id.button5_4:
                cropImageView.setCustomRatio(5, 4);
                break;
            case R.id.button5_7:
                cropImageView.setCustomRatio(5, 7);
                break;
            case R.id.button7_5:
                cropImageView.setCustomRatio(7, 5);
                break;

            case R.id.buttonCircle:
                cropImageView.setCropMode(CropImageView.CropMode.CIRCLE);
                break;

            case R.id.buttonFitImage:
                cropImageView.setCropMode(CropImageView.CropMode.FIT_IMAGE);
                break;

            case R.id.btn_crop_exit:
                // Pops the activity's support back stack, which leaves the cropper only if it was
                // added with addToBackStack.
                getActivity().getSupportFragmentManager().popBackStack();
                break;

            case R.id.btn_crop_done:
                // With no callback, the done button does nothing. The fragment does not remove
                // itself, so closing it is up to the callback.
                if (callback != null) {
                    callback.onCropped(cropImageView.getCroppedBitmap());
                }
                break;

            default:
                break;
        }
    }

    /**
     * Receives the bitmap from getCroppedBitmap at the moment done is tapped.
     */
    public interface CropCallback {
        void onCropped(Bitmap bitmap);
    }
}
