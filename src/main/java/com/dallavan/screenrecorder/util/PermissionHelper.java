package com.dallavan.screenrecorder.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * Checks the storage and audio permissions the recorder needs, and asks for them when missing.
 */
public class PermissionHelper {

    /** Request code of the app's settings screen, opened after a refusal. */
    public static final int REQUEST_CODE_SETTINGS = 1000;

    private static final String[] PERMISSIONS = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO
    };

    public interface Listener {
        void onPermissionResult(int requestCode);
    }

    /**
     * Returns true when every permission is granted already. Otherwise asks for them and returns
     * false: the listener hears once all are granted, and any refusal opens the app's
     * settings screen for result under REQUEST_CODE_SETTINGS.
     */
    public static boolean checkPermissions(final Activity activity, final Listener listener) {
        boolean granted = true;
        for (String permission : PERMISSIONS) {
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            return true;
        }
        Dexter.withActivity(activity)
            .withPermissions(PERMISSIONS)
            .withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        listener.onPermissionResult(REQUEST_CODE_SETTINGS);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            })
            .check();
        return false;
    }
}
