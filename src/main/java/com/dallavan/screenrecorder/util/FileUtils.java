package com.dallavan.screenrecorder.util;

import android.os.Environment;

import com.dallavan.screenrecorder.constants.AppConstants;

import java.io.File;

/**
 * The app's folders on external storage and a file's duration.
 */
public class FileUtils {

    /** Makes bsRecorder/ScreenRecorder and returns it. */
    public static File createAppFolder() {
        return folder(AppConstants.RECORDER_FOLDER);
    }

    /** Makes bsRecorder/ScreenRecorder and bsRecorder/Screenshots; returns the Screenshots folder. */
    public static File createFolders() {
        createAppFolder();
        return folder(AppConstants.SCREENSHOT_FOLDER);
    }

    private static File folder(String path) {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);
        folder.mkdirs();
        return folder;
    }

    /** The duration in ms, 0 when it cannot be read. */
    public static long getDuration(String path) {
        return VideoUtils.getDuration(path);
    }
}
