package com.dallavan.screenrecorder.custom.indicators;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical list layout used by the videos and screenshots lists.
 */
public class LayoutMangager extends LinearLayoutManager {
    public LayoutMangager(Activity activity) {
        super(activity);
    }
}
