package com.dallavan.screenrecorder;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Holds the last screenshot between ScreenCapturer, which takes it, and
 * PreviewCaptureImageActivity, which saves and shows it.
 */
public class ScreenCaptureApplication extends Application {

    private Bitmap capturedBitmap;
    private File capturedFile;

    public Bitmap getCapturedBitmap() {
        return capturedBitmap;
    }

    public File getCapturedFile() {
        return capturedFile;
    }

    public void setCaptured(Bitmap bitmap, File file) {
        capturedBitmap = bitmap;
        capturedFile = file;
    }
}
