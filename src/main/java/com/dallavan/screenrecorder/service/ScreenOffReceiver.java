package com.dallavan.screenrecorder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by RecordService for screen-off: a recording in progress is stopped, since the screen
 * it records went dark.
 */
public class ScreenOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && RecordService.recording) {
            context.startService(new Intent(context, RecordService.class).setAction(RecordService.ACTION_STOP_RECORDING));
        }
    }
}
