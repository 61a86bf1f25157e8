// Stand-in for the maker's ad library (com.dallavan.core): a plain exit dialog without the ad.
package com.dallavan.core;

import android.app.Activity;
import android.app.AlertDialog;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;

public class ExitDialog {
    private final AlertDialog dialog;

    private ExitDialog(Builder b) {
        dialog = new AlertDialog.Builder(b.activity)
                .setMessage(R.string.lib_core_exit_message)
                .setCancelable(b.cancelable)
                .setPositiveButton(android.R.string.ok, (d, w) -> b.listener.onExit())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Activity activity;
        private final OnExitListener listener;
        private boolean cancelable = true, autoShow = true;

        public Builder(Activity activity, String adId, OnExitListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setAutoShow(boolean autoShow) {
            this.autoShow = autoShow;
            return this;
        }

        public ExitDialog build() {
            ExitDialog d = new ExitDialog(this);
            if (autoShow) d.show();
            return d;
        }
    }
}
