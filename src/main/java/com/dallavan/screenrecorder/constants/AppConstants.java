/*
 * Holds fixed values used by the screen recorder code: notification channel ids and notification
 * ids, intent action strings grouped under NotificationActions, request codes, a default delay,
 * storage folder paths, and file name prefixes and extensions. The one method, loadLauncherBitmap,
 * decodes the launcher background drawable and returns null rather than throwing when decoding
 * fails, so callers only need a null check.
 */
package com.dallavan.screenrecorder.constants;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;

public class AppConstants {

    public static final String APP_TAG = "screenrecorder";
    public static final String SHOW_VIDEOS_LIST_ACTION = "com.dallavan.customnotification.SHOWVIDEOSLIST";
    public static final String SHARE_CHANNEL_ID = "share_notification_channel_id1";
    public static final String EDIT_CHANNEL_ID = "edit_notification_dallavan";
    /**
     * The edit and share notifications use different ids (1004 and 1005), so posting one does not
     * replace the other; a notification posted again with the same id replaces the earlier one.
     */
    public static final int NOTIFICATION_ID_EDIT = 1004;
    public static final int NOTIFICATION_ID_SHARE = 1005;
    public static final String EDIT_VIDEO_TYPE = "edit_video";
    public static final String IMAGE_VIDEO_TYPE = "image_video";
    public static final int REQUEST_CODE_PICK = 5002;
    public static final long DEFAULT_DELAY_MS = 300;

    /**
     * Interface fields are implicitly public static final, so this interface only groups action
     * strings. Each value is distinct, so a receiver can tell the actions apart by comparing the
     * intent action.
     */
    public interface NotificationActions {
        String ACTION_MAIN = "com.dallavan.customnotification.action.main";
        String ACTION_INIT = "com.dallavan.customnotification.action.init";
        String ACTION_PREV = "com.dallavan.customnotification.action.prev";
        String ACTION_PLAY = "com.dallavan.customnotification.action.play";
        String ACTION_NEXT = "com.dallavan.customnotification.action.next";
        String ACTION_START_FOREGROUND = "com.dallavan.customnotification.action.startforeground";
        String ACTION_STOP_FOREGROUND = "com.dallavan.customnotification.action.stopforeground";
        String ACTION_START_RECORD = "com.dallavan.customnotification.action.startrecord";
        String ACTION_START_RECORDING = "com.dallavan.customnotification.action.startrecording";
        String ACTION_STOP_RECORD = "com.dallavan.customnotification.action.stoprecord";
        String ACTION_PAUSE = "com.dallavan.customnotification.action.pause";
        String ACTION_RESUME = "com.dallavan.customnotification.action.resume";
        String ACTION_CAPTURE = "com.dallavan.customnotification.action.capture";
        String ACTION_PERMISSION_CAPTURE = "com.dallavan.customnotification.action.PERMISSION_CAPTUER";
        String ACTION_VISIBLE_VIEW = "com.dallavan.customnotification.action.VISIBLE_VIEW";
    }

    /**
     * The value 101 differs from REQUEST_CODE_PICK (5002), so both requests can be told apart when
     * their results reach the same handler.
     */
    public interface RequestCodes {

        int REQUEST_CODE_CAPTURE = 101;
    }

    /**
     * Both folder paths start with "/", so they append directly to a base directory path that has
     * no trailing slash.
     */
    public static final String RECORDER_FOLDER = "/bsRecorder/ScreenRecorder";
    public static final String SCREENSHOT_FOLDER = "/bsRecorder/Screenshots";
    /**
     * The prefixes have no extension; MP4_EXTENSION and GIF_EXTENSION already include the leading
     * dot, so prefix plus extension needs no separator.
     */
    public static final String CUT_VIDEO_PREFIX = "Cut_video";
    public static final String GIF_IMAGE_PREFIX = "Gif_image";
    public static final String MERGE_VIDEO_PREFIX = "Merge_video";
    public static final String MP4_EXTENSION = ".mp4";
    public static final String GIF_EXTENSION = ".gif";

    /**
     * Decodes with default Options. Catching Error as well as Exception means an OutOfMemoryError
     * during decoding gives null instead of crashing the caller.
     */
    public static Bitmap loadLauncherBitmap(Context context) {
        // Starts as null, so any path that throws before the assignment returns null.
        Bitmap background = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_background, options);
        } catch (Error | Exception e) {
        }
        return background;
    }
}
