package com.dallavan.screenrecorder.util.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dallavan.screenrecorder.util.FileUtils;
import com.dallavan.screenrecorder.util.MediaStoreUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an edited bitmap as a PNG file in the screenshots folder, adds it to MediaStore and then
 * reports the file on the main thread. A failed write reports nothing.
 */
public class ImageSaveTask extends AsyncTask<Void, Void, String> {

    private final Activity activity;
    private final Bitmap bitmap;
    private final String outputPath;
    private final ImageSaveCallback callback;

    /**
     * A null outputPath saves to a new "Edit_" + time + ".png" file beside the screenshots.
     */
    public ImageSaveTask(Activity activity, Bitmap bitmap, String outputPath, ImageSaveCallback callback) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.outputPath = outputPath;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        File file = outputPath != null ? new File(outputPath) : new File(FileUtils.createFolders(), "Edit_" + System.currentTimeMillis() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        MediaStoreUtil.addImage(activity.getContentResolver(), activity, file.getPath());
        return file.getPath();
    }

    @Override
    protected void onPostExecute(String outputFile) {
        if (outputFile != null && callback != null) {
            callback.onEditDone(outputFile);
        }
    }

    public interface ImageSaveCallback {
        void onEditDone(String outputFile);
    }
}
