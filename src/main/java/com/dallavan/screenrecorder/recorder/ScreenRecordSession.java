/*
 * Records the screen into an MP4 through a MediaProjection. start reads size, frame rate, bit rate
 * and audio from RecordController, prepares a MediaRecorder writing to a new timestamped file, and
 * mirrors the screen into the recorder's surface. stop ends the recording, then either registers
 * the file with MediaStore or deletes it. Both paths go through release, which also stops the
 * projection, so each session records once. If the projection is stopped from outside, the
 * callback asks RecordService to stop the recording.
 */
package com.dallavan.screenrecorder.recorder;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.screenrecorder.constants.AppConstants;
import com.dallavan.screenrecorder.controller.RecordController;
import com.dallavan.screenrecorder.service.RecordService;
import com.dallavan.screenrecorder.util.DebugLog;
import com.dallavan.screenrecorder.util.DialogUtils;
import com.dallavan.screenrecorder.util.FileUtils;
import com.dallavan.screenrecorder.util.MediaStoreUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One recording: the projection mirrors the screen onto a virtual display drawn into a
 * MediaRecorder's surface, set up from the stored settings, into a new file in
 * bsRecorder/ScreenRecorder.
 */
public class ScreenRecordSession {

    private static final String TAG = "ScreenRecordSession";
    private final Context context;
    private final MediaProjection projection;
    // A projection stopped from outside (the system or the user) ends the recording.
    private final MediaProjection.Callback callback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // Guards against a late onStop after release has set recorder to null.
            if (recorder != null) {
                context.startService(new Intent(context, RecordService.class).setAction(RecordService.ACTION_STOP_RECORDING));
            }
        }
    };
    private MediaRecorder recorder;
    private VirtualDisplay display;
    private FileOutputStream output;
    private File file;

    public ScreenRecordSession(Context context, MediaProjection projection) {
        this.context = context;
        this.projection = projection;
    }

    private static int number(String text) {
        // Keeps only the digits, so an entry such as "720p" gives 720; a string with no digits
        // throws NumberFormatException.
        return Integer.parseInt(text.replaceAll("\\D", ""));
    }

    /**
     * The short side is the chosen resolution (the array the settings tab shows), the long side
     * follows the stored screen ratio; orientation 1 is portrait, 2 landscape, 0 the screen's.
     */
    private int[] videoSize(DisplayMetrics metrics) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The stored resolution index is applied to whichever array is chosen here, so it has to
        // fit both arrays.
        int arrayId = DialogUtils.isSupportResolution(windowManager, context) ? R.array.resolution_support : R.array.resolution;
        int shortSide = number(context.getResources().getStringArray(arrayId)[RecordController.getResolutionIndex(context)]);
        float ratio = RecordController.getScreenRatio(context);
        // A stored ratio below 1, such as the default 0, is replaced by the real screen's long
        // side over its short side.
        if (ratio < 1) {
            ratio = (float) Math.max(metrics.widthPixels, metrics.heightPixels) / Math.min(metrics.widthPixels, metrics.heightPixels);
        }
        // Dividing by 2 and then multiplying by 2 rounds down to an even size: a short side of 480
        // at ratio 2.2222 gives 1066.67, which rounds to 1067 and then becomes 1066.
        int longSide = Math.round(shortSide * ratio) / 2 * 2;
        int orientation = RecordController.getOrientationIndex(context);
        boolean landscape = orientation == 2 || (orientation == 0 && metrics.widthPixels > metrics.heightPixels);
        // Width comes first: portrait 480 x 1066 becomes 1066 x 480 in landscape.
        return landscape ? new int[]{longSide, shortSide} : new int[]{shortSide, longSide};
    }

    public void start() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        int[] size = videoSize(metrics);
        int fps = number(context.getResources().getStringArray(R.array._fps)[RecordController.getFpsIndex(context)]);
        boolean audio = RecordController.isRecordAudio(context);
        // The US locale keeps the timestamp digits ASCII on every device.
        String name = "Record_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        file = new File(FileUtils.createAppFolder(), name + AppConstants.MP4_EXTENSION);
        try {
            output = new FileOutputStream(file);
            recorder = new MediaRecorder();
            // MediaRecorder needs its sources set before the output format, and the encoders,
            // size, bit rate and frame rate after it; with audio off, both the audio source and
            // the audio encoder are skipped.
            if (audio) recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // The recorder writes through the stream's descriptor, so output stays open until
            // release closes it.
            recorder.setOutputFile(output.getFD());
            recorder.setVideoSize(size[0], size[1]);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (audio) recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncodingBitRate(RecordController.getQualityValue(context));
            recorder.setVideoFrameRate(fps);
            recorder.prepare();
            // Android 14 refuses to start a capture before a callback is registered.
            projection.registerCallback(callback, new Handler(Looper.getMainLooper()));
            // The recorder's surface exists only after prepare, so the display is created here and
            // the recorder started last, once frames can flow.
            display = projection.createVirtualDisplay(TAG, size[0], size[1], metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // An IOException from the file or from prepare, or a RuntimeException from any setter,
            // lands here: everything built so far is released and the partial file removed.
            DebugLog.log(TAG, "start failed: " + e);
            release();
            file.delete();
        }
    }

    /** Ends the recording and puts the file into MediaStore; a recording with no data is deleted. */
    public void stop() {
        // There is nothing to stop if start failed or stop already ran, since release leaves
        // recorder null.
        if (recorder == null) return;
        boolean saved = true;
        try {
            // MediaRecorder.stop throws when no valid data was recorded, for example when it is
            // stopped right after start; such a file is then deleted.
            recorder.stop();
        } catch (RuntimeException e) {
            saved = false;
        }
        release();
        if (saved) MediaStoreUtil.addVideo(context.getContentResolver(), context, file.getPath());
        else file.delete();
    }

    private void release() {
        // The callback is removed before the projection.stop below, so stopping the projection
        // here doesn't reach onStop.
        projection.unregisterCallback(callback);
        if (display != null) display.release();
        if (recorder != null) recorder.release();
        recorder = null;
        display = null;
        try {
            // The stream is closed after the recorder is released because the recorder wrote
            // through it; a close error is ignored.
            if (output != null) output.close();
        } catch (IOException ignored) {
        }
        projection.stop();
    }
}
