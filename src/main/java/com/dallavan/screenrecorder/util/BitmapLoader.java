package com.dallavan.screenrecorder.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files for the editor, sampled down so they do not take more memory than the
 * screen needs.
 */
public class BitmapLoader {

    public BitmapLoader(Context context) {
    }

    /**
     * Halves the sample size while the decoded height stays at or above reqHeight, so a 4000 px
     * tall image with reqHeight 1920 decodes at 2000 px. Returns null when the file can't be read.
     */
    public Bitmap decodeScaled(String path, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (reqHeight > 0 && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
