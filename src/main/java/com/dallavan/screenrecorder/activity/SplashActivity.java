/*
 * Startup screen built on StartActivity that supplies its layout, ad id and MainActivity as the
 * next screen, and proceeds only once PermissionHelper's permissions are granted.
 */
package com.dallavan.screenrecorder.activity;

import android.content.Intent;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.core.StartActivity;
import com.dallavan.screenrecorder.util.PermissionHelper;

public class SplashActivity extends StartActivity implements PermissionHelper.Listener {
    @Override
    protected void onStartup() {
        // When the check returns false, proceeding waits for onPermissionResult or for the result
        // from the settings screen.
        if (PermissionHelper.checkPermissions(this, this)) {
            proceed();
        }
    }

    @Override
    protected String getAdId() {
        return getString(R.string.full_ad_id);
    }

    @Override
    protected void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void onPermissionResult(int requestCode) {
        proceed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the settings screen with RESULT_OK proceeds directly; any other result
        // re-runs the permission check first.
        if (requestCode == PermissionHelper.REQUEST_CODE_SETTINGS) {
            if (resultCode == RESULT_OK) {
                proceed();
            } else {
                if (PermissionHelper.checkPermissions(this, this)) {
                    proceed();
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }
}
