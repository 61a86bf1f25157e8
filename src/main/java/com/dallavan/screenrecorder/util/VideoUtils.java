package com.dallavan.screenrecorder.util;

import android.media.MediaMetadataRetriever;

public class VideoUtils {

    /**
     * Duration in ms read from the file itself, 0 when it cannot be read.
     */
    public static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
