/*
 * Robolectric tests of the recording app's flow from MainActivity through RecordService:
 * window-manager overlays (floating button, menu, remove target, countdown), a foreground
 * notification with control buttons, and ProjectionActivity for the capture-consent screen. The
 * test plays the missing system parts. deliver() passes the service each intent the app last
 * started, consent() answers the system prompt with a fresh Binder token, and reflection reaches
 * the service's session recorder and capturer reader to inspect the MediaRecorder shadow or push a
 * frame. RecordService keeps static state (instance, recording, projection) that setUp resets and
 * that tearDown's destroy stops from leaking. Time moves only through idle(ms) on the paused main
 * looper, which is how countdowns and delayed menu work are passed.
 */
package com.dallavan.screenrecorder.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.screenrecorder.ScreenCaptureApplication;
import com.dallavan.screenrecorder.activity.MainActivity;
import com.dallavan.screenrecorder.activity.PreviewCaptureImageActivity;
import com.dallavan.screenrecorder.activity.ProjectionActivity;
import com.dallavan.screenrecorder.controller.RecordController;
import com.dallavan.screenrecorder.home.FakeMediaStore;
import com.dallavan.screenrecorder.service.RecordService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

/** The floating button and its menu, recording, screenshots and the notification controls, from MainActivity through RecordService. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    /**
     * Robolectric's application for this test; every helper below starts and queries through it.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Set by startApp; later MainActivity instances in a test are built separately.
     */
    Activity main;
    /**
     * Null until startApp runs, which is how tearDown knows whether there is a service to destroy.
     */
    ServiceController<RecordService> controller;
    RecordService service;
    /**
     * Raised before every startCommand, so each delivered command gets its own start id, as the
     * platform would give.
     */
    int startId;

    /** Plays the phone's screen: each frame the virtual display hands the ImageReader is solid red. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowScreenFrame extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The only plane is packed RGBA with no padding: one putInt per pixel, so the pixel stride
         * is 4 and the row stride is width times 4 (1280 for a 320-wide frame).
         */
        @Implementation
        protected Image.Plane[] getPlanes() {
            // One int, four bytes, per pixel over the whole frame, all filled with Color.RED; the
            // test later reads red back at pixel (5, 5).
            ByteBuffer pixels = ByteBuffer.allocate(getWidth() * getHeight() * 4);
            while (pixels.hasRemaining()) pixels.putInt(Color.RED);
            // Filling the buffer moved its position to the end, so it is rewound for the reader to
            // start at byte 0.
            pixels.rewind();
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return getWidth() * 4; }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return pixels; }
            }};
        }
    }

    /** The paths in one MediaStore table, joined by commas. */
    private String mediaPaths(android.net.Uri table) {
        // Separators go only between entries, so an empty table gives "" and one row gives just
        // its path, as the assertions below expect.
        StringBuilder paths = new StringBuilder();
        try (android.database.Cursor cursor = app.getContentResolver().query(table, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            while (cursor.moveToNext()) paths.append(paths.length() > 0 ? "," : "").append(cursor.getString(0));
        }
        return paths.toString();
    }

    @Before
    public void setUp() {
        // The singleton field is private, so reflection clears the service a previous test left
        // behind.
        ReflectionHelpers.setStaticField(RecordService.class, "instance", null);
        RecordService.recording = false;
        RecordService.projection = null;
        // AsyncTasks run inline on the calling thread, so their results are ready when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** A service left running would make later MainActivity tests offer the floating button. */
    @After
    public void tearDown() {
        // Skipped for tests that never started the service.
        if (controller != null) controller.destroy();
    }

    void idle(long ms) {
        // Moves the paused looper's clock forward by ms and runs every task that falls due,
        // including delayed posts such as the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void startApp() {
        // With overlay permission already granted, MainActivity starts the service instead of
        // opening the permission screen.
        ShadowSettings.setCanDrawOverlays(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start request MainActivity sent; it must be the start-service action.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.ACTION_START_SERVICE, start.getAction());
        // create() then startCommand with flags 0 and the next start id, as the system would
        // deliver it.
        controller = Robolectric.buildService(RecordService.class, start).create().startCommand(0, ++startId);
        service = controller.get();
        // Gives the service's early posted work 200 ms of looper time before assertions look at
        // overlays.
        idle(200);
    }

    /** Hands the service what the app last sent it. */
    Intent deliver() {
        // Takes the next unread service start, so calls must keep pace with what the app sends,
        // one deliver per intent.
        Intent intent = shadowOf(app).getNextStartedService();
        // withIntent keeps the same service instance, so its fields and overlays carry over
        // between commands.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(0);
        return intent;
    }

    List<View> overlays() {
        // The shadow window manager lists every view added to it, so the service's overlays show
        // up here next to activity and dialog windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    View overlay(int id) {
        // Skips DecorView roots, meaning activity and dialog windows, and returns the first
        // overlay view carrying id; null means no overlay has it, which the tests use to prove
        // removal.
        for (View v : overlays()) if (!v.getClass().getName().endsWith("DecorView") && v.findViewById(id) != null) return v.findViewById(id);
        return null;
    }

    void touch(int action, int x, int y) {
        // Down time and event time are both now, and the metaState is 0.
        long now = SystemClock.uptimeMillis();
        // The event goes straight to the button view, so x and y are used as given, with no hit
        // test.
        overlay(R.id.btn_menu).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void tapMenu(int id) {
        // A down and an up at the same point with no time between them count as a tap, which opens
        // the menu.
        touch(MotionEvent.ACTION_DOWN, 10, 320);
        touch(MotionEvent.ACTION_UP, 10, 320);
        overlay(id).performClick();
        // The 400 ms lets the menu's delayed work run before the next step.
        idle(400);
    }

    /** A click on a view of the applied notification layout. */
    void clickNotification(boolean expanded, int id) {
        // The remote views are inflated into a real view tree, so clicking one of them fires its
        // pending intent; the resulting service start then waits for deliver().
        Notification n = shadowOf(service).getLastForegroundNotification();
        (expanded ? n.bigContentView : n.contentView).apply(app, null).findViewById(id).performClick();
        idle(0);
    }

    /** Opens the activity the service launched and answers the system's consent screen. */
    ProjectionActivity consent(boolean granted, boolean expectRecord) {
        // The activity the service launched last.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(ProjectionActivity.class.getName(), launch.getComponent().getClassName());
        // "cmd" is true for recording and false for a screenshot; its default is set to the
        // opposite of the expected value, so a missing extra fails too.
        assertEquals(expectRecord, launch.getBooleanExtra("cmd", !expectRecord));
        ProjectionActivity activity = Robolectric.buildActivity(ProjectionActivity.class, launch).setup().get();
        // ProjectionActivity asks for the consent screen for a result at setup; the test answers
        // it here.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        Bundle token = new Bundle();
        // On grant, the result data holds a new Binder under EXTRA_MEDIA_PROJECTION; on refusal,
        // the result is RESULT_CANCELED with null data.
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        shadowOf(activity).receiveResult(ask.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                granted ? new Intent().putExtras(token) : null);
        // The activity finishes after either answer.
        assertTrue(activity.isFinishing());
        return activity;
    }

    MediaRecorder recorder() {
        // Reads the service's private "session" field, then that session's "recorder" field;
        // session is null when nothing is recording.
        Object session = ReflectionHelpers.getField(service, "session");
        return session == null ? null : ReflectionHelpers.getField(session, "recorder");
    }

    File folder(String name) {
        // Files land under bsRecorder/<name> on external storage.
        return new File(android.os.Environment.getExternalStorageDirectory(), "bsRecorder/" + name);
    }

    int tabEmptyText(int id) {
        // Visibility of a tab's empty text on main: VISIBLE while the tab has nothing, GONE once
        // MediaStore has an entry.
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void serviceStartsInForegroundAndOffersTheFloatingButtonBackAfterRemoval() {
        startApp();
        // The id the service uses for its foreground notification.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(overlay(R.id.btn_menu).isShown());
        assertNotNull(overlay(R.id.remove_img));
        assertNotNull(overlay(R.id.root_container));

        // long press, then a drop on the remove target at the bottom centre
        touch(MotionEvent.ACTION_DOWN, 10, 320);
        // After 150 ms of holding down, the remove target's container is shown.
        idle(150);
        assertEquals(View.VISIBLE, ((View) overlay(R.id.remove_img).getParent()).getVisibility());
        touch(MotionEvent.ACTION_MOVE, 160, 460);
        touch(MotionEvent.ACTION_UP, 160, 460);
        // Dropping the button on the remove target takes the floating button and the menu off the
        // window manager.
        assertNull(overlay(R.id.btn_menu));
        assertNull(overlay(R.id.root_container));
        assertFalse(service.isFloatingShown());

        // A new MainActivity finds the service running without its button and offers to bring it
        // back.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog offer = null;
        // Keeps the last AlertDialog among the shown dialogs, passing over dialogs of other
        // classes.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog) offer = (AlertDialog) d;
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertTrue(service.isFloatingShown());
        assertTrue(overlay(R.id.btn_menu).isShown());
    }

    @Test
    public void withoutTheOverlayGrantAToastSaysSoAndNoServiceStarts() {
        // Without the overlay grant, MainActivity sends the user to the overlay settings screen
        // first.
        ShadowSettings.setCanDrawOverlays(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        // Refusing that screen ends with a toast and no service start.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string._denied)));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void floatingButtonTapsDragsAndMenu() {
        startApp();
        // The button's parent is the floating circle whose visibility and layout params hold its
        // state.
        View circle = (View) overlay(R.id.btn_menu).getParent();
        touch(MotionEvent.ACTION_DOWN, 10, 320);
        touch(MotionEvent.ACTION_UP, 10, 320);
        assertEquals(View.VISIBLE, overlay(R.id.root_container).getVisibility());
        assertEquals(View.VISIBLE, overlay(R.id.btn_action_recorder).getVisibility());
        // While the menu is open, the circle is GONE.
        assertEquals(View.GONE, circle.getVisibility());
        overlay(R.id.btn_close_menu).performClick();
        idle(400);
        // Closing the menu leaves it GONE or INVISIBLE, so the check is only "not VISIBLE".
        assertNotEquals(View.VISIBLE, overlay(R.id.root_container).getVisibility());
        assertEquals(View.VISIBLE, circle.getVisibility());

        // a drag released on the right half snaps to the right edge
        touch(MotionEvent.ACTION_DOWN, 10, 320);
        touch(MotionEvent.ACTION_MOVE, 200, 200);
        // Release at x 250 is past half of the 320 width the test expects, so lp.x becomes 320
        // minus the circle width, for example 270 for a 50-wide circle.
        touch(MotionEvent.ACTION_UP, 250, 200);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) circle.getLayoutParams();
        assertEquals(320 - circle.getWidth(), lp.x);
        touch(MotionEvent.ACTION_DOWN, 250, 200);
        touch(MotionEvent.ACTION_MOVE, 40, 220);
        touch(MotionEvent.ACTION_UP, 40, 220);
        // Released at x 40 on the left half, so it snaps to 0; lp is the same params object, which
        // the service updates in place.
        assertEquals(0, lp.x);

        tapMenu(R.id.btn_action_recorder);
        // The flag is set as soon as the menu item is tapped, before consent is asked.
        assertTrue(RecordService.recording);
        consent(false, true);
        // The refusal makes the app send the service a follow-up command (ACTION_PLAY, per the
        // refused-consent test), which is delivered so the next one lines up.
        deliver();
        tapMenu(R.id.btn_action_capture);
        // A refused screenshot sends nothing further, so no deliver follows.
        consent(false, false);
        tapMenu(R.id.btn_action_main);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // This menu item closes the menu.
        tapMenu(R.id.btn_action_showad);
        assertNotEquals(View.VISIBLE, overlay(R.id.root_container).getVisibility());
    }

    @Test
    public void recordsAfterTheCountdownAndStopsIntoTheFolderMediaStoreAndVideosTab() {
        startApp();
        tapMenu(R.id.btn_action_recorder);
        consent(true, true);
        // A start from the menu uses ACTION_START_RECORDING_TAR, which puts up the countdown
        // overlay.
        assertEquals(RecordService.ACTION_START_RECORDING_TAR, deliver().getAction());
        assertNotNull(overlay(R.id.count_downt));
        // At 2900 ms no recorder exists yet; 200 ms more ends the countdown, so it lasts between
        // 2.9 and 3.1 seconds.
        idle(2900);
        assertNull(recorder());
        idle(200);
        assertNull(overlay(R.id.count_downt));
        ShadowMediaRecorder recorder = Shadow.extract(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // Audio is recorded from the microphone by default.
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        idle(2000);
        View status = shadowOf(service).getLastForegroundNotification().bigContentView.apply(app, null);
        // Two seconds after the recorder started, the expanded notification's timer reads
        // 00:00:02.
        assertEquals("00:00:02", ((TextView) status.findViewById(R.id.time_count)).getText().toString());
        assertEquals(View.VISIBLE, status.findViewById(R.id.view_stop_record).getVisibility());

        // The recorder's output file is the only file in the ScreenRecorder folder.
        File video = folder("ScreenRecorder").listFiles()[0];
        // Gives the retriever shadow a 5000 ms duration for the file, so anything reading its
        // metadata after the stop gets a value.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        assertEquals(View.VISIBLE, tabEmptyText(R.id.video_tv));
        clickNotification(true, R.id.stop_btn);
        // The stop button makes the app send ACTION_STOP_RECORDING, which stops and releases the
        // recorder.
        assertEquals(RecordService.ACTION_STOP_RECORDING, deliver().getAction());
        assertFalse(RecordService.recording);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(video.exists());
        // Exactly one video row, holding the recorded path.
        assertEquals(video.getPath(), mediaPaths(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        assertEquals(View.GONE, tabEmptyText(R.id.video_tv));
    }

    @Test
    public void aStopDuringTheCountdownCancelsIt() {
        startApp();
        tapMenu(R.id.btn_action_recorder);
        consent(true, true);
        deliver();
        // 1.5 seconds in, still inside the countdown.
        idle(1500);
        // Screen off makes the service send itself a stop.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertEquals(RecordService.ACTION_STOP_RECORDING, deliver().getAction());
        // 3 more seconds is past the original countdown end, and still no recorder has started.
        idle(3000);
        assertNull(overlay(R.id.count_downt));
        assertNull(recorder());
        assertFalse(RecordService.recording);
    }

    @Test
    public void recordedSizeBitRateAndFrameRateFollowTheSettingsAndScreenOffStops() {
        // Settings are saved before the app starts; with no countdown and no audio, the recorder
        // starts as soon as consent is delivered.
        RecordController.setCountdownEnabled(app, false);
        RecordController.setRecordAudio(app, false);
        RecordController.setResolutionIndex(app, 1); // 480p
        RecordController.setQualityValue(app, 5_000_000);
        RecordController.setFpsIndex(app, 3); // 25 FPS
        RecordController.setOrientationIndex(app, 2); // landscape
        startApp();
        // The ratio is set after the service has started and before recording begins.
        RecordController.setScreenRatio(app, 2f);
        // A tap on the collapsed notification's record button sends a command; the first deliver
        // hands it over, and the second hands over what the granted consent sends.
        clickNotification(false, R.id.record_btn);
        deliver();
        consent(true, true);
        deliver();
        ShadowMediaRecorder recorder = Shadow.extract(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // With the 2f ratio and the 480p setting, the sizes come out as 480 and 480 times 2, that
        // is 960.
        assertEquals(960, recorder.getVideoWidth());
        assertEquals(480, recorder.getVideoHeight());
        assertEquals(5_000_000, recorder.getVideoEncodingBitRate());
        assertEquals(25, recorder.getVideoFrameRate());
        // With audio off, the source is anything but the microphone.
        assertNotEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertEquals(RecordService.ACTION_STOP_RECORDING, deliver().getAction());
        // Screen off stops the recording and releases the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    @Test
    public void aRefusedConsentLeavesItNotRecording() {
        startApp();
        tapMenu(R.id.btn_action_recorder);
        // Tapping record sets the flag and hides the circle before any answer is given.
        assertTrue(RecordService.recording);
        View circle = (View) overlay(R.id.btn_menu).getParent();
        assertEquals(View.GONE, circle.getVisibility());
        consent(false, true);
        // A refusal makes the app send ACTION_PLAY, which clears recording and projection and
        // shows the circle again.
        assertEquals(RecordService.ACTION_PLAY, deliver().getAction());
        assertFalse(RecordService.recording);
        assertNull(RecordService.projection);
        assertEquals(View.VISIBLE, circle.getVisibility());
        touch(MotionEvent.ACTION_DOWN, 10, 320);
        touch(MotionEvent.ACTION_UP, 10, 320);
        // The button works again afterwards: a tap reopens the menu.
        assertEquals(View.VISIBLE, overlay(R.id.root_container).getVisibility());
    }

    /**
     * ShadowScreenFrame applies only to this test, so frames read from the reader here are solid
     * red.
     */
    @Test
    @Config(shadows = ShadowScreenFrame.class)
    public void screenshotIsSavedPreviewedSharedAndDeleted() throws Exception {
        startApp();
        tapMenu(R.id.btn_action_capture);
        consent(true, false);
        assertEquals(RecordService.ACTION_CAPTURE, deliver().getAction());
        // The floating button is INVISIBLE while the capture runs.
        assertEquals(View.INVISIBLE, overlay(R.id.btn_menu).getVisibility());

        // the display posts a frame to the reader's surface
        ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "capturer"), "reader");
        Surface surface = reader.getSurface();
        // Posting a canvas to the reader's surface counts as a new frame for the reader, whose
        // planes then come from ShadowScreenFrame.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        idle(0);
        // Once the frame is taken, the service sends itself ACTION_SHOW_MENU_BUTTON, which shows
        // the button again.
        assertEquals(RecordService.ACTION_SHOW_MENU_BUTTON, deliver().getAction());
        assertEquals(View.VISIBLE, overlay(R.id.btn_menu).getVisibility());
        // The application object holds the captured bitmap; its width of 320 matches the frame's
        // width.
        Bitmap shot = ((ScreenCaptureApplication) app).getCapturedBitmap();
        assertEquals(320, shot.getWidth());
        assertEquals(Color.RED, shot.getPixel(5, 5));

        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewCaptureImageActivity.class.getName(), preview.getComponent().getClassName());
        // The images tab stays empty until the preview activity has saved the file.
        assertEquals(View.VISIBLE, tabEmptyText(R.id.image_tv));
        Activity activity = Robolectric.buildActivity(PreviewCaptureImageActivity.class, preview).setup().get();
        idle(0);
        // Opening the preview writes the PNG into Screenshots and adds exactly one image row.
        File image = ((ScreenCaptureApplication) app).getCapturedFile();
        assertEquals(folder("Screenshots"), image.getParentFile());
        assertTrue(image.length() > 0);
        assertEquals(image.getPath(), mediaPaths(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_image).getVisibility());
        assertEquals(View.GONE, tabEmptyText(R.id.image_tv));

        activity.findViewById(R.id.share_activity).performClick();
        // The chooser's EXTRA_INTENT is the send, with the FileProvider uri as its stream.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals(app.getPackageName() + ".provider", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        activity.findViewById(R.id.delete_activity).performClick();
        // Delete opens a custom dialog whose R.id.confirm view does the deletion, unlike the
        // AlertDialog buttons used elsewhere.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirm).performClick();
        idle(0);
        assertFalse(image.exists());
        // "" means the images table has no rows left.
        assertEquals("", mediaPaths(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertTrue(activity.isFinishing());
        assertEquals(View.VISIBLE, tabEmptyText(R.id.image_tv));

        // The same preview intent is opened again, and its close button simply finishes the
        // activity.
        Activity again = Robolectric.buildActivity(PreviewCaptureImageActivity.class, preview).setup().get();
        idle(0);
        again.findViewById(R.id.close_activity).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void notificationControls() {
        startApp();
        clickNotification(false, R.id.record_btn);
        // The notification's record button sends ACTION_START_RECORDING, not the menu's _TAR
        // action.
        assertEquals(RecordService.ACTION_START_RECORDING, deliver().getAction());
        consent(false, true);
        // Delivers the follow-up that the refused consent sends.
        deliver();
        clickNotification(true, R.id.capture_btn);
        // The expanded notification's capture button sends ACTION_PERMISSION_CAPTUER.
        assertEquals(RecordService.ACTION_PERMISSION_CAPTUER, deliver().getAction());
        consent(false, false);
        clickNotification(false, R.id.status_bar_icon);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // exit while recording keeps the service; exit when idle stops it and drops the overlays
        RecordService.recording = true;
        // With recording forced on, the close command arrives but the service does not stop
        // itself.
        clickNotification(true, R.id.close_btn);
        deliver();
        assertFalse(shadowOf(service).isStoppedBySelf());
        RecordService.recording = false;
        clickNotification(false, R.id.exit_btn);
        // When idle, exit sends ACTION_STOP_SERVICE; the service stops itself and takes the
        // floating button off the window manager.
        assertEquals(RecordService.ACTION_STOP_SERVICE, deliver().getAction());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(overlay(R.id.btn_menu));
    }
}
