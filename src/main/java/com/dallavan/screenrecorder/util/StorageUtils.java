package com.dallavan.screenrecorder.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;

/**
 * Storage roots and their sizes in bytes.
 */
public class StorageUtils {

    /**
     * The primary external storage first, then the root of each other volume the app has a files
     * folder on.
     */
    public static ArrayList<String> getStorageDirectories(Context context) {
        ArrayList<String> dirs = new ArrayList<>();
        dirs.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) continue;
            String path = dir.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            String root = index > 0 ? path.substring(0, index) : path;
            if (!dirs.contains(root)) dirs.add(root);
        }
        return dirs;
    }

    public static ArrayList<String> getStoragePaths(Context context) {
        return getStorageDirectories(context);
    }

    public static long getTotalSize(String path) {
        return new StatFs(path).getTotalBytes();
    }

    public static long getFreeSize(String path) {
        return new StatFs(path).getAvailableBytes();
    }

    public static long getUsedSize(String path) {
        return getTotalSize(path) - getFreeSize(path);
    }
}
