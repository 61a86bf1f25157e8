/*
 * Drives the app's video screens under Robolectric on small real media files that the ffmpeg and
 * ffprobe command-line tools make and check during the test. Each file's length is registered with
 * Robolectric's metadata retriever, and songs also with its media player, because those shadows
 * know nothing of real files. A test opens a screen with an intent, taps, drags the timeline or
 * confirms dialogs, and waits on the shared FFmpeg singleton while idling the main looper. It then
 * checks the started intent, the toast and the output file. setUp must run first: it installs the
 * fake media store and creates the folders the generated files go into.
 */
package com.dallavan.screenrecorder.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.screenrecorder.activity.EditVideoActivity;
import com.dallavan.screenrecorder.activity.PlayActivity;
import com.dallavan.screenrecorder.activity.ShareImageActivity;
import com.dallavan.screenrecorder.activity.ShareVideoAcitivity;
import com.dallavan.screenrecorder.activity.SongEditActivity;
import com.dallavan.screenrecorder.helper.manager.AppManager;
import com.dallavan.screenrecorder.home.FakeMediaStore;
import com.dallavan.screenrecorder.util.FileUtils;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Playing, editing, picking a song and sharing, on small files made with Debian's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {
    /**
     * Context for every intent and string, and the object whose shadow records screens started
     * outside an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder that recordings and trim or merge outputs land in; the failed-job test counts its
     * files.
     */
    private File recorder;

    @Before
    public void setUp() {
        // Content resolver calls against MediaStore now reach this provider, which is set up anew
        // for each test; the trim test reads its first row and the song-list test fills it.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // FileProvider keeps its roots statically, from an earlier test's external storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Must come before video(): ffmpeg will not create a missing output folder, and the
        // failed-job test lists Screenshots beside recorder.
        FileUtils.createFolders();
        recorder = new File(Environment.getExternalStorageDirectory(), "bsRecorder/ScreenRecorder");
    }

    /**
     * stderr is merged into stdout, so one read drains all output and the child cannot stall on a
     * second full pipe. Reading happens before waitFor for the same reason. The "\A" delimiter
     * makes next() return the whole stream, and an empty stream gives "". A non-zero exit fails
     * the test with the tool's own text as the message.
     */
    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\A");
        String out = s.hasNext() ? s.next() : "";
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /**
     * "-v error" keeps warnings out, and nw=1 drops section wrappers, leaving lines such as
     * "format_name=mov,mp4", "duration=2.000000" and "codec_type=audio" for the tests to match
     * with contains.
     */
    private static String probe(File f) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", "format=format_name,duration:stream=codec_type",
            "-of", "default=nw=1", f.getPath());
    }

    private static double seconds(File f) throws Exception {
        // Takes the first duration line, for example "duration=2.000000" gives 2.0.
        Matcher m = Pattern.compile("duration=([0-9.]+)").matcher(probe(f));
        assertTrue(m.find());
        return Double.parseDouble(m.group(1));
    }

    /** Robolectric's retriever knows only what it is told: it is told the file's real duration. */
    private static File known(File f) throws Exception {
        // Keyed by path, so the screen under test must open exactly this path string; 2.0 s is
        // stored as "2000".
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
            "" + Math.round(seconds(f) * 1000));
        return f;
    }

    /** A recording of the given length: 10 fps, a key frame every half second. */
    private File video(String name, double sec) throws Exception {
        File f = new File(recorder, name);
        // "-y" lets the share test write clip.mp4 again after the screen deletes it, and the
        // container follows the file's extension.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "" + sec,
            "-g", "5", "-pix_fmt", "yuv420p", f.getPath());
        return known(f);
    }

    private File song(String name, int sec) throws Exception {
        // Songs sit at the storage root, not in recorder, so they never count among the recorder
        // files that the failed-job test checks.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + sec, f.getPath());
        // Media player length is in milliseconds, with a preparation delay of 0; 2 s gives 2000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()),
            new ShadowMediaPlayer.MediaInfo(sec * 1000, 0));
        return known(f);
    }

    private static void idle() {
        // Posted work, dialog results and ffmpeg callbacks run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the editor as the videos tab's edit button does. */
    private EditVideoActivity edit(File f) {
        Intent i = new Intent(app, EditVideoActivity.class).putExtra("edit_video", f.getPath());
        // setup() runs create, start and resume; the idle afterwards runs anything the screen
        // posted while starting.
        EditVideoActivity a = Robolectric.buildActivity(EditVideoActivity.class, i).setup().get();
        idle();
        return a;
    }

    /** Taps the view, then yes in the dialog it opens, if any. */
    private static void tapAndConfirm(Activity a, int id) {
        // Only a dialog that this tap opened is confirmed, so one left from an earlier tap is not
        // pressed again. Only the support AlertDialog counts, so the framework progress dialog is
        // left showing.
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(id).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != before && d instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    /** Drags a handle of the timeline from one place (0..1) to another. */
    private static void drag(View t, float from, float to) {
        // A 12 dp inset is kept at each end; with density 1 and width 300, hw is 12, w is 276, and
        // 1/3 lands at x = 104. The view must already be laid out, or w is negative.
        float hw = 12 * t.getResources().getDisplayMetrics().density, w = t.getWidth() - 2 * hw;
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // DOWN at the start fraction, then MOVE and UP at the target, all at y = 10.
            t.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], hw + (i == 0 ? from : to) * w, 10, 0));
        }
    }

    /** Lets the ffmpeg job end and its callbacks run; gives the screen opened last. */
    private Intent awaitJob() throws Exception {
        // Polls up to 600 × 50 ms, about 30 s, idling each time so completion callbacks reach the
        // screen.
        for (int i = 0; i < 600 && FFmpeg.getInstance(app).isFFmpegCommandRunning(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(FFmpeg.getInstance(app).isFFmpegCommandRunning());
        // Pops the oldest screen started since the last pop, or null if none, so an earlier start
        // must be consumed before this can show that a job opened nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static VideoView playerVideo(Activity a) {
        // Takes the player container's first child to be the VideoView.
        return (VideoView) ((ViewGroup) a.findViewById(R.id.player)).getChildAt(0);
    }

    @Test
    public void playStartsTheTappedVideo() throws Exception {
        File f = video("clip.mp4", 1);
        Intent i = new Intent(app, PlayActivity.class).putExtra("edit_video", f.getPath());
        PlayActivity a = Robolectric.buildActivity(PlayActivity.class, i).setup().get();
        assertFalse(a.isFinishing());
        assertEquals(Uri.fromFile(f).toString(), shadowOf(playerVideo(a)).getVideoURIString());
        // START means start() was called on the view.
        assertEquals(ShadowVideoView.START, shadowOf(playerVideo(a)).getCurrentVideoState());
    }

    @Test
    public void missingExtraOrFileClosesEachVideoScreen() {
        Class<?>[] screens = {PlayActivity.class, EditVideoActivity.class, ShareVideoAcitivity.class};
        for (Class<?> c : screens) {
            // Each screen is built twice: once without the extra and once with a path that does
            // not exist.
            Intent none = new Intent(app, c), gone = new Intent(none).putExtra("edit_video", recorder + "/gone.mp4");
            for (Intent i : new Intent[]{none, gone}) {
                // Cleared so the toast checked comes from this build alone.
                ShadowToast.reset();
                @SuppressWarnings("unchecked")
                Activity a = Robolectric.buildActivity((Class<Activity>) c, i).create().get();
                assertTrue(c + " " + i, a.isFinishing());
                assertEquals(app.getString(R.string.video_not_found), toast());
            }
        }
    }

    @Test
    public void trimKeepsTheRangeBetweenTheHandles() throws Exception {
        EditVideoActivity a = edit(video("clip.mp4", 3));
        // Left handle from 0 to 1/3 of a 3 s clip keeps 1 s to 3 s, hence the 2 s expected below.
        drag(a.findViewById(R.id.video_timeline), 0, 1 / 3f);
        tapAndConfirm(a, R.id.trim_video);
        Intent share = awaitJob();
        assertEquals(ShareVideoAcitivity.class.getName(), share.getComponent().getClassName());
        File out = new File(share.getStringExtra("edit_video"));
        assertEquals(recorder, out.getParentFile());
        assertTrue(out.getName(), out.getName().matches("Cut_video\\d{4}_\\d{4}_\\d{6}\\.mp4"));
        assertTrue(probe(out), probe(out).contains("format_name=mov,mp4"));
        assertEquals(2.0, seconds(out), 0.25);
        // The fresh provider should hold exactly the output, as its first row.
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(out.getPath(), c.getString(0));
        }
        assertEquals(app.getString(R.string.trim_done), toast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void addMusicPutsThePickedSongUnderTheVideo() throws Exception {
        File tune = song("tune.m4a", 2);
        EditVideoActivity a = edit(video("clip.mp4", 5));
        a.findViewById(R.id.add_music).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SongEditActivity.class.getName(), pick.getComponent().getClassName());
        // Stands in for the song picker returning the file path under "song_uri".
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("song_uri", tune.getPath()));
        tapAndConfirm(a, R.id.meger);
        Intent share = awaitJob();
        assertEquals(ShareVideoAcitivity.class.getName(), share.getComponent().getClassName());
        File out = new File(share.getStringExtra("edit_video"));
        String p = probe(out);
        assertTrue(p, out.getName().startsWith("Merge_video") && p.contains("codec_type=video")
            && p.contains("codec_type=audio") && p.contains("format_name=mov,mp4"));
        // 2 s song on a 5 s clip; the tolerance covers key frames every 0.5 s.
        assertEquals("as long as the song, to the copied video's key frame", 2.0, seconds(out), 0.6);
    }

    @Test
    public void gifOfTheRangeLandsInScreenshotsAndTellsTheList() throws Exception {
        boolean[] told = {false};
        // Flag set when the app's callback reports a change in the list.
        AppManager.getInstance().setCallback(() -> told[0] = true);
        EditVideoActivity a = edit(video("clip.mp4", 3));
        // Right handle from 1 to 2/3 keeps 0 s to 2 s.
        drag(a.findViewById(R.id.video_timeline), 1, 2 / 3f);
        tapAndConfirm(a, R.id.convert_gif);
        Intent show = awaitJob();
        assertEquals(ShareImageActivity.class.getName(), show.getComponent().getClassName());
        File gif = new File(show.getStringExtra("image_video"));
        assertEquals("Screenshots", gif.getParentFile().getName());
        assertTrue(probe(gif), probe(gif).contains("format_name=gif"));
        assertEquals(2.0, seconds(gif), 0.25);
        assertTrue(told[0]);
    }

    /** ffmpeg cannot read the video: each job says so, leaves no output and opens no screen. */
    @Test
    public void aFailedJobSaysSoAndOpensNothing() throws Exception {
        File tune = song("tune.m4a", 2), bad = new File(recorder, "bad.mp4");
        Files.write(bad.toPath(), "not a video".getBytes());
        // A registered length lets the editor accept the file, so the failure comes from ffmpeg
        // itself.
        ShadowMediaMetadataRetriever.addMetadata(bad.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        EditVideoActivity a = edit(bad);
        a.findViewById(R.id.add_music).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
            new Intent().putExtra("song_uri", tune.getPath()));
        // The pick was recorded as a started screen too; popping it here means awaitJob returns
        // null only when the failed job opened nothing.
        assertEquals(SongEditActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        int[] jobs = {R.id.trim_video, R.id.convert_gif, R.id.meger};
        int[] says = {R.string.trim_fail, R.string.convert_gif_fail, R.string.audio_faild};
        for (int i = 0; i < jobs.length; i++) {
            tapAndConfirm(a, jobs[i]);
            assertNull(awaitJob());
            assertEquals(app.getString(says[i]), toast());
        }
        assertFalse(a.isFinishing());
        // Only bad.mp4 may remain in recorder.
        assertEquals(1, recorder.list().length);
        assertEquals(0, new File(recorder.getParentFile(), "Screenshots").list().length);
    }

    /** Leaving the screen while it plays stops the loop that waits for the right handle. */
    @Test
    public void leavingWhilePlayingStopsTheHandleWatch() throws Exception {
        File clip = video("clip.mp4", 3);
        // The controller is kept so pause() can be called later.
        ActivityController<EditVideoActivity> c = Robolectric.buildActivity(EditVideoActivity.class,
            new Intent(app, EditVideoActivity.class).putExtra("edit_video", clip.getPath())).setup();
        idle();
        c.get().findViewById(R.id.foreground_video).performClick();
        // The handler behind the watch loop is read from a field; hasMessagesOrCallbacks is a
        // hidden Handler method, so reflection calls it.
        Object watch = ReflectionHelpers.getField(c.get(), "handler");
        assertTrue(ReflectionHelpers.callInstanceMethod(watch, "hasMessagesOrCallbacks"));
        // The test expects pause to remove the pending callbacks.
        c.pause();
        assertFalse(ReflectionHelpers.callInstanceMethod(watch, "hasMessagesOrCallbacks"));
    }

    @Test
    public void editsThatCannotRunAreRefusedWithAToast() throws Exception {
        EditVideoActivity a = edit(video("clip.mp4", 3));
        // Right handle from 1 to 0.1 of 3 s leaves a 0.3 s range; trim and GIF should both be
        // refused. Merge is refused because no song was picked.
        drag(a.findViewById(R.id.video_timeline), 1, 0.1f);
        tapAndConfirm(a, R.id.trim_video);
        assertEquals(app.getString(R.string.cut_fail), toast());
        tapAndConfirm(a, R.id.convert_gif);
        assertEquals(app.getString(R.string.video_duration_conver), toast());
        tapAndConfirm(a, R.id.meger);
        assertEquals(app.getString(R.string.input_path), toast());

        // Taken before the 21 s clip opens, so the check below proves that refusal showed no
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        tapAndConfirm(edit(video("long.mp4", 21)), R.id.convert_gif);
        assertEquals(app.getString(R.string.video_duration_convert), toast());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(FFmpeg.getInstance(app).isFFmpegCommandRunning());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The video comes through a pipe in real time, so the job is surely still running. */
    @Test
    public void runningJobRefusesAnotherAndCancelDeletesItsOutput() throws Exception {
        File live = new File(recorder, "live.ts");
        // A named pipe makes the editor's ffmpeg read at the feeder's pace.
        run("mkfifo", live.getPath());
        ShadowMediaMetadataRetriever.addMetadata(live.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        // "-re" writes in real time for 60 s, and flush_packets sends each packet at once. Output
        // goes to /dev/null so the feeder never blocks on an unread pipe.
        Process feed = new ProcessBuilder("ffmpeg", "-v", "error", "-re", "-f", "lavfi", "-i",
            "testsrc=size=64x48:rate=10", "-t", "60", "-flush_packets", "1", "-f", "mpegts", "-y", live.getPath())
            .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        try {
            EditVideoActivity a = edit(live);
            tapAndConfirm(a, R.id.trim_video);
            // The progress dialog is the framework kind, which tapAndConfirm leaves alone.
            AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
            File out = null;
            // The output file appearing, within about 30 s, shows the job has started.
            for (int i = 0; i < 600 && out == null; i++) {
                Thread.sleep(50);
                idle();
                File[] cut = recorder.listFiles((d, n) -> n.startsWith("Cut_video"));
                out = cut.length > 0 ? cut[0] : null;
            }
            assertNotNull(out);
            tapAndConfirm(a, R.id.trim_video);
            assertEquals(app.getString(R.string.video_edit_running), toast());

            // Cancel on the progress dialog should stop the job and delete its partial output.
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals(app.getString(R.string.cancel_creat_file), toast());
            assertNull(awaitJob());
            assertFalse(out.exists());
            assertFalse(a.isFinishing());
        } finally {
            // Runs even on failure so the shared FFmpeg singleton is idle for later tests: the
            // feeder stops, the job is killed and the test waits for it to end.
            feed.destroy();
            FFmpeg.getInstance(app).killRunningProcesses();
            awaitJob();
        }
    }

    private void addSong(String title, File f, long duration) {
        // A music row in the fake store; the duration stored may differ from the file's real
        // length.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.DATA, f.getPath());
        v.put(MediaStore.Audio.Media.DURATION, duration);
        v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void songListOffersMusicAndOkReturnsTheChosenSong() throws Exception {
        File alpha = song("alpha.m4a", 1), beta = song("beta.m4a", 2);
        // Alpha is stored with duration 0, yet the test expects "00:01", the file's real length.
        addSong("Alpha", alpha, 0);
        addSong("Beta", beta, 2000);
        SongEditActivity s = Robolectric.buildActivity(SongEditActivity.class).setup().get();
        RecyclerView list = s.findViewById(R.id.rvMusicList);
        // Waits up to 200 × 20 ms for the list's adapter to be set.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // Robolectric lays out no rows until the list is measured and laid out by hand.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        assertEquals("Alpha", text(list.getChildAt(0), R.id.tv_name_song));
        assertEquals("00:01", text(list.getChildAt(0), R.id.tv_time));
        assertEquals("00:02", text(list.getChildAt(1), R.id.tv_time));

        // OK with nothing chosen should toast and keep the screen open.
        s.findViewById(R.id.ok_btn).performClick();
        assertEquals(app.getString(R.string.input_path), toast());
        assertFalse(s.isFinishing());

        list.getChildAt(1).performClick();
        idle();
        // Laid out again so the rows show the new selection.
        list.layout(0, 0, 480, 800);
        assertTrue(((RadioButton) list.getChildAt(1).findViewById(R.id.iv)).isChecked());
        s.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals(beta.getPath(), shadowOf(s).getResultIntent().getStringExtra("song_uri"));
        assertTrue(s.isFinishing());
    }

    @Test
    public void shareScreenPlaysSharesDeletesAndExits() throws Exception {
        File f = video("clip.mp4", 1);
        Intent i = new Intent(app, ShareVideoAcitivity.class).putExtra("edit_video", f.getPath());
        ShareVideoAcitivity a = Robolectric.buildActivity(ShareVideoAcitivity.class, i).setup().get();
        assertEquals(Uri.fromFile(f).toString(), shadowOf(playerVideo(a)).getVideoURIString());

        a.findViewById(R.id.share_priew).performClick();
        // Sharing goes through a chooser that wraps the send intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        // The test expects the file to be shared through the app's FileProvider at
        // "<package>.provider", under the root named recorder.
        assertEquals("content://" + app.getPackageName() + ".provider/recorder/ScreenRecorder/clip.mp4",
            send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        a.findViewById(R.id.delete_privew).performClick();
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(f.exists());
        assertTrue(a.isFinishing());

        // Writes the deleted clip again so a second screen can open with the same intent.
        video("clip.mp4", 1);
        ShareVideoAcitivity b = Robolectric.buildActivity(ShareVideoAcitivity.class, i).setup().get();
        b.findViewById(R.id.btn_edit_exit).performClick();
        assertTrue(b.isFinishing());
    }
}
