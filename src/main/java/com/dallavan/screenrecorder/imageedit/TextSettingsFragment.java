/*
 * Panel of controls that restyle the selected text sticker. Each button, swatch and seek bar maps
 * to one TextStyleListener call, so the panel holds no style state of its own. Values flow the
 * other way through setSizeValue, setAlphaValue and setSpacingValue, which the host calls to show
 * the sticker's current settings. The listener must be set with setStyleListener before any
 * control is used, and the view must exist before those setters run.
 */
package com.dallavan.screenrecorder.imageedit;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.screenrecorder.listener.TextStyleListener;

/**
 * Style panel of the selected text sticker. Each control calls the TextStyleListener method that
 * does its job in ImageEditFragment: fonts, alignment, turning, moving, zooming, text and
 * background colour, opacity and line spacing.
 */
public class TextSettingsFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String ARG_SIZE = "size";
    /**
     * Six swatch colours per row; the background row adds a transparent swatch in front of them.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE};
    /**
     * Every id here gets this fragment as its click listener, and onClick switches on the same
     * ids.
     */
    private static final int[] BUTTONS = {R.id.btn_font_normal, R.id.btn_font_bold, R.id.btn_font_serif,
            R.id.btn_font_mono, R.id.btn_align_left, R.id.btn_align_center, R.id.btn_align_right,
            R.id.btn_rotate_left, R.id.btn_rotate_right, R.id.btn_move_up, R.id.btn_move_down,
            R.id.btn_move_left, R.id.btn_move_right, R.id.btn_zoom_in, R.id.btn_zoom_out};

    private TextStyleListener styleListener;
    private TextView sizeText;
    private SeekBar alphaSeek;
    private SeekBar spacingSeek;

    public static TextSettingsFragment newInstance(int size) {
        TextSettingsFragment fragment = new TextSettingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SIZE, size);
        fragment.setArguments(args);
        // Retaining the instance keeps the listener field, which the arguments don't carry, across
        // a configuration change.
        fragment.setRetainInstance(true);
        return fragment;
    }

    public TextSettingsFragment setStyleListener(TextStyleListener listener) {
        styleListener = listener;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (int id : BUTTONS) {
            view.findViewById(id).setOnClickListener(this);
        }
        sizeText = view.findViewById(R.id.text_size_value);
        alphaSeek = view.findViewById(R.id.seek_alpha);
        spacingSeek = view.findViewById(R.id.seek_spacing);
        alphaSeek.setOnSeekBarChangeListener(this);
        spacingSeek.setOnSeekBarChangeListener(this);
        addColors(view.findViewById(R.id.text_colors), false);
        addColors(view.findViewById(R.id.background_colors), true);
        // The starting size comes from the arguments given to newInstance; alpha and spacing
        // change only through their setters.
        setSizeValue(getArguments().getInt(ARG_SIZE));
    }

    /** One swatch per colour; the background row starts with a transparent one. */
    private void addColors(LinearLayout row, boolean background) {
        // Starting at -1 for the background row adds one extra swatch: 7 in the background row, 6
        // in the text row.
        for (int i = background ? -1 : 0; i < COLORS.length; i++) {
            // The colour goes into a final local so each click lambda keeps its own swatch's
            // colour.
            final int color = i < 0 ? Color.TRANSPARENT : COLORS[i];
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(v -> {
                if (background) {
                    styleListener.setBackgroundColor(color);
                } else {
                    styleListener.setTextColor(color);
                }
            });
            // Width 0 with weight 1 splits the row equally among the swatches.
            row.addView(swatch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    /** Shown again for another sticker: the values are read back from it. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // These are listener calls rather than direct reads because the fragment keeps no copy
            // of the sticker's values.
            styleListener.showSizeAndSpacing();
            styleListener.showAlpha();
        }
    }

    public void setSizeValue(int value) {
        // Sets the label only; size has no seek bar here, so nothing goes back to the listener.
        sizeText.setText(getString(R.string.text_size_value, value));
    }

    public void setAlphaValue(int value) {
        // setProgress here fires onProgressChanged with fromUser false, which is ignored, so
        // showing a value doesn't restyle the sticker again.
        alphaSeek.setProgress(value);
    }

    public void setSpacingValue(int value) {
        spacingSeek.setProgress(value);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_font_normal: styleListener.setFont(Typeface.DEFAULT); break;
            case R.id.btn_font_bold: styleListener.setFont(Typeface.DEFAULT_BOLD); break;
            case R.id.btn_font_serif: styleListener.setFont(Typeface.SERIF); break;
            case R.id.btn_font_mono: styleListener.setFont(Typeface.MONOSPACE); break;
            case R.id.btn_align_left: styleListener.alignLeft(); break;
            case R.id.btn_align_center: styleListener.alignCenter(); break;
            case R.id.btn_align_right: styleListener.alignRight(); break;
            // The rotate, move and zoom buttons all pass 0 to their listener methods; what that
            // argument does is decided by the listener.
            case R.id.btn_rotate_left: styleListener.rotateLeft(0); break;
            case R.id.btn_rotate_right: styleListener.rotateRight(0); break;
            case R.id.btn_move_up: styleListener.moveUp(0); break;
            case R.id.btn_move_down: styleListener.moveDown(0); break;
            case R.id.btn_move_left: styleListener.moveLeft(0); break;
            case R.id.btn_move_right: styleListener.moveRight(0); break;
            case R.id.btn_zoom_in: styleListener.zoomIn(0); break;
            case R.id.btn_zoom_out: styleListener.zoomOut(0); break;
            default: break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        if (seekBar == alphaSeek) {
            styleListener.setTextAlpha(progress);
        } else {
            styleListener.setLineSpacing(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
