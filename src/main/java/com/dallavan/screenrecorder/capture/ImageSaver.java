/*
 * Saves a screenshot bitmap as a PNG in a background task. save reports the start at once and
 * writes the file on a worker thread. Back on the main thread it may add the file to MediaStore
 * and may have the registered list reload. Last, it reports success or failure to the caller.
 */
package com.dallavan.screenrecorder.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dallavan.screenrecorder.ScreenCaptureApplication;
import com.dallavan.screenrecorder.listener.OnClearListener;
import com.dallavan.screenrecorder.listener.holder.CompleteListenerHolder;
import com.dallavan.screenrecorder.util.MediaStoreUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the captured bitmap to the file ScreenCaptureApplication holds for it, off the main
 * thread, and reports back on the main thread.
 */
public class ImageSaver {

    public interface Callback {
        void onSaveStarted();

        void onSaveCompleted(boolean isSuccess);
    }

    private final Context context;

    public ImageSaver(Context context) {
        // Kept as the application context because save casts it to ScreenCaptureApplication to
        // find the target file.
        this.context = context.getApplicationContext();
    }

    /**
     * addToMediaStore puts the saved image into MediaStore; notifyList has the screenshots list
     * (registered in CompleteListenerHolder) reload.
     */
    @SuppressLint("StaticFieldLeak")
    public void save(final Bitmap bitmap, final Callback callback, final boolean addToMediaStore, final boolean notifyList) {
        // The file is read when save is called, so a later capture that replaces it doesn't change
        // where this bitmap goes.
        final File file = ((ScreenCaptureApplication) context).getCapturedFile();
        callback.onSaveStarted();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // With no file there is nothing to write, and the caller is told false.
                if (file == null) return false;
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality of 100 is ignored; compress returns false if
                    // encoding fails, and the stream is closed either way.
                    return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // MediaStore and the list refresh happen only after a successful write; the
                // callback always runs, last.
                if (saved && addToMediaStore) {
                    MediaStoreUtil.addImage(context.getContentResolver(), context, file.getPath());
                }
                OnClearListener listener = CompleteListenerHolder.getInstance().getListener();
                if (saved && notifyList && listener != null) listener.onClear();
                callback.onSaveCompleted(saved);
            }
        }.execute();
    }
}
