package com.dallavan.screenrecorder.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the lists, the settings and the editors.
 */
public class DialogUtils {
    private static final int[] QUALITY_MBPS = {16, 12, 8, 5, 2};
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+)");

    public interface InputCallback {
        void onInput(String input);
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long ms) {
        long s = ms / 1000;
        if (s >= 3600) return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * Asks for a text prefilled with text. OK with a blank entry toasts emptyMessage instead of
     * calling back.
     */
    public static void showInputDialog(Context context, String title, String text, String emptyMessage, InputCallback callback) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(text);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String value = input.getText().toString();
                    if (value.trim().isEmpty()) {
                        Toast.makeText(context, emptyMessage, Toast.LENGTH_SHORT).show();
                    } else {
                        callback.onInput(value);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * True when the screen's shorter side has at least 1080 px; then the resolution_support array
     * (with 1080p) is offered instead of resolution.
     */
    public static boolean isSupportResolution(WindowManager windowManager, Context context) {
        if (windowManager == null) return false;
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return Math.min(metrics.widthPixels, metrics.heightPixels) >= 1080;
    }

    /**
     * Bit rate in bit/s for an index of the _quality array.
     */
    public static int getQualityValue(int index) {
        return QUALITY_MBPS[index] * 1000000;
    }

    /**
     * Seconds done, read from an ffmpeg progress line ("time=00:01:02.50"), at most durationSec;
     * previous when the line carries no time.
     */
    public static long getProcessedTime(String line, long durationSec, int previous) {
        Matcher matcher = line == null ? null : TIME.matcher(line);
        if (matcher == null || !matcher.find()) return previous;
        long seconds = Long.parseLong(matcher.group(1)) * 3600 + Long.parseLong(matcher.group(2)) * 60 + Long.parseLong(matcher.group(3));
        return Math.min(seconds, durationSec);
    }

    public static long getDuration(String path) {
        return VideoUtils.getDuration(path);
    }

    public static int[] getDisplaySize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static Uri getFileUri(Context context, File file) {
        return Uri.fromFile(file);
    }
}
