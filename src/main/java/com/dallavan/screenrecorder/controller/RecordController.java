/*
 * Static accessors for the recorder's settings, each reading or writing one key of the private
 * "record_settings" preferences. The list settings (resolution, quality, fps and orientation) keep
 * an index and may also keep a display name under the key plus "_name". Reading a name falls back
 * to the string-array entry at the stored index. Writing an index leaves any stored name as it
 * was.
 */
package com.dallavan.screenrecorder.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.screenrecorder.util.DialogUtils;

/**
 * The recorder's settings and shared flags, kept in SharedPreferences. The selection flag of the
 * tabs is one stored value under three setter names; the sort order of both lists is one int.
 */
public class RecordController {

    private static final String SERVICE_CLOSED = "service_closed";
    private static final String SELECTING = "selecting";
    private static final String COUNTDOWN = "countdown";
    private static final String RECORD_AUDIO = "record_audio";
    private static final String RESOLUTION = "resolution";
    private static final String QUALITY = "quality";
    private static final String QUALITY_VALUE = "quality_value";
    private static final String FPS = "fps";
    private static final String ORIENTATION = "orientation";
    private static final String SCREEN_RATIO = "screen_ratio";
    private static final String SORT = "sort";
    private static final int DEFAULT_QUALITY = 2;
    private static final int DEFAULT_FPS = 2;

    /**
     * Every accessor fetches the preferences by name here, so callers need only a Context and
     * never an instance of this class.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("record_settings", Context.MODE_PRIVATE);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        // apply writes to disk in the background, but a read right after sees the new value
        // through the in-memory copy.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** The stored name, or else the entry of a string array at the stored index. */
    private static String name(Context context, String key, int arrayId, int index) {
        String name = prefs(context).getString(key + "_name", null);
        // Example: with no "quality_name" stored and index 2, the third entry of the quality array
        // comes back. An index past the array's end throws ArrayIndexOutOfBoundsException.
        return name != null ? name : context.getResources().getStringArray(arrayId)[index];
    }

    public static void setServiceClosed(Context context, boolean closed) {
        putBoolean(context, SERVICE_CLOSED, closed);
    }

    /**
     * Reads the same "selecting" key that setSelectionMode and setSelecting write, so those calls
     * also change what this returns.
     */
    public static boolean isRecording(Context context) {
        return prefs(context).getBoolean(SELECTING, false);
    }

    public static void setRecording(Context context, boolean value) {
        putBoolean(context, SELECTING, value);
    }

    public static void setSelectionMode(Context context, boolean value) {
        putBoolean(context, SELECTING, value);
    }

    public static void setSelecting(Context context, boolean value) {
        putBoolean(context, SELECTING, value);
    }

    public static boolean isCountdownEnabled(Context context) {
        // Countdown and audio count as on until they are set.
        return prefs(context).getBoolean(COUNTDOWN, true);
    }

    public static void setCountdownEnabled(Context context, boolean enabled) {
        putBoolean(context, COUNTDOWN, enabled);
    }

    public static boolean isRecordAudio(Context context) {
        return prefs(context).getBoolean(RECORD_AUDIO, true);
    }

    public static void setRecordAudio(Context context, boolean enabled) {
        putBoolean(context, RECORD_AUDIO, enabled);
    }

    public static int getResolutionIndex(Context context) {
        return prefs(context).getInt(RESOLUTION, 0);
    }

    public static void setResolutionIndex(Context context, int index) {
        // Nothing checks the index against an array; getResolutionName and ScreenRecordSession
        // both index string arrays with it.
        putInt(context, RESOLUTION, index);
    }

    public static String getResolutionName(Context context) {
        return name(context, RESOLUTION, R.array.resolution, getResolutionIndex(context));
    }

    public static void setResolutionName(Context context, String name) {
        putString(context, RESOLUTION + "_name", name);
    }

    public static int getQualityIndex(Context context) {
        // Quality and fps default to index 2 when nothing is stored.
        return prefs(context).getInt(QUALITY, DEFAULT_QUALITY);
    }

    public static void setQualityIndex(Context context, int index) {
        putInt(context, QUALITY, index);
    }

    public static String getQualityName(Context context) {
        return name(context, QUALITY, R.array._quality, getQualityIndex(context));
    }

    public static void setQualityName(Context context, String name) {
        putString(context, QUALITY + "_name", name);
    }

    /** The video bit rate in bit/s. */
    public static int getQualityValue(Context context) {
        // A stored bit rate wins; without one, DialogUtils derives it from the quality index, so
        // it follows the index until setQualityValue is first called.
        return prefs(context).getInt(QUALITY_VALUE, DialogUtils.getQualityValue(getQualityIndex(context)));
    }

    public static void setQualityValue(Context context, int bitRate) {
        putInt(context, QUALITY_VALUE, bitRate);
    }

    public static int getFpsIndex(Context context) {
        return prefs(context).getInt(FPS, DEFAULT_FPS);
    }

    public static void setFpsIndex(Context context, int index) {
        putInt(context, FPS, index);
    }

    public static String getFpsName(Context context) {
        return name(context, FPS, R.array._fps, getFpsIndex(context));
    }

    public static void setFpsName(Context context, String name) {
        putString(context, FPS + "_name", name);
    }

    /** 0 auto (follows the screen), 1 portrait, 2 landscape. */
    public static int getOrientationIndex(Context context) {
        return prefs(context).getInt(ORIENTATION, 0);
    }

    public static void setOrientationIndex(Context context, int index) {
        putInt(context, ORIENTATION, index);
    }

    public static String getOrientationName(Context context) {
        return name(context, ORIENTATION, R.array._orientation, getOrientationIndex(context));
    }

    public static void setOrientationName(Context context, String name) {
        putString(context, ORIENTATION + "_name", name);
    }

    /** Long side over short side of the screen; 0 until the settings tab stores it. */
    public static float getScreenRatio(Context context) {
        // ScreenRecordSession treats any value below 1, this default included, as unset and
        // measures the screen instead.
        return prefs(context).getFloat(SCREEN_RATIO, 0f);
    }

    public static void setScreenRatio(Context context, float ratio) {
        prefs(context).edit().putFloat(SCREEN_RATIO, ratio).apply();
    }

    /** The sort code (0-3) both lists read. */
    public static int getSortOrder(Context context) {
        return prefs(context).getInt(SORT, 0);
    }

    public static int getSortType(Context context) {
        // Another name for getSortOrder: both read the one "sort" key.
        return getSortOrder(context);
    }
}
