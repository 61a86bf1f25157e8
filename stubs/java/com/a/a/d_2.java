// Stand-in for an obfuscated image loading library (Glide-like): a(...)/c(...) start a request, b(...) names
// the image, a(ImageView) decodes it scaled down to the view and sets it.
package com.a.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;

public class d_2 {
    private Uri uri;

    public static d_2 a(Activity activity) {
        return new d_2();
    }

    public static d_2 a(Fragment fragment) {
        return new d_2();
    }

    public static d_2 c(Context context) {
        return new d_2();
    }

    public d_2 b(String path) {
        return b(Uri.fromFile(new File(path)));
    }

    public d_2 b(Uri uri) {
        this.uri = uri;
        return this;
    }

    public void a(ImageView view) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            decode(view, o);
            int target = Math.max(view.getWidth(), view.getHeight());
            if (target == 0) target = view.getResources().getDisplayMetrics().widthPixels;
            o.inJustDecodeBounds = false;
            o.inSampleSize = 1;
            while (Math.max(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= target) o.inSampleSize *= 2;
            bitmap = decode(view, o);
        } catch (Exception ignored) {
        }
        view.setImageBitmap(bitmap);
    }

    private Bitmap decode(ImageView view, BitmapFactory.Options o) throws Exception {
        try (InputStream in = view.getContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, o);
        }
    }
}
