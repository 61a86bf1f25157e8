/*
 * Robolectric tests that drive the image viewer, the share screen (as an activity and as a
 * fragment) and the sticker list against real files on the emulated external storage, with
 * FakeMediaStore answering MediaStore queries. Static helpers write PNG screenshots with a
 * MediaStore row, or two-frame GIFs without one. Each test then opens a screen by intent, waits
 * for Glide by pumping the main looper, clicks controls, and checks chooser intents, dialogs,
 * toasts, file deletion and row removal. setUpStorage must run before any helper because it sets
 * the shared app field and resets FileProvider's static root cache. ShadowGifMovie makes Movie
 * decoding succeed for GIF data, so the viewer can tell animated files from still ones.
 */
package com.dallavan.screenrecorder.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.screenrecorder.activity.ShareImageActivity;
import com.dallavan.screenrecorder.activity.ShowImageActivity;
import com.dallavan.screenrecorder.adapter.StickerAdapter;
import com.dallavan.screenrecorder.constants.AppConstants;
import com.dallavan.screenrecorder.fragment.ShareImageFragment;
import com.dallavan.screenrecorder.home.FakeMediaStore;
import com.dallavan.screenrecorder.util.MediaStoreUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The image viewer, the share screen and the sticker list, on files on external storage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageScreensTest.ShadowGifMovie.class)
public class ImageScreensTest {

    /** A two-frame 1x1 GIF. */
    static final String GIF = "47494638396101000100800000000000ffffff21ff0b4e45545343415045322e300301000000"
            + "21f904000a0000002c0000000001000100000202440100"
            + "21f904000a0000002c00000000010001000002024c01003b";

    /**
     * Shared by every static helper; it stays null until setUpStorage has run.
     */
    static Application app;

    /**
     * The platform's Movie decodes GIFs; Robolectric has no decoder behind it and always answers null.
     * This gives a Movie for GIF data only, as the platform does.
     */
    @Implements(Movie.class)
    public static class ShadowGifMovie {
        /**
         * While this shadow is listed in Config, it replaces the static platform method for every
         * Movie.decodeByteArray call in the test.
         */
        @Implementation
        protected static Movie decodeByteArray(byte[] data, int offset, int length) {
            // Needs more than four bytes, and the four starting at offset must read "GIF8"; PNG
            // data fails this check and gets null. The Movie comes from its hidden long
            // constructor with 1, so the only guarantee is that the result is non-null.
            return length > 4 && new String(data, offset, 4).equals("GIF8")
                    ? ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L))
                    : null;
        }
    }

    /**
     * Each test calls this first through setUp, before any other helper touches app or storage.
     */
    static void setUpStorage() {
        app = RuntimeEnvironment.getApplication();
        // Registers FakeMediaStore under the MediaStore authority, so MediaStoreUtil inserts and
        // the mediaRows queries all go to it.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's storage folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Grants storage access so code that checks these permissions goes ahead instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A w x h PNG in bsRecorder/Screenshots with its MediaStore row. */
    static File screenshot(String name, int w, int h) throws Exception {
        // The file is not created here; the stream below creates it, and it overwrites any earlier
        // file with the same name.
        File file = file(AppConstants.SCREENSHOT_FOLDER, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // The bitmap's w and h become the image's real size; the 200 x 100 shot, for example,
            // is what the info dialog later reports as "Resolution: 200 x 100". PNG is lossless,
            // so the quality of 100 has no effect.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Without this row, the viewer's delete could not be checked through mediaRows, and the
        // share fragment's image would have no MediaStore entry.
        MediaStoreUtil.addImage(app.getContentResolver(), app, file.getPath());
        return file;
    }

    /**
     * Writes the GIF constant as raw bytes and adds no MediaStore row.
     */
    static File gif(String folder, String name) throws Exception {
        File file = file(folder, name);
        // Each byte takes two hex characters, so the byte count is half the string length.
        byte[] bytes = new byte[GIF.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Parses characters 2i and 2i+1 in base 16; the cast to byte keeps values above 127 as
            // negative bytes with the same bits.
            bytes[i] = (byte) Integer.parseInt(GIF.substring(2 * i, 2 * i + 2), 16);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static File file(String folder, String name) {
        // The folder is joined by string concatenation, so any separator between it and the
        // storage root has to come from the folder constant itself.
        File dir = new File(Environment.getExternalStorageDirectory() + folder);
        // Creates any missing parent folders; its result is ignored, because a folder that already
        // exists is fine.
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * Counts the image rows whose DATA column exactly equals path; a delete that also clears its
     * row makes this 0.
     */
    static int mediaRows(String path) {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            return c.getCount();
        }
    }

    static void idle() {
        // Runs every task already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view's drawable once Glide has set it: its decode runs on its own threads and is delivered on the main looper. */
    static Drawable loadedDrawable(ImageView view) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, so about five seconds of real time, and then
        // returns whatever is set, possibly null for the caller's assertNotNull to report.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            // Glide delivers its result through the main looper, so the sleep alone would never
            // see the drawable set.
            idle();
        }
        return view.getDrawable();
    }

    /** As the screenshots tab opens a tapped item. */
    static ShowImageActivity showImage(File file) {
        // "image_video" carries the absolute path that both screens read.
        Intent intent = new Intent(app, ShowImageActivity.class).putExtra("image_video", file.getPath());
        // setup() takes the activity through create, start and resume, so its views are bound and
        // clickable when this returns.
        return Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
    }

    /** The chooser started last wraps a send of a FileProvider uri to the given file, with the given type. */
    private static void assertSharedFile(Activity activity, File file) {
        // Takes the next unread start recorded on this activity, so each share must be checked
        // before another activity start comes after it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The uri goes through the app's FileProvider, whose authority is the package name plus
        // ".provider".
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        // Only the file name is compared, because the uri path is the provider's mapped path and
        // not the file system path.
        assertTrue(uri.getPath().endsWith(file.getName()));
    }

    /**
     * Works only when the latest dialog is a support AlertDialog; the cast fails for any other
     * dialog class.
     */
    private static void confirmLatestAlert() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posts, such as the deletion and the finish.
        idle();
    }

    @Before
    public void setUp() {
        // A fresh provider, permission grant and FileProvider cache for every test.
        setUpStorage();
    }

    @Test
    public void viewImageToggleBarsInfoShareAndDelete() throws Exception {
        // The 200 x 100 size feeds the resolution line checked below.
        File png = screenshot("shot.png", 200, 100);
        ShowImageActivity activity = showImage(png);
        assertEquals("shot.png", ((TextView) activity.findViewById(R.id.image_name)).getText().toString());
        assertNotNull(loadedDrawable((ImageView) activity.findViewById(R.id.image_content)));
        // For a still image the edit button stays visible; the GIF test checks the opposite case.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_button).getVisibility());

        View top = activity.findViewById(R.id.top_line), bottom = activity.findViewById(R.id.bottom_line);
        // The first tap on the image hides both bars with INVISIBLE, and the second tap shows them
        // again.
        activity.findViewById(R.id.image_content).performClick();
        assertEquals(View.INVISIBLE, top.getVisibility());
        assertEquals(View.INVISIBLE, bottom.getVisibility());
        activity.findViewById(R.id.image_content).performClick();
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());

        activity.findViewById(R.id.image_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Location: " + png.getPath(), ((TextView) info.findViewById(R.id.location_info)).getText().toString());
        assertEquals("Name: shot.png", ((TextView) info.findViewById(R.id.name_image_info)).getText().toString());
        assertEquals("Resolution: 200 x 100", ((TextView) info.findViewById(R.id.resulotion)).getText().toString());
        // Uses the same Formatter with the activity's context, so the expected units and locale
        // match the ones the dialog formats.
        assertEquals("Size: " + Formatter.formatFileSize(activity, png.length()),
                ((TextView) info.findViewById(R.id.size_info)).getText().toString());
        info.findViewById(R.id.close).performClick();

        activity.findViewById(R.id.shate_button).performClick();
        assertSharedFile(activity, png);

        activity.findViewById(R.id.delete_button).performClick();
        // The button only opens a confirmation dialog; the file survives until its positive button
        // is clicked.
        assertTrue(png.exists());
        confirmLatestAlert();
        assertFalse(png.exists());
        // Deletion removes the MediaStore row as well as the file.
        assertEquals(0, mediaRows(png.getPath()));
        assertEquals("Image deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void animatedGifHidesTheEditButton() throws Exception {
        // The GIF bytes sit in the screenshots folder; with ShadowGifMovie active, the test
        // expects the edit button to be GONE and not merely INVISIBLE.
        ShowImageActivity activity = showImage(gif(AppConstants.SCREENSHOT_FOLDER, "anim.gif"));
        assertEquals(View.GONE, activity.findViewById(R.id.edit_button).getVisibility());
    }

    @Test
    public void shareImageFromTheGifFlow() throws Exception {
        // A GIF in the recorder folder with no MediaStore row.
        File gif = gif(AppConstants.RECORDER_FOLDER, "Gif_image1.gif");
        Intent intent = new Intent(app, ShareImageActivity.class).putExtra("image_video", gif.getPath());
        ShareImageActivity activity = Robolectric.buildActivity(ShareImageActivity.class, intent).setup().get();
        assertNotNull(loadedDrawable((ImageView) activity.findViewById(R.id.image_save)));
        activity.findViewById(R.id.share_priew).performClick();
        assertSharedFile(activity, gif);
        activity.findViewById(R.id.delete_privew).performClick();
        confirmLatestAlert();
        assertFalse(gif.exists());
        // Confirming the delete also closes the share screen.
        assertTrue(activity.isFinishing());

        // A file that is gone closes the screen with a toast.
        activity = Robolectric.buildActivity(ShareImageActivity.class, intent).setup().get();
        // The same intent now points at a deleted file, so the screen finishes during setup.
        assertTrue(activity.isFinishing());
        // The toast says "Video" even though the missing file is an image.
        assertEquals("Video not found", ShadowToast.getTextOfLatestToast());

        // The fragment form of the same screen.
        File png = screenshot("shared.png", 40, 20);
        // A bare FragmentActivity hosts the fragment; commitNow attaches it synchronously, so its
        // views can be found straight away.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ShareImageFragment.newInstance(png.getPath())).commitNow();
        assertNotNull(loadedDrawable((ImageView) host.findViewById(R.id.image_save)));
        host.findViewById(R.id.share_priew).performClick();
        assertSharedFile(host, png);
        host.findViewById(R.id.delete_privew).performClick();
        confirmLatestAlert();
        assertFalse(png.exists());
        // A delete from the fragment finishes its host activity.
        assertTrue(host.isFinishing());
    }

    @Test
    public void stickerListShowsDrawablesAndReportsTaps() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        List<Integer> taps = new ArrayList<>();
        // The listener receives the tapped position; taps::add records it.
        list.setAdapter(new StickerAdapter(activity, Arrays.asList(R.drawable.ic_edit_crop, R.drawable.ic_circle))
                .setOnStickerClickListener(taps::add));
        activity.setContentView(list);
        // The list is never attached to a real window, so it is measured and laid out here at an
        // exact 320 x 470; without this the adapter would bind no rows and getChildCount would be
        // 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        assertEquals(2, list.getChildCount());
        ImageView second = list.getChildAt(1).findViewById(R.id.imageview);
        // The shadow drawable remembers which resource id it was inflated from.
        assertEquals(R.drawable.ic_circle, shadowOf(second.getDrawable()).getCreatedFromResId());
        list.getChildAt(1).performClick();
        // Tapping the second row reports position 1, not the drawable's resource id.
        assertEquals(Arrays.asList(1), taps);
    }
}
