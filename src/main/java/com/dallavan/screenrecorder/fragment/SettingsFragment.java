/*
 * Settings screen for recording. Resolution, quality, frame rate and orientation are picked in
 * single-choice dialogs and stored through RecordController, while the sound and countdown
 * switches write their flags back directly. Each dialog saves its choice both as an index and as a
 * display name, and updates the matching subtext at once. refreshSubtexts fills those subtexts
 * from the stored values when the view is created. The resolution list comes from one of two
 * string arrays, chosen by DialogUtils.isSupportResolution, and the stored index is looked up in
 * that same array. The view also records the display's aspect ratio, opens a storage dialog for
 * the save location, and asks the interstitial to show after each button press.
 */
package com.dallavan.screenrecorder.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.core.AdLoader;
import com.dallavan.screenrecorder.controller.RecordController;
import com.dallavan.screenrecorder.imageedit.BaseFragment;
import com.dallavan.screenrecorder.util.DialogUtils;
import com.dallavan.screenrecorder.util.StorageUtils;

import java.util.ArrayList;

public class SettingsFragment  extends BaseFragment implements View.OnClickListener {
    private FrameLayout adContainer;
    private TextView resolutionText,qualityText,fpsText,orientationText;
    /**
     * Passed to DialogUtils.isSupportResolution to decide which resolution array applies; it is
     * set in onViewCreated before any subtext is filled.
     */
    private WindowManager windowManager;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.setting_fragment, container, false);
        return root;
    }

    private AdLoader interstitialAd;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The five buttons share onClick, which switches on the view id.
        findView(R.id.btn_resolution).setOnClickListener(this);
        findView(R.id.btn_quality).setOnClickListener(this);
        findView(R.id.btn_fps).setOnClickListener(this);
        findView(R.id.btn_orientation).setOnClickListener(this);
        findView(R.id.video_location_btn).setOnClickListener(this);
        // refreshSubtexts (through setupSwitches) reads windowManager, so it is set first.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        setupSwitches();

        // Stores the long side divided by the short side of the full display; 1080 by 2340 gives
        // about 2.17.
        RecordController.setScreenRatio(context, getScreenRatio());


        // Built with auto-show off and loaded up front, so showAdOnExit decides when the ad
        // appears.
        interstitialAd = new AdLoader(getContext())
                .setAdUnitId(getString(R.string.full_ad_id)).setAutoShow(false);
        interstitialAd.load();

    }


    // shows the ad when asked to, otherwise on about every second call
    public void showAdOnExit(boolean isAdShown) {
        long currentTime = System.currentTimeMillis();
        if (isAdShown) {
            if (interstitialAd != null) {
                interstitialAd.show();
           }

        } else {
            // Even millisecond values show the ad: a call at a time ending in 1234 ms shows it,
            // while one ending in 1235 ms does not.
            if (currentTime % 2 == 0) {
                if (interstitialAd != null) {
                    interstitialAd.show();
                }
            }
        }
    }

    /**
     * The result is at least 1 in either orientation, because the larger side is always the
     * numerator.
     */
    private float getScreenRatio() {
        float width = getWidth(getRealMetrics());
        float height = getHeight(getRealMetrics());
        return (width > height) ? (width / height) : (height / width);
    }

    /**
     * Real metrics give the full display size with system bars included; getActivity makes this
     * depend on the fragment being attached.
     */
    private DisplayMetrics getRealMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics;
    }

    private int getWidth(DisplayMetrics metrics) {
        return metrics.widthPixels;
    }

    private int getHeight(DisplayMetrics metrics) {
        return metrics.heightPixels;
    }

    @Override
    protected void initViews() {

    }

    /**
     * The four subtext views are bound before refreshSubtexts writes to them. Each switch gets its
     * stored state before its listener is attached, so the initial setChecked does not trigger a
     * write.
     */
    private void setupSwitches() {
        resolutionText = (TextView) findView(R.id.sub_text_resolution);
        qualityText = (TextView) findView(R.id.sub_text_quality);
        fpsText = (TextView) findView(R.id.fps_subtext);
        orientationText = (TextView) findView(R.id.orient_subtext);
        refreshSubtexts();
        final SwitchCompat soundSwitch = (SwitchCompat) findView(R.id.sound_btn);
        final SwitchCompat countdownSwitch = (SwitchCompat) findView(R.id.count_downt);
        soundSwitch.setChecked(RecordController.isRecordAudio(context));
        countdownSwitch.setChecked(RecordController.isCountdownEnabled(context));

        // Each toggle is written straight to RecordController; there is no separate save step.
        soundSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                RecordController.setRecordAudio(context, true);
            } else {
                RecordController.setRecordAudio(context, false);
            }
        });
        countdownSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                RecordController.setCountdownEnabled(context, true);
            } else {
                RecordController.setCountdownEnabled(context, false);
            }
        });

    }

    /**
     * The stored name is set first, but the entry at the stored index in the array picked by
     * isSupportResolution replaces it. That index must lie within the array's length, or the
     * lookup throws.
     */
    private void refreshSubtexts() {
        resolutionText.setText(RecordController.getResolutionName(context));
        if (!DialogUtils.isSupportResolution(windowManager, context)) {
            String[] resolution = getResources().getStringArray(R.array.resolution);
            resolutionText.setText(resolution[RecordController.getResolutionIndex(context)]);

        } else {
            String[] resolutionSupport = getResources().getStringArray(R.array.resolution_support);
            resolutionText.setText(resolutionSupport[RecordController.getResolutionIndex(context)]);

        }
        // Quality, frame rate and orientation subtexts show the stored names unchanged.
        qualityText.setText(RecordController.getQualityName(context));
        fpsText.setText(RecordController.getFpsName(context));
        orientationText.setText(RecordController.getOrientationName(context));
    }

    @Override
    public View findView(@IdRes int resId) {
        // getView is null before onCreateView returns a view, so lookups work only after that
        // point.
        return getView().findViewById(resId);
    }

    @Override
    public void onClick(View v) {
        // Each case builds a fresh dialog. Tapping an item saves it at once, and the empty OK
        // handler only closes the dialog.
        switch (v.getId()) {
            case R.id.btn_resolution:
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                // Uses the same check as refreshSubtexts, so the index saved here points into the
                // array that is read back later.
                if (!DialogUtils.isSupportResolution(windowManager, context)) {
                    builder.setTitle(R.string.video_resolution)
                            .setSingleChoiceItems(R.array.resolution, RecordController.getResolutionIndex(context), (dialog, which) -> {
                                // Index and name come from the same array; picking the third entry
                                // stores 2 together with that entry's text.
                                RecordController.setResolutionIndex(context, which);
                                String[] resolutionArray = getResources().getStringArray(R.array.resolution);
                                resolutionText.setText(resolutionArray[which]);
                                RecordController.setResolutionName(context, resolutionArray[which]);
                            })
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    builder.setTitle(R.string.video_resolution)
                            .setSingleChoiceItems(R.array.resolution_support, RecordController.getResolutionIndex(context), (dialog, which) -> {
                                RecordController.setResolutionIndex(context, which);
                                String[] resolutionSupport = getResources().getStringArray(R.array.resolution_support);
                                resolutionText.setText(resolutionSupport[which]);
                                RecordController.setResolutionName(context, resolutionSupport[which]);
                            })
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // Runs straight after show, without waiting for the dialog to close.
                showAdOnExit(true);
                break;
            case R.id.btn_quality:
                builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(R.string.video_quality)
                        .setSingleChoiceItems(R.array._quality, RecordController.getQualityIndex(context), (dialog, which) -> {
                            String[] videoQuality = getResources().getStringArray(R.array._quality);
                            RecordController.setQualityIndex(context, which);
                            // Quality also stores a numeric value that DialogUtils derives from
                            // the chosen index, alongside the index and name.
                            RecordController.setQualityValue(context, DialogUtils.getQualityValue(which));
                            qualityText.setText(videoQuality[which]);
                            RecordController.setQualityName(context, videoQuality[which]);
                        })
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        });
                AlertDialog alert = builder.create();
                alert.show();
                showAdOnExit(true);
                break;
            case R.id.btn_fps:
                builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(R.string.fps)
                        .setSingleChoiceItems(R.array._fps, RecordController.getFpsIndex(context), (dialog, which) -> {
                            String[] videoFps = getResources().getStringArray(R.array._fps);
                            fpsText.setText(videoFps[which]);
                            RecordController.setFpsName(context, videoFps[which]);
                            // Frame rate stores only its name and index, with no separate numeric
                            // value.
                            RecordController.setFpsIndex(context, which);
                        })
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        });
                alert = builder.create();

                alert.show();
                showAdOnExit(true);
                break;
            case R.id.btn_orientation:
                builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(R.string.orientation)
                        .setSingleChoiceItems(R.array._orientation, RecordController.getOrientationIndex(context), (dialog, which) -> {
                            String[] videoOrientation = getResources().getStringArray(R.array._orientation);
                            RecordController.setOrientationIndex(context, which);
                            orientationText.setText(videoOrientation[which]);
                            // The name is stored along with the index so the subtext can be filled
                            // without reading the array.
                            RecordController.setOrientationName(context, videoOrientation[which]);
                        })
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        });
                alert = builder.create();
                alert.show();
                showAdOnExit(true);
                break;
            case R.id.video_location_btn:
                LocationDialog locationDialog = new LocationDialog();
                // The dialog builds its own views and reads storage sizes each time it is opened.
                locationDialog.showLocationDialog(context);
                showAdOnExit(true);
                break;
        }
    }



    private void unused() {
    }

    /**
     * Declared as an inner class, so it can use the fragment's context and getString.
     */
    public class LocationDialog {
        public void showLocationDialog(Context context) {
            final Dialog locationDialog = new Dialog(context);
            locationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The back key closes it as well as the close icon does.
            locationDialog.setCancelable(true);
            locationDialog.setContentView(R.layout.dialog_location);
            ImageView close = locationDialog.findViewById(R.id.close);
            TextView internalAvailable = locationDialog.findViewById(R.id.location_info);
            TextView storageTextView = locationDialog.findViewById(R.id.name_image_info);
            ArrayList<String> arrayList = StorageUtils.getStoragePaths(SettingsFragment.this.context);
            // Only the first storage path is used, so the returned list must not be empty.
            long allMemory = StorageUtils.getTotalSize(arrayList.get(0));
            long internalUsed = StorageUtils.getUsedSize(arrayList.get(0));
            // Free space is total minus used; 64 GB total with 40 GB used gives 24 GB.
            long availableMemory = allMemory - internalUsed;
            // Displayed as free/total, followed by the avai string.
            storageTextView.setText(Formatter.formatFileSize(SettingsFragment.this.context, availableMemory) + "/" + Formatter.formatFileSize(SettingsFragment.this.context, allMemory) + " " + getString(R.string.avai));
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    locationDialog.dismiss();
                }
            });
            locationDialog.show();

        }
    }
}
