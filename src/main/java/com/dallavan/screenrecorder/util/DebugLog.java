/*
 * Writes info or debug lines to the Android log only when BuildConfig.DEBUG is set; the
 * one-argument form tags its lines with AppConstants.APP_TAG.
 */
package com.dallavan.screenrecorder.util;

import android.util.Log;

import com.dallavan.screenrecorder.BuildConfig;
import com.dallavan.screenrecorder.constants.AppConstants;

/**
 * Debug logging that is silent in release builds.
 */
public class DebugLog {

    public static void log(String msg) {
        log(AppConstants.APP_TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (BuildConfig.DEBUG) Log.i(tag, msg);
    }

    public static void logD(String tag, String msg) {
        if (BuildConfig.DEBUG) Log.d(tag, msg);
    }
}
