// Stand-in for the maker's ad library (com.dallavan.core): the cross-promotion dialog, without offers.
package com.dallavan.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;

public class CrsDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.lib_core_no_offers)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
