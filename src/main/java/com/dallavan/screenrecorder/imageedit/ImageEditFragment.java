/*
 * Lets the user crop, rotate and mirror a bitmap and lay text stickers over it, then save the
 * result. The full-size bitmap in the bitmap field is the working copy: each rotate or flip
 * replaces it with a transformed copy and shows mainImage a copy scaled to the display width,
 * while crop and save first apply the shared matrix to it. Text stickers live in a StickerView;
 * touching one makes it selectedSticker and shows a tagged TextSettingsFragment, whose style
 * callbacks then change selectedSticker. Text comes back from TextInputActivity through
 * onActivityResult, and saving runs ImageSaveTask, whose onEditDone callback finishes the
 * activity.
 */
package com.dallavan.screenrecorder.imageedit;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.screenrecorder.activity.ShowImageActivity;
import com.dallavan.screenrecorder.activity.TextInputActivity;
import com.dallavan.screenrecorder.listener.TextStyleListener;
import com.dallavan.screenrecorder.listener.sticker.StickerActionListener;
import com.dallavan.screenrecorder.util.DebugLog;
import com.dallavan.screenrecorder.util.DialogUtils;
import com.dallavan.screenrecorder.util.ImageUtils;
import com.dallavan.screenrecorder.util.ToastUtils;
import com.dallavan.screenrecorder.util.task.ImageSaveTask;
import com.google.android.gms.ads.AdView;
import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.DeleteIconEvent;
import com.xiaopo.flying.sticker.FlipHorizontallyEvent;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;
import com.xiaopo.flying.sticker.ZoomIconEvent;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Acts as its own click listener, crop callback, sticker edit-icon listener, text style listener
 * and save callback, so all of those results land on the fields below.
 */
public class ImageEditFragment extends BaseFragment implements
        View.OnClickListener, CropFragment.CropCallback,
        StickerActionListener.OnStickerActionListener, TextStyleListener,
        ImageSaveTask.ImageSaveCallback {

    /**
     * Passed to requestPermissions in updateIcons; as the request goes through getActivity(), the
     * result is delivered to the host activity.
     */
    public static final int PERMISSION_REQUEST_CODE = 110;
    /**
     * Tag under which addTextSettings adds the settings panel and by which show, hide and the size
     * and alpha getters look it up, so all of them reach the same instance.
     */
    public static final String TEXT_EDITOR_TAG = "ThugLifeTextEditorFragment";
    private static final String CROP_IMAGE_NAME = "SampleCropImage";

    private ImageView mainImage;
    private ImageView cropIcon;
    private ImageView rotateLeftIcon;
    private ImageView rotateRightIcon;
    private ImageView flipHorizontalIcon;
    private ImageView flipVerticalIcon;
    private StickerView stickerView;
    private ImageView editImage;

    private FrameLayout adContainer;
    private AdView adView;

    /**
     * Only extras go into the arguments Bundle; the bitmap is set straight on the field, and
     * fitImageToScreen needs it to be non-null. The instance is retained, so the field outlives a
     * recreation of the activity.
     */
    public static ImageEditFragment newInstance(Bundle extras, Bitmap bitmap) {

        ImageEditFragment fragment = new ImageEditFragment();
        fragment.bitmap = bitmap;
        fragment.setRetainInstance(true);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; initViews reads views through getView(), so it has to run after this
        // inflation.
        return inflater.inflate(R.layout.fragment_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void initViews() {
        // Order matters: findViews sets mainImage and stickerView, which bindClickListeners and
        // fitImageToScreen then use.
        findViews();
        bindClickListeners();
        fitImageToScreen();
        loadBannerAd(getContext(), adContainer);
    }

    private void bindClickListeners() {
        getView().findViewById(R.id.btn_crop).setOnClickListener(this);
        getView().findViewById(R.id.btn_rotate_left).setOnClickListener(this);
        getView().findViewById(R.id.btn_rotate_right).setOnClickListener(this);
        getView().findViewById(R.id.btn_flip_left).setOnClickListener(this);
        getView().findViewById(R.id.btn_flip_top).setOnClickListener(this);
        getView().findViewById(R.id.btn_edit_exit).setOnClickListener(this);
        getView().findViewById(R.id.btn_edit_save).setOnClickListener(this);
        getView().findViewById(R.id.btn_add_text).setOnClickListener(this);

        // R.id.img_edit is the same view findViews stored as mainImage; a tap on it clears sticker
        // handles and the settings panel.
        editImage = getView().findViewById(R.id.img_edit);
        // Icons are built before the sticker listener is wired, since onStickerSelected hands them
        // to stickerView.setIcons.
        initStickerIcons();
        setUpStickerListener();
        // Both branches pass false to stickerView.setShowIcons, so a tap on the image always leaves
        // iconsVisible false and hides the text settings.
        editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iconsVisible) {
                    iconsVisible = !iconsVisible;
                    stickerView.setShowIcons(iconsVisible);
                } else {
                    stickerView.setShowIcons(iconsVisible);
                }
                hideTextSettings();
            }
        });
    }

    private void findViews() {

        mainImage = getView().findViewById(R.id.img_edit);
        cropIcon = getView().findViewById(R.id.img_edit_crop);
        rotateLeftIcon = getView().findViewById(R.id.img_edit_rotateL);
        rotateRightIcon = getView().findViewById(R.id.img_edit_rotateR);
        flipHorizontalIcon = getView().findViewById(R.id.img_edit_flipR);
        flipVerticalIcon = getView().findViewById(R.id.img_edit_flipT);
        stickerView = (StickerView) findView(R.id.sticker_view);
        // adContainer is the parent that loadBannerAd builds the banner into.
        adContainer = (FrameLayout) findView(R.id.edit_adView);
    }

    public static void loadBannerAd(Context context, View parentView){
        // Static, so it needs no fragment state; parentView must be a ViewGroup, as it is cast
        // before the builder gets it. Uses the banner ad unit id string resource and the standard
        // BANNER size.
        com.dallavan.core.BannerAdBuilder.with(context, (ViewGroup) parentView)
                .setAdUnitId(context.getString(R.string.banner_ad_id))
                .setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                .load();
    }


    private void setUpStickerListener() {
        // Only touch-down and deletion change state; the other callbacks log or do nothing, so
        // selection happens as soon as a finger lands on a sticker, not on a completed click.
        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerAdded(@NonNull Sticker sticker) {
                DebugLog.log("TAG", "1");
            }

            @Override
            public void onStickerClicked(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerDeleted(@NonNull Sticker sticker) {
                // Deleting a text sticker hides the settings panel; deleting any other sticker
                // leaves it as it is.
                if (sticker instanceof TextSticker) {
                    hideTextSettings();
                }
            }

            @Override
            public void onStickerDragFinished(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerTouchedDown(@NonNull Sticker sticker) {

                onStickerSelected(sticker);
                DebugLog.log("onStickerTouchedDown", "clicked");
            }

            @Override
            public void onStickerZoomFinished(@NonNull Sticker sticker) {
                DebugLog.log("TAG", "5");
            }

            @Override
            public void onStickerFlipped(@NonNull Sticker sticker) {
                DebugLog.log("TAG", "6");
            }

            @Override
            public void onStickerDoubleTapped(@NonNull Sticker sticker) {
                DebugLog.log("TAG", "7");
            }
        });
    }

    /**
     * selectedSticker is only updated for TextSticker, so the style callbacks below, which all check for
     * TextSticker, keep acting on the last TextSticker touched.
     */
    private void onStickerSelected(Sticker sticker) {
        if (sticker instanceof TextSticker) {
            Fragment fragment = getFragmentManager().findFragmentByTag(TEXT_EDITOR_TAG);

            // The background color goes in as seek value, which showTextSettings uses only when it
            // has to create the settings fragment.
            showTextSettings(((TextSticker) sticker).getBackgroundColor(), (TextSticker) sticker);
            // A TextSticker gets the fourth, edit icon; any other sticker gets only delete, scale and flip.
            updateIcons(true);

            selectedSticker = sticker;
            // iconsVisible is flipped only when handles are hidden, so repeated touches keep them
            // shown rather than toggling them.
            if (!iconsVisible) {
                iconsVisible = !iconsVisible;
                stickerView.setShowIcons(iconsVisible);
            }
        } else {
            updateIcons(false);
            if (!iconsVisible) {
                iconsVisible = !iconsVisible;
                stickerView.setShowIcons(iconsVisible);
            }
        }
    }


    private void addTextSticker(String text) {
        TextSticker textSticker = new TextSticker(getContext());
        textSticker.setText(text);
        textSticker.setTextColor(Color.BLUE);
        textSticker.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        textSticker.resizeText();
        // The new sticker becomes selectedSticker before it is added, so style changes from the
        // settings panel right after apply to it without a touch.
        selectedSticker = textSticker;
        stickerView.addSticker(textSticker);
        updateIcons(true);
        // Shows handles directly without touching iconsVisible, which may still be false from an
        // earlier tap on the image.
        stickerView.setShowIcons(true);
    }

    /**
     * Built once in initStickerIcons and reused by every updateIcons call, so both icon sets share
     * the same instances.
     */
    private BitmapStickerIcon initialDeleteIcon;
    private BitmapStickerIcon initialMoveIcon;
    private BitmapStickerIcon initialFlipIcon;
    private BitmapStickerIcon initialEditIcon;

    private void initStickerIcons() {

        initialDeleteIcon = new BitmapStickerIcon(ContextCompat.getDrawable(getContext(), R.drawable.sticker_ic_close_white_18dp), BitmapStickerIcon.LEFT_TOP);
        initialDeleteIcon.setIconEvent(new DeleteIconEvent());


        initialMoveIcon = new BitmapStickerIcon(ContextCompat.getDrawable(getContext(), R.drawable.sticker_ic_scale_white_18dp), BitmapStickerIcon.RIGHT_BOTOM);
        initialMoveIcon.setIconEvent(new ZoomIconEvent());

        initialFlipIcon = new BitmapStickerIcon(ContextCompat.getDrawable(getContext(), R.drawable.sticker_ic_flip_white_18dp), BitmapStickerIcon.RIGHT_TOP);
        initialFlipIcon.setIconEvent(new FlipHorizontallyEvent());

        initialEditIcon = new BitmapStickerIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_edit_png), BitmapStickerIcon.LEFT_BOTTOM);
        // The edit icon's event calls back onAction on this fragment, which reopens
        // TextInputActivity with the text of selectedSticker.
        initialEditIcon.setIconEvent(new StickerActionListener().setActionListener(this));

    }

    /**
     * Mirrors whether stickerView shows its handles; the image tap listener clears it and
     * onStickerSelected sets it, starting true.
     */
    private boolean iconsVisible = true;

    private void updateIcons(boolean hasText) {

        if (hasText) {

            stickerView.setIcons(Arrays.asList(initialDeleteIcon, initialMoveIcon, initialFlipIcon, initialEditIcon));
        } else {
            stickerView.setIcons(Arrays.asList(initialDeleteIcon, initialMoveIcon, initialFlipIcon));
        }
        // Each call reapplies the unlocked and constrained flags, then checks storage permissions.
        stickerView.setLocked(false);
        stickerView.setConstrained(true);
        // Either a missing write or a missing read permission triggers the request, which asks for
        // write only; the check runs on every sticker selection and every new text sticker.
        if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);

        }
    }

    // Holds the last transformation applied to the image.
    private Matrix matrix = new Matrix();
    private String imagePath;
    private String outputPath;
    private String fileName;
    private int selectedIndex;

    private Bitmap bitmap;

    /**
     * Runs the 100 ms icon resets posted by highlightButton.
     */
    private Handler handler = new Handler();

    ImageSaveTask.ImageSaveCallback saveListener = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both text requests use code 118, so the extras tell them apart: without
        // EXTRA_STATUS_TEXT_EDIT the reply is new text in EXTRA_TEXT_INPUTED, otherwise it
        // replaces the text of selectedSticker. A null data, as on cancel, changes nothing.
        if (data != null) {
            if (data.getStringExtra("EXTRA_STATUS_TEXT_EDIT") == null) {
                // An empty string adds no sticker; otherwise the sticker is added and the panel
                // shown, with defaultTextSize, 20, as the seek value if it has to be created.
                if (!data.getStringExtra("EXTRA_TEXT_INPUTED").equals("")) {
                    addTextSticker(data.getStringExtra("EXTRA_TEXT_INPUTED"));
                    showTextSettings(defaultTextSize, null);
                }
            } else {
                ((TextSticker) selectedSticker).setText(data.getStringExtra("EXTRA_STATUS_TEXT_EDIT"));
                ((TextSticker) selectedSticker).resizeText();
            }
        }

    }


    /**
     * Reuses the tagged settings fragment when present: shows it and loads the size, alpha and
     * background color of currentText into its controls, or size 0 and alpha 255 when currentText
     * is null. seekValue matters only when the fragment is missing and goes to addTextSettings.
     */
    public void showTextSettings(int seekValue, TextSticker currentText) {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TEXT_EDITOR_TAG);
        if (fragment instanceof TextSettingsFragment) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.show(fragment);
            transaction.commit();
            if (currentText != null) {
                ((TextSettingsFragment) fragment).setSizeValue((int) currentText.getTextSize());
                ((TextSettingsFragment) fragment).setAlphaValue(currentText.getAlpha());
                ((TextSettingsFragment) fragment).setSpacingValue(currentText.getBackgroundColor());
            } else {
                ((TextSettingsFragment) fragment).setSizeValue(0);
                ((TextSettingsFragment) fragment).setAlphaValue(255);
            }
        } else {
            addTextSettings(seekValue);
        }
    }

    /**
     * Adds a new settings panel with this as its style listener, so its controls call back
     * setFont, setTextColor and the others. It goes on the back stack, so back pops the panel; the
     * animations match those used by show and hide.
     */
    private void addTextSettings(int seekValue) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        transaction.add(R.id.container_menu_setting_text, TextSettingsFragment.newInstance(seekValue).setStyleListener(this), TEXT_EDITOR_TAG);
        transaction.addToBackStack(TEXT_EDITOR_TAG);
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_text:
                // textInputPending is set on launch, before any text comes back, and from then on
                // save captures the sticker view instead of the bare bitmap.
                startActivityForResult(new Intent(getContext(), TextInputActivity.class),
                        118);
                textInputPending = true;
                break;
            case R.id.btn_crop:
                highlightButton(1);
                // Applies matrix, which after a rotate or flip holds mainImage's image matrix, to
                // the full-size bitmap before handing it to CropFragment, which reports back
                // through onCropped.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // Added to the activity's containerFrag and put on the back stack, so onCropped
                // can pop it.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.containerFrag,
                                CropFragment.newInstance(bitmap, this))
                        .addToBackStack(CropFragment.class.getSimpleName())
                        .commit();
                break;
            case R.id.btn_rotate_left:
                highlightButton(2);
                rotateImageLeft();
                // rotationAngle counts degrees: left then right returns to 0, and two lefts give
                // -180.
                rotationAngle -= 90;
                break;
            case R.id.btn_rotate_right:
                highlightButton(3);
                rotateImageRight();
                rotationAngle += 90;
                break;
            case R.id.btn_flip_left:
                highlightButton(4);
                flipImageHorizontal();
                break;
            case R.id.btn_flip_top:
                highlightButton(5);
                flipImageVertical();
                // From 0 a vertical flip sets 180; from any other value it subtracts 180, so 90
                // becomes -90 and 180 becomes 0.
                if (rotationAngle == 0) {
                    rotationAngle += 180;
                } else {
                    rotationAngle -= 180;
                }
                break;
            case R.id.btn_edit_exit:
                // Leaves through the activity's back stack instead of finishing the activity as a
                // save does.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.btn_edit_save:
                // The matrix is baked into bitmap first, on both save paths, even though the text
                // path saves the sticker capture instead.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                Bundle bundle = new Bundle();
                bundle.putString("fun_fragment", "EDIT");
                // Once text input has been started, the whole sticker view is drawn to a bitmap
                // and saved; otherwise the full-size bitmap is saved. Handles are turned off
                // before either task starts.
                if (textInputPending) {
                    stickerView.setShowIcons(false);
                    new ImageSaveTask(getActivity(), captureStickerBitmap(), null,
                            ImageEditFragment.this).execute();
                    // The toast shows as soon as the task starts, not when saving ends; the
                    // activity closes later in onEditDone.
                    ToastUtils.showToast(getContext(), R.string.edit_image_complete);
                } else {
                    stickerView.setShowIcons(false);
                    new ImageSaveTask(getActivity(), bitmap, null,
                            ImageEditFragment.this).execute();
                    ToastUtils.showToast(getContext(), R.string.edit_image_complete);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Hides rather than removes the panel, so showTextSettings can show the same instance again;
     * does nothing if it was never added.
     */
    public void hideTextSettings() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TEXT_EDITOR_TAG);
        if (fragment instanceof TextSettingsFragment) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.hide(fragment);
            transaction.commit();
        }
    }


    /**
     * Rotates the full-size bitmap 90 degrees clockwise about its center into a new filtered
     * bitmap sized to the rotated bounds, so 1080x1920 becomes 1920x1080. A copy scaled with the
     * display width as both limits is shown, and matrix is then replaced by mainImage's image
     * matrix, which crop and save apply later.
     */
    private void rotateImageRight() {
        matrix = new Matrix();
        matrix.postRotate(90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The host is cast to ShowImageActivity here, so this step works only inside that
        // activity; the flips and onCropped cast the same way.
        int[] screenSize = DialogUtils.getDisplaySize((ShowImageActivity) context);
        Bitmap scaledBitmap = ImageUtils.scaleBitmap(bitmap, screenSize[0], screenSize[0]);
        mainImage.setImageBitmap(scaledBitmap);
        matrix = mainImage.getImageMatrix();
        matrix.set(matrix);
    }

    /**
     * Same steps as rotateImageRight with -90 degrees, turning the image counter-clockwise, so
     * 1920x1080 becomes 1080x1920.
     */
    private void rotateImageLeft() {
        matrix = new Matrix();
        matrix.postRotate(-90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        int[] screenSize = DialogUtils.getDisplaySize((ShowImageActivity) context);
        Bitmap scaledBitmap = ImageUtils.scaleBitmap(bitmap, screenSize[0], screenSize[0]);
        mainImage.setImageBitmap(scaledBitmap);
        matrix = mainImage.getImageMatrix();
        matrix.set(matrix);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * A Boolean object, unboxed in the save branch; starts false and is only ever set to true, by
     * the add-text button.
     */
    private Boolean textInputPending = false;
    private DisplayMetrics displayMetrics;


    /**
     * Swaps the tapped tool's icon to its pressed drawable and posts a reset to the normal
     * drawable after 100 ms: 1 crop, 2 rotate left, 3 rotate right, 4 horizontal flip, 5 vertical
     * flip; any other value does nothing.
     */
    private void highlightButton(int viewNo) {
        switch (viewNo) {
            case 1:
                cropIcon.setImageResource(R.drawable.ic_edit_crop_press);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cropIcon.setImageResource(R.drawable.ic_edit_crop);
                    }
                }, 100);
                break;
            case 2:
                rotateLeftIcon.setImageResource(R.drawable.ic_edit_rotate1_press);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rotateLeftIcon.setImageResource(R.drawable.ic_edit_rotate1);
                    }
                }, 100);
                break;
            case 3:
                rotateRightIcon.setImageResource(R.drawable.ic_edit_rotate2_press);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rotateRightIcon.setImageResource(R.drawable.ic_edit_rotate2);
                    }
                }, 100);
                break;
            case 4:
                flipHorizontalIcon.setImageResource(R.drawable.ic_edit_flip1_press);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flipHorizontalIcon.setImageResource(R.drawable.ic_edit_flip1);
                    }
                }, 100);
                break;
            case 5:
                flipVerticalIcon.setImageResource(R.drawable.ic_edit_flip2_press);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flipVerticalIcon.setImageResource(R.drawable.ic_edit_flip2);
                    }
                }, 100);
                break;
            default:
                break;
        }
    }

    /**
     * Requires bitmap to be non-null and mainImage to be found. Only the shown copy is scaled,
     * with the display width in pixels as both width and height limit; bitmap stays full size for
     * later edits.
     */
    public void fitImageToScreen() {

        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Bitmap scaledBitmap = ImageUtils.scaleBitmap(bitmap, displayMetrics.widthPixels, displayMetrics.widthPixels);
        mainImage.setImageBitmap(scaledBitmap);
    }

    @Override
    public void onCropped(Bitmap bitmap) {
        // Pops the crop fragment first, then replaces the working bitmap with the cropped one and
        // shows a copy scaled to the screen width; matrix is left as it was.
        getActivity().getSupportFragmentManager().popBackStack();
        this.bitmap = bitmap;
        int[] screenSize = DialogUtils.getDisplaySize((ShowImageActivity) context);
        Bitmap scaledBitmap = ImageUtils.scaleBitmap(this.bitmap, screenSize[0], screenSize[0]);

        mainImage.setImageBitmap(scaledBitmap);
    }



    @Override
    public void onEditDone(String outputFile) {
        // Called by ImageSaveTask once saving ends; the output path is not read here, and the host
        // activity finishes.
        getActivity().finish();
    }

    @Override
    public void onAction() {
        Intent intent = new Intent(getContext(), TextInputActivity.class);
        // Requires selectedSticker to be a TextSticker, or the cast throws.
        intent.putExtra("EXTRA_CURRENT_TEXT_STICKER", ((TextSticker) selectedSticker).getText());
        startActivityForResult(intent, 118);
    }


    @Override
    public void setFont(Typeface tf) {
        // Each style callback checks instanceof TextSticker, so when selectedSticker is null or
        // not text it does nothing; after a change the view is invalidated to redraw.
        if (selectedSticker instanceof TextSticker) {

            ((TextSticker) selectedSticker).setTypeface(tf);
            ((TextSticker) selectedSticker).resizeText();
            stickerView.invalidate();
        }
    }

    // Default seek value for the text settings of a new text sticker
    private int defaultTextSize = 20;

    @Override
    public void setTextColor(int color) {
        if (selectedSticker instanceof TextSticker) {

            ((TextSticker) selectedSticker).setTextColor(color);
            ((TextSticker) selectedSticker).setBackgroundColor(selectedSticker.getAlpha());
            stickerView.invalidate();
        }
    }

    @Override
    public void setText(String text) {
        if (selectedSticker instanceof TextSticker) {
            ((TextSticker) selectedSticker).setText(text);
            stickerView.invalidate();
        }
    }

    @Override
    public void setTextAlpha(int progress) {
        // progress is passed unchanged to setAlpha; 255 is the value showTextSettings loads for
        // new text.
        if (selectedSticker instanceof TextSticker) {
            ((TextSticker) selectedSticker).setAlpha(progress);
            stickerView.invalidate();
        }
    }

    /**
     * Only ever grows, and is kept across stickers, so the threshold in setLineSpacing never
     * drops.
     */
    private float minTextSpacing = 0;

    /**
     * Spacing is applied only while below minTextSpacing; at or above it the call returns without
     * change. The applied value is 80 percent of spacing as extra pixels with multiplier 1, so
     * spacing 10 adds 8.
     */
    @Override
    public void setLineSpacing(int spacing) {
        if (selectedSticker instanceof TextSticker) {
            String text = ((TextSticker) selectedSticker).getText();
            int lineCount = 1;
            // split drops trailing empty strings, so "a\nb\n" counts 2 lines, not 3.
            if (text.contains("\n")) {
                lineCount = text.split("\n").length;
            }
            TextPaint textPaint = ((TextSticker) selectedSticker).getTextPaint();
            Rect bounds = new Rect();
            // Measures the first two characters of "aaa" with the sticker's current paint to get
            // one line's glyph height.
            textPaint.getTextBounds("aaa", 0, 2, bounds);
            float height = bounds.height();

            // Example: getHeight() of 200, three lines and a height of 40 give (200 - 120) / 4 = 20.
            float spacingPerLine = (selectedSticker.getHeight() - (lineCount * height)) * 1.0f / (lineCount + 1);
            if (minTextSpacing < spacingPerLine) {
                minTextSpacing = spacingPerLine;
            }
            // With minTextSpacing 20, spacing 25 returns here, while 15 sets 12 pixels of extra
            // spacing.
            if (spacing >= minTextSpacing) {
                return;
            }
            ((TextSticker) selectedSticker).setLineSpacing(80 * spacing / 100.0f, 1.0f);
            ((TextSticker) selectedSticker).resizeText();
            stickerView.invalidate();
        }
    }

    /**
     * The three align callbacks each set one Layout.Alignment, NORMAL, CENTER or OPPOSITE, and
     * then call resizeText().
     */
    @Override
    public void alignLeft() {
        if (selectedSticker instanceof TextSticker) {
            ((TextSticker) selectedSticker).setTextAlign(Layout.Alignment.ALIGN_NORMAL);
            ((TextSticker) selectedSticker).resizeText();
            stickerView.invalidate();
        }
    }

    @Override
    public void alignCenter() {
        if (selectedSticker instanceof TextSticker) {
            ((TextSticker) selectedSticker).setTextAlign(Layout.Alignment.ALIGN_CENTER);
            ((TextSticker) selectedSticker).resizeText();
            stickerView.invalidate();
        }
    }

    @Override
    public void alignRight() {
        if (selectedSticker instanceof TextSticker) {
            ((TextSticker) selectedSticker).setTextAlign(Layout.Alignment.ALIGN_OPPOSITE);
            ((TextSticker) selectedSticker).resizeText();
            stickerView.invalidate();
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        if (selectedSticker instanceof TextSticker) {
            ((TextSticker) selectedSticker).setBackgroundColor(color);
            stickerView.invalidate();
        }
    }


    // Steps for rotating and moving the selected sticker

    private float rotationStep = 5;
    /**
     * Fixed at construction from rotationStep, which is declared first; changing rotationStep
     * later does not change this.
     */
    private float reverseRotationStep = -rotationStep;


    private float translateUpStep = -5;
    private float translateLeftStep = -5;
    /**
     * Right and down are the negations of left and up, fixed at construction: 5 pixels each way,
     * with y growing downward.
     */
    private float translateRightStep = -translateLeftStep;
    private float translateDownStep = -translateUpStep;

    @Override
    public void rotateLeft(int value) {
        if (selectedSticker instanceof TextSticker) {
            // The value argument does not affect the step. Each call turns getMatrix() by a fixed 5
            // degrees about getMappedCenterPoint(), so five calls give 25 degrees.
            selectedSticker.getMatrix().postRotate(reverseRotationStep, selectedSticker.getMappedCenterPoint().x, selectedSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    @Override
    public void rotateRight(int value) {
        if (selectedSticker instanceof TextSticker) {
            selectedSticker.getMatrix().postRotate(rotationStep, selectedSticker.getMappedCenterPoint().x, selectedSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    @Override
    public void moveUp(int value) {
        if (selectedSticker instanceof TextSticker) {
            // postTranslate applies after the sticker's rotation and scale, so the move is in
            // screen pixels and up stays screen-up even for a rotated sticker.
            selectedSticker.getMatrix().postTranslate(0, translateUpStep);
            stickerView.invalidate();
        }
    }

    @Override
    public void moveDown(int value) {
        if (selectedSticker instanceof TextSticker) {
            selectedSticker.getMatrix().postTranslate(0, translateDownStep);
            stickerView.invalidate();
        }
    }

    @Override
    public void moveLeft(int value) {
        if (selectedSticker instanceof TextSticker) {
            selectedSticker.getMatrix().postTranslate(translateLeftStep, 0);
            stickerView.invalidate();
        }
    }

    @Override
    public void moveRight(int value) {
        if (selectedSticker instanceof TextSticker) {
            selectedSticker.getMatrix().postTranslate(translateRightStep, 0);
            stickerView.invalidate();
        }
    }

    @Override
    public void zoomIn(int value) {
        if (selectedSticker instanceof TextSticker) {
            // Scales by 10 percent about the sticker's mapped center; zoomIn then zoomOut gives
            // 1.1 × 0.9 = 0.99, not the original size.
            selectedSticker.getMatrix().postScale(1.1f, 1.1f, selectedSticker.getMappedCenterPoint().x, selectedSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    @Override
    public void zoomOut(int value) {
        if (selectedSticker instanceof TextSticker) {
            selectedSticker.getMatrix().postScale(0.9f, 0.9f, selectedSticker.getMappedCenterPoint().x, selectedSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    @Override
    public void showSizeAndSpacing() {
        // Requires the settings fragment to exist and selectedSticker to be a TextSticker; otherwise this
        // throws. The same holds for showAlpha.
        TextSettingsFragment textSettingsFragment = (TextSettingsFragment) getFragmentManager().findFragmentByTag(TEXT_EDITOR_TAG);
        textSettingsFragment.setSizeValue((int) ((TextSticker) selectedSticker).getTextSize());
        textSettingsFragment.setSpacingValue(((TextSticker) selectedSticker).getBackgroundColor());
    }

    @Override
    public void showAlpha() {
        TextSettingsFragment textSettingsFragment = (TextSettingsFragment) getFragmentManager().findFragmentByTag(TEXT_EDITOR_TAG);
        textSettingsFragment.setAlphaValue(selectedSticker.getAlpha());
    }

    public Bitmap captureStickerBitmap() {
        // Define a bitmap with the same size as the view
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The view must be laid out, since createBitmap rejects a zero width or height.
        final Bitmap returnedBitmap = Bitmap.createBitmap(stickerView.getWidth(), stickerView.getHeight(), Bitmap.Config.ARGB_8888);
        // Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        // Draw the view on the canvas
        stickerView.draw(canvas);
        // return the bitmap
        return returnedBitmap;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inserts mBitmap into the MediaStore images collection titled "Title" with no description,
     * and returns the URI string it gives back, parsed.
     */
    public Uri saveImage(Context context, Bitmap mBitmap) {
        ByteArrayOutputStream totalstream = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, totalstream);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), mBitmap, "Title", null);
        return Uri.parse(path);
    }


    /**
     * Scaling y by -1 and then turning 180 degrees about the same center equals scaling x by -1,
     * so the image is mirrored left to right, which btn_flip_left triggers. The rest follows the
     * rotate methods: new full-size bitmap, scaled copy shown, matrix taken from mainImage.
     */
    private void flipImageHorizontal() {
        matrix = new Matrix();
        matrix.postScale(1, -1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);   // 이렇게 하면 이미지의 센터를 설정할 수 있습니다.
        matrix.postRotate(180, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        int[] screenSize = DialogUtils.getDisplaySize((ShowImageActivity) context);
        Bitmap scaledBitmap = ImageUtils.scaleBitmap(bitmap, screenSize[0], screenSize[0]);
        mainImage.setImageBitmap(scaledBitmap);
        matrix = mainImage.getImageMatrix();
        matrix.set(matrix);
    }

    /**
     * Scaling x by -1 and then turning 180 degrees equals scaling y by -1, mirroring top to bottom
     * for btn_flip_top.
     */
    private void flipImageVertical() {
        matrix = new Matrix();
        matrix.postScale(-1, 1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        matrix.postRotate(180, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        int[] screenSize = DialogUtils.getDisplaySize((ShowImageActivity) context);
        Bitmap scaledBitmap = ImageUtils.scaleBitmap(bitmap, screenSize[0], screenSize[0]);
        mainImage.setImageBitmap(scaledBitmap);
        matrix = mainImage.getImageMatrix();
        matrix.set(matrix);
    }

    /**
     * Net rotation in degrees kept by onClick; the rotate and flip methods work on bitmap and do
     * not read it.
     */
    private float rotationAngle = 0;
    /**
     * Last text sticker added or touched; null until then, which the instanceof checks treat as no
     * selection.
     */
    private Sticker selectedSticker = null;

}
