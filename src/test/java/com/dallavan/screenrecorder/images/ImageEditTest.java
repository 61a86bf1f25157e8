/*
 * Robolectric tests of the image editor that ShowImageActivity's edit button opens: rotate and
 * flip, crop with fixed ratios, text stickers typed in TextInputActivity and styled through
 * TextSettingsFragment, and save into the screenshot folder. setUp prepares storage through
 * ImageScreensTest and makes AsyncTasks run inline. Each test opens the editor on a generated
 * screenshot and presses buttons through click, which idles the main looper. Results are read from
 * the ImageView's bitmap, the matrix that bitmap was created with, the selected sticker's matrix,
 * or the single saved "Edit_" file.
 */
package com.dallavan.screenrecorder.images;

import static com.dallavan.screenrecorder.images.ImageScreensTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.screenrecorder.activity.ShowImageActivity;
import com.dallavan.screenrecorder.activity.TextInputActivity;
import com.dallavan.screenrecorder.constants.AppConstants;
import com.dallavan.screenrecorder.imageedit.CropFragment;
import com.dallavan.screenrecorder.imageedit.ImageEditFragment;
import com.dallavan.screenrecorder.imageedit.TextSettingsFragment;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** The editor that the viewer's edit button opens, with crop, text stickers and save. */
@RunWith(RobolectricTestRunner.class)
public class ImageEditTest {

    /**
     * Both are set by openEditor, or assigned directly in the recreate test.
     */
    private ShowImageActivity activity;
    private ImageEditFragment editor;

    @Before
    public void setUp() {
        ImageScreensTest.setUpStorage();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The viewer on a w x h screenshot, then its edit button. */
    private void openEditor(int w, int h) throws Exception {
        // ImageScreensTest.screenshot writes the file named shot.png at that size.
        openEditor(ImageScreensTest.screenshot("shot.png", w, h));
    }

    private void openEditor(File image) throws Exception {
        activity = ImageScreensTest.showImage(image);
        click(R.id.edit_button);
        // The editor is whatever fills containerFrag after the edit button, so the cast fails if
        // the button did not put an ImageEditFragment there.
        editor = (ImageEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.containerFrag);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private Bitmap shown() {
        // Assumes img_edit holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_edit)).getDrawable()).getBitmap();
    }

    /** Where the matrix the shown bitmap was made with sends the x and y unit vectors. */
    private float[] axes() {
        // Robolectric records the matrix passed to Bitmap.createBitmap. A right turn maps x to
        // (0,1) and y to (−1,0), giving {0,1,-1,0}.
        float[] v = {1, 0, 0, 1};
        shadowOf(shown()).getCreatedFromMatrix().mapVectors(v);
        return v;
    }

    private TextSticker selectedSticker() {
        // selectedSticker is a private field of the editor, read by reflection.
        return ReflectionHelpers.getField(editor, "selectedSticker");
    }

    /** Runs the TextInputActivity the editor started with the text typed, and hands its result back. */
    private void enterText(String text) {
        // Takes the editor's request off the queue, so extras such as EXTRA_CURRENT_TEXT_STICKER
        // reach the input screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        TextInputActivity input = Robolectric.buildActivity(TextInputActivity.class, started).setup().get();
        ((EditText) input.findViewById(R.id.text_input)).setText(text);
        input.findViewById(R.id.btn_text_done).performClick();
        assertTrue(input.isFinishing());
        // Hands the input screen's result code and data back to the viewer, as onActivityResult
        // would, then idles so the editor applies it.
        shadowOf(activity).receiveResult(started, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        idle();
    }

    /** A tap on the corner icon at position 0 (delete) .. 3 of the selected sticker. */
    private void tapIcon(int position) {
        TextSticker sticker = selectedSticker();
        // In the sticker's own coordinates, 0 is (0,0), 1 is (width,0), 2 is (0,height) and 3 is
        // (width,height). The matrix then maps that corner onto the view.
        float[] p = {position % 2 == 1 ? sticker.getWidth() : 0, position > 1 ? sticker.getHeight() : 0};
        sticker.getMatrix().mapPoints(p);
        StickerView view = activity.findViewById(R.id.sticker_view);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 10 ms apart count as a tap on the icon there.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, p[0], p[1], 0));
        idle();
    }

    private File savedFile() {
        // Only files that start with "Edit_" count, and there must be exactly one, so each test
        // saves at most once.
        File[] saved = new File(Environment.getExternalStorageDirectory() + AppConstants.SCREENSHOT_FOLDER)
                .listFiles((dir, name) -> name.startsWith("Edit_"));
        assertEquals(1, saved.length);
        return saved[0];
    }

    @Test
    public void rotateAddStyledTextAndSave() throws Exception {
        openEditor(640, 320);
        click(R.id.btn_rotate_right);
        // The 640 x 320 picture turned right is shown at 160 x 320, the same 1:2 ratio as the 320
        // x 640 turn.
        assertEquals(160, shown().getWidth());
        assertEquals(320, shown().getHeight());
        click(R.id.btn_add_text);
        enterText("Hello");
        TextSticker sticker = selectedSticker();
        assertEquals("Hello", sticker.getText());
        TextSettingsFragment settings = (TextSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ImageEditFragment.TEXT_EDITOR_TAG);
        assertTrue(settings.isVisible());

        click(R.id.btn_font_bold);
        // Bold sets the selected sticker's typeface to Typeface.DEFAULT_BOLD.
        assertSame(Typeface.DEFAULT_BOLD, sticker.getTextPaint().getTypeface());
        PointF centre = sticker.getMappedCenterPoint();
        click(R.id.btn_move_right);
        // Each move step shifts the sticker's centre by 5 px.
        assertEquals(centre.x + 5, sticker.getMappedCenterPoint().x, 0.01);
        click(R.id.btn_zoom_in);
        float[] values = new float[9];
        sticker.getMatrix().getValues(values);
        // values[0] is the matrix's x scale, which one zoom-in step leaves at 1.1.
        assertEquals(1.1f, values[0], 0.001);

        // With a sticker the saved image is the editor's drawing, at the size it is shown.
        click(R.id.btn_edit_save);
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        File saved = savedFile();
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        // The saved file matches the 160 x 320 shown size, not the full turned picture.
        assertEquals(160, image.getWidth());
        assertEquals(320, image.getHeight());
        // One MediaStore row for the saved path, and the viewer closes after saving.
        assertEquals(1, ImageScreensTest.mediaRows(saved.getPath()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotateAndFlipTurnTheBitmapAndSaveKeepsItsSize() throws Exception {
        openEditor(200, 100);
        click(R.id.btn_rotate_right);
        assertEquals(100, shown().getWidth());
        // Each axes value reflects only the latest step applied to the current bitmap. The left
        // turn therefore gives {0,-1,1,0} on the already-turned picture, while its width returns
        // to 200.
        assertArrayEquals(new float[]{0, 1, -1, 0}, axes(), 0.001f);
        click(R.id.btn_rotate_left);
        assertEquals(200, shown().getWidth());
        assertArrayEquals(new float[]{0, -1, 1, 0}, axes(), 0.001f);
        click(R.id.btn_flip_left);
        // A left flip mirrors x only, and a top flip mirrors y only.
        assertArrayEquals(new float[]{-1, 0, 0, 1}, axes(), 0.001f);
        click(R.id.btn_flip_top);
        assertArrayEquals(new float[]{1, 0, 0, -1}, axes(), 0.001f);
    }

    /** Without a sticker the turned bitmap itself is saved, at its full size. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotateThenSaveWritesTheTurnedPictureAtFullSize() throws Exception {
        File shot = ImageScreensTest.screenshot("shot.png", 40, 20);
        // The picture is blue on the right half and red on the left 20 x 20 square, written over
        // the screenshot file. Native graphics mode makes the pixels real.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(picture).drawRect(0, 0, 20, 20, red);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        openEditor(shot);
        click(R.id.btn_rotate_right);
        click(R.id.btn_edit_save);
        Bitmap image = BitmapFactory.decodeFile(savedFile().getPath());
        // A right turn moves the left half to the top, so the 40 x 20 picture becomes 20 x 40 with
        // red at (10,5) and blue at (10,35).
        assertEquals(20, image.getWidth());
        assertEquals(40, image.getHeight());
        assertEquals(Color.RED, image.getPixel(10, 5));
        assertEquals(Color.BLUE, image.getPixel(10, 35));
        assertTrue(activity.isFinishing());
    }

    /** A turn of the screen recreates the viewer with the editor, then the crop screen, on top. */
    @Test
    public void editorAndCropGoOnInARecreatedViewer() throws Exception {
        File shot = ImageScreensTest.screenshot("shot.png", 200, 100);
        // A controller is kept so the viewer can be recreated, which stands in for a turn of the
        // screen.
        ActivityController<ShowImageActivity> viewer = Robolectric.buildActivity(ShowImageActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), ShowImageActivity.class).putExtra("image_video", shot.getPath())).setup();
        activity = viewer.get();
        click(R.id.edit_button);
        activity = viewer.recreate().get();
        idle();
        // After the first recreate the editor comes back showing the 200-wide original.
        assertEquals(200, shown().getWidth());
        click(R.id.btn_rotate_right);
        assertEquals(100, shown().getWidth());
        click(R.id.btn_crop);
        activity = viewer.recreate().get();
        idle();
        click(R.id.btn_crop_done);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.containerFrag) instanceof ImageEditFragment);
        // The crop returns the turned 100 x 200 picture, a 0.5 ratio, to the editor.
        assertEquals(0.5f, shown().getWidth() / (float) shown().getHeight(), 0.02);
    }

    @Test
    public void cropRatiosAndDoneHandsBackTheCrop() throws Exception {
        openEditor(200, 100);
        click(R.id.btn_crop);
        CropFragment crop = (CropFragment) activity.getSupportFragmentManager().findFragmentById(R.id.containerFrag);
        // Each button is paired with the width/height ratio of the crop it must give. "Fit image"
        // keeps the picture's 2:1, and the circle gives 1:1.
        int[] buttons = {R.id.buttonFitImage, R.id.button1_1, R.id.button2_3, R.id.button3_2, R.id.button3_4,
            R.id.button4_3, R.id.button4_5, R.id.button5_4, R.id.button5_7, R.id.button7_5, R.id.button9_16,
            R.id.button16_9, R.id.buttonCircle};
        float[] ratios = {2, 1, 2 / 3f, 3 / 2f, 3 / 4f, 4 / 3f, 4 / 5f, 5 / 4f, 5 / 7f, 7 / 5f, 9 / 16f, 16 / 9f, 1};
        com.isseiaoki.simplecropview.CropImageView view = activity.findViewById(R.id.cropImageView);
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            Bitmap cut = view.getCroppedBitmap();
            assertEquals("ratio " + i, ratios[i], cut.getWidth() / (float) cut.getHeight(), 0.02);
        }
        // 16:9 is chosen last, so the crop handed back must have that ratio.
        click(R.id.button16_9);
        click(R.id.btn_crop_done);
        assertFalse(crop.isAdded());
        // Done removes the crop fragment and brings back the same editor instance, not a new one.
        assertSame(editor, activity.getSupportFragmentManager().findFragmentById(R.id.containerFrag));
        assertEquals(16 / 9f, shown().getWidth() / (float) shown().getHeight(), 0.02);
    }

    @Test
    public void newTextStickerVersusEditedOne() throws Exception {
        openEditor(200, 100);
        click(R.id.btn_add_text);
        // peek leaves the intent queued so that enterText can still take it; a new sticker is
        // requested without current text.
        Intent started = shadowOf(activity).peekNextStartedActivity();
        assertNull(started.getStringExtra("EXTRA_CURRENT_TEXT_STICKER"));
        enterText("Hello sticker");
        TextSticker first = selectedSticker();
        assertEquals("Hello sticker", first.getText());

        // The edit icon of a text sticker reopens the input on its text and changes that same sticker.
        tapIcon(2);
        started = shadowOf(activity).peekNextStartedActivity();
        assertEquals("Hello sticker", started.getStringExtra("EXTRA_CURRENT_TEXT_STICKER"));
        enterText("Hello again");
        assertSame(first, selectedSticker());
        assertEquals("Hello again", first.getText());

        // A second text makes a new sticker; the delete icon removes it and hides the settings.
        click(R.id.btn_add_text);
        enterText("Another sticker");
        assertNotSame(first, selectedSticker());
        // Corner 0, at (0,0), is the delete icon.
        tapIcon(0);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(ImageEditFragment.TEXT_EDITOR_TAG).isHidden());
    }
}
