package com.dallavan.screenrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.dallavan.screenrecorder.constants.AppConstants;
import com.dallavan.screenrecorder.service.RecordService;

/**
 * Asks the system for screen-capture consent. On OK it hands the projection to RecordService and
 * has it record ("cmd" true) or take a screenshot ("cmd" false); a refused record leaves the
 * service not recording, with its floating button shown again.
 */
public class ProjectionActivity extends Activity {

    private MediaProjectionManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (savedInstanceState == null) {
            startActivityForResult(manager.createScreenCaptureIntent(), AppConstants.RequestCodes.REQUEST_CODE_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != AppConstants.RequestCodes.REQUEST_CODE_CAPTURE) return;
        boolean record = getIntent().getBooleanExtra("cmd", false);
        if (resultCode == RESULT_OK && data != null) {
            RecordService.projection = manager.getMediaProjection(resultCode, data);
            startService(new Intent(this, RecordService.class)
                    .setAction(record ? RecordService.ACTION_START_RECORDING_TAR : RecordService.ACTION_CAPTURE));
        } else if (record) {
            startService(new Intent(this, RecordService.class).setAction(RecordService.ACTION_PLAY));
        }
        finish();
    }
}
