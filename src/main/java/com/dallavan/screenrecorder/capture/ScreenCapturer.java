/*
 * Takes a single screenshot through a MediaProjection. capture sizes an ImageReader to the real
 * screen and mirrors the screen into it. The first frame that reaches onImage is copied to a
 * bitmap, and everything is released. The bitmap goes to ScreenCaptureApplication with a new
 * timestamped file, then the preview activity opens and RecordService shows its menu button again.
 * Because release stops the projection, an instance captures once.
 */
package com.dallavan.screenrecorder.capture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dallavan.screenrecorder.ScreenCaptureApplication;
import com.dallavan.screenrecorder.activity.PreviewCaptureImageActivity;
import com.dallavan.screenrecorder.service.RecordService;
import com.dallavan.screenrecorder.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes one frame of the screen: the projection mirrors the screen onto a virtual display whose
 * surface is an ImageReader's, and the first image that arrives becomes the screenshot.
 */
public class ScreenCapturer {

    private final Context context;
    private final MediaProjection projection;
    /**
     * The reader, projection and virtual display callbacks all run on the main thread, so onImage
     * can start the activity and the service directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaProjection.Callback callback = new MediaProjection.Callback() {
    };
    private ImageReader reader;
    private VirtualDisplay display;

    public ScreenCapturer(Context context, MediaProjection projection) {
        this.context = context;
        this.projection = projection;
    }

    public void capture() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // RGBA_8888 gives 4 bytes per pixel, matching an ARGB_8888 bitmap, so the buffer can be
        // copied straight in.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> onImage(r, width, height), handler);
        // Android 14 refuses to start a capture before a callback is registered.
        projection.registerCallback(callback, handler);
        display = projection.createVirtualDisplay("ScreenCapturer", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
    }

    private void onImage(ImageReader imageReader, int width, int height) {
        Image image = imageReader.acquireLatestImage();
        if (image == null) return;
        Image.Plane plane = image.getPlanes()[0];
        // A row may be padded past the width: copy the padded rows, then crop.
        Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        // The pixels are already copied, so the image goes back to the reader before the reader
        // itself is closed.
        image.close();
        release();
        Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
        // The US locale keeps the timestamp digits ASCII whatever the device language.
        String name = "Screenshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png";
        ((ScreenCaptureApplication) context.getApplicationContext()).setCaptured(bitmap, new File(FileUtils.createFolders(), name));
        context.startActivity(PreviewCaptureImageActivity.createIntent(context));
        context.startService(new Intent(context, RecordService.class).setAction(RecordService.ACTION_SHOW_MENU_BUTTON));
    }

    private void release() {
        // Clearing the listener first means a frame still queued never reaches onImage a second
        // time.
        reader.setOnImageAvailableListener(null, null);
        display.release();
        reader.close();
        projection.unregisterCallback(callback);
        projection.stop();
    }
}
