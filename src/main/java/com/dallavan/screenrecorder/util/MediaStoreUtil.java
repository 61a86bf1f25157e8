/*
 * Builds one row of ContentValues from a file's path, name, size and MIME type, adds the duration
 * and resolution of videos when MediaMetadataRetriever can read them, and inserts the row into the
 * external video or image table; the Uri returned is whatever the resolver's insert returns.
 */
package com.dallavan.screenrecorder.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;

/**
 * Adds the files the app writes to MediaStore, so that the lists (which query MediaStore) show
 * them.
 */
public class MediaStoreUtil {

    public static Uri addVideo(ContentResolver resolver, Context context, String path) {
        ContentValues values = values(new File(path), "video/mp4");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The duration goes in as the metadata string, which is null when the file has no
            // duration entry.
            values.put(MediaStore.Video.Media.DURATION, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Written as "widthxheight", e.g. "1080x1920", and only when both dimensions were
            // found.
            if (width != null && height != null) values.put(MediaStore.Video.Media.RESOLUTION, width + "x" + height);
        } catch (RuntimeException e) {
            // A metadata failure does not stop the insert; the row is still added, just without
            // duration or resolution.
            DebugLog.log("MediaStoreUtil", "no metadata for " + path);
        } finally {
            // Release runs on every path, and its own exception is swallowed so it cannot prevent
            // the insert below.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static Uri addImage(ContentResolver resolver, Context context, String path) {
        // The type is guessed from the file extension; an unknown extension falls back to
        // image/png.
        String mime = URLConnection.guessContentTypeFromName(path);
        ContentValues values = values(new File(path), mime != null ? mime : "image/png");
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static ContentValues values(File file, String mime) {
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Only the last extension is dropped: "Shot.2.png" becomes "Shot.2", and a name without a
        // dot is kept whole.
        values.put(MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // DATE_ADDED is in seconds since the epoch, hence the millisecond clock divided by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        return values;
    }
}
