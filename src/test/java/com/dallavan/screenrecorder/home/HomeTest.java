/*
 * Robolectric tests of MainActivity's home screen: the tab bar and header, the videos list, the
 * screenshots list and the settings page, plus the static helpers HomeRulesTest reuses. setUp
 * installs FakeMediaStore as the MediaStore provider, makes AsyncTask bodies run inline, and
 * clears FileProvider's static cache; tearDown shuts the store. Tests write real files with
 * matching MediaStore rows through add and insert, launch through start, reach a tab's views with
 * page, list and row, and drive popups and dialogs with menu, choose and confirm. Each UI helper
 * ends with idle so that posted work has run before the asserts. lastStarted drains the
 * started-activity queue so that each check sees only the intents of its own step.
 */
package com.dallavan.screenrecorder.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.screenrecorder.activity.EditVideoActivity;
import com.dallavan.screenrecorder.activity.MainActivity;
import com.dallavan.screenrecorder.activity.PlayActivity;
import com.dallavan.screenrecorder.activity.ShowImageActivity;
import com.dallavan.screenrecorder.controller.RecordController;
import com.dallavan.screenrecorder.fragment.HomeFragment;
import com.dallavan.screenrecorder.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** MainActivity with HomeFragment and its three tabs, on files in MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * add and insert compare the uri with == against these constants to pick the folder and the
     * video columns, so callers must pass these exact fields.
     */
    static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Static, so that the separate instances HomeRulesTest creates for setUp and tearDown reach
     * the same provider.
     */
    private static FakeMediaStore store;

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY sends the app's resolver queries on VIDEOS and
        // IMAGES to the fake.
        store = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // A background query now finishes during the call that starts it. Work it posts back to
        // the main thread still waits for idle, which the reload test in HomeRulesTest relies on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider caches its roots statically, so a later test's external storage needs a fresh one
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void tearDown() {
        store.shutdown();
    }

    /** Writes a file in the app folder and adds its MediaStore row. */
    static File add(Uri uri, String name, Long durationMs, long dateAdded) throws Exception {
        // Videos go in the folder from FileUtils.createAppFolder and images in the one from
        // createFolders.
        File dir = uri == VIDEOS ? FileUtils.createAppFolder() : FileUtils.createFolders();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 2048 zero bytes, the size the tabs' size lines are compared against.
            out.write(new byte[2048]);
        }
        insert(uri, f, durationMs, dateAdded);
        return f;
    }

    /**
     * The title is the file name up to its last dot, so "clip.mp4" gives "clip"; a name with no
     * dot makes substring throw. SIZE is f.length(), which is 0 for a missing file.
     */
    static void insert(Uri uri, File f, Long durationMs, long dateAdded) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, f.getPath());
        v.put(MediaStore.MediaColumns.TITLE, f.getName().substring(0, f.getName().lastIndexOf('.')));
        v.put(MediaStore.MediaColumns.SIZE, f.length());
        v.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        if (uri == VIDEOS) {
            // The duration may be null. Every video row gets the resolution "1280x720".
            v.put(MediaStore.Video.Media.DURATION, durationMs);
            v.put(MediaStore.Video.Media.RESOLUTION, "1280x720");
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v);
    }

    /**
     * Advances the paused main looper by one second, which runs whatever is posted or delayed
     * within that time.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static MainActivity start() {
        // setup() takes the activity through create, start and resume. idle then lets the loads it
        // posted finish.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Drains the intents the launch started, so a test's own lastStarted call sees only what
        // its own steps started.
        lastStarted();
        return a;
    }

    /** The view of tab i (0 videos, 1 screenshots, 2 settings). */
    static View page(MainActivity a, int i) {
        // The list tabs come from the HomeFragment in R.id.root.
        HomeFragment home = (HomeFragment) a.getSupportFragmentManager().findFragmentById(R.id.root);
        // The settings tab is reached as the window's root view through its resolution button, not
        // through a fragment, so lookups on it search the whole activity.
        if (i == 2) return a.findViewById(R.id.btn_resolution).getRootView();
        return home.getFragment(i).getView();
    }

    static RecyclerView list(View page) {
        // The videos page holds videos_rv and the screenshots page holds image_recycle_view;
        // whichever is found is returned.
        RecyclerView rv = page.findViewById(R.id.videos_rv);
        return rv != null ? rv : page.findViewById(R.id.image_recycle_view);
    }

    static View row(View page, int i) {
        // Only laid-out positions have a view holder, so asking for a row that is off screen or
        // absent throws NullPointerException.
        return list(page).findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View v, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if it is
        // not found.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static Intent lastStarted() {
        Intent i, last = null;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) last = i;
        return last;
    }

    /** Pulls the list down, through the listener the fragment registered. */
    static void pull(View page) throws Exception {
        // The fragment's refresh listener is in SwipeRefreshLayout's private mListener. Calling it
        // directly triggers the same reload a swipe would, without a gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(page.findViewById(R.id.swipe_refresh))).onRefresh();
        idle();
    }

    static void menu(View row, int item) {
        // Video rows carry more_setting_btn and screenshot rows more_btn.
        View more = row.findViewById(R.id.more_setting_btn);
        (more != null ? more : row.findViewById(R.id.more_btn)).performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // The latest PopupMenu's listener gets the chosen item, as it would from a tap on that
        // entry.
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
        idle();
    }

    /** Presses the positive button of the latest dialog, after typing input into its field if given. */
    static void confirm(String input) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The text goes into the first EditText found depth-first in the dialog's window. A null
        // input leaves its fields as they are.
        if (input != null) find(d.getWindow().getDecorView(), EditText.class).setText(input);
        // android.R.id.button1 is the dialog's positive button.
        d.findViewById(android.R.id.button1).performClick();
        idle();
    }

    static <T extends View> T find(View v, Class<T> type) {
        // A pre-order depth-first search that returns the first view of the type, or null.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    static int count(Uri uri) {
        // Counts every row of the table, with no selection.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void homeScreenTabsRateAdsAndBack() throws Exception {
        add(VIDEOS, "a.mp4", 4000L, 1);
        add(IMAGES, "b.png", null, 1);
        MainActivity a = start();
        TabLayout tabs = a.findViewById(R.id.tabs);
        // Three tabs. The header's text_content shows the title of the selected tab.
        assertEquals(3, tabs.getTabCount());
        assertEquals(a.getString(R.string.all_video), text(a.findViewById(R.id.tabs).getRootView(), R.id.text_content));
        int[] titles = {R.string.all_video, R.string.screen_short, R.string.setting};
        // Visiting 2, 1, 0 starting from tab 0 means each select changes the tab; selecting tab 0
        // first would reselect the current one.
        for (int i : new int[]{2, 1, 0}) {
            tabs.getTabAt(i).select();
            idle();
            assertNotNull(tabs.getTabAt(i).getIcon());
            assertEquals(a.getString(titles[i]), text(a.findViewById(R.id.tabs).getRootView(), R.id.text_content));
        }
        a.findViewById(R.id.rate_btn).performClick();
        // The rate button opens the market page for the app's own package.
        assertEquals("market://details?id=" + a.getPackageName(), lastStarted().getDataString());

        // back while a tab selects leaves the selection, on either list tab
        for (int tab : new int[]{0, 1}) {
            tabs.getTabAt(tab).select();
            idle();
            View page = page(a, tab);
            // The long press starts selection, which the controller's isRecording flag reflects.
            row(page, 0).performLongClick();
            idle();
            assertTrue(RecordController.isRecording(a));
            // Back ends the selection first: the flag is cleared, the delete bar's parent is
            // hidden, and the activity neither finishes nor shows a dialog.
            a.onBackPressed();
            idle();
            assertFalse(RecordController.isRecording(a));
            assertNotEquals(View.VISIBLE, ((View) page.findViewById(R.id.delete_btn).getParent()).getVisibility());
            assertFalse(a.isFinishing());
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d == null || !d.isShowing());
        }

        // a selection left behind by switching tabs does not keep back from the exit dialog
        tabs.getTabAt(0).select();
        // No idle follows the long press; the tab switch is what must clear the flag.
        row(page(a, 0), 0).performLongClick();
        tabs.getTabAt(1).select();
        idle();
        assertFalse(RecordController.isRecording(a));

        // The ads button adds a dialog fragment tagged "CrsDialogFragment".
        a.findViewById(R.id.ads_btn).performClick();
        idle();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("CrsDialogFragment").isAdded());

        // With no selection, back shows a dialog whose positive button finishes the activity.
        a.onBackPressed();
        confirm(null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void videosTab() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // The root gets 100 blocks in total with 20 free and 20 available.
        ShadowStatFs.registerStats(root, 100, 20, 20);
        MainActivity a = start();
        View page = page(a, 0);
        // video_tv is the empty-list text, shown while there are no videos.
        assertEquals(View.VISIBLE, page.findViewById(R.id.video_tv).getVisibility());
        long block = ShadowStatFs.BLOCK_SIZE;
        // The size line shows used over total: 100 − 20 = 80 blocks over 100.
        assertEquals(Formatter.formatFileSize(a, 80 * block) + "/" + Formatter.formatFileSize(a, 100 * block),
                text(page, R.id.text_content_size));

        // 65000 ms is 65 s, shown as "01:05". The file is added after launch, so the pull is what
        // brings it in.
        File f = add(VIDEOS, "clip.mp4", 65000L, 1);
        pull(page);
        assertEquals(View.GONE, page.findViewById(R.id.video_tv).getVisibility());
        View row = row(page, 0);
        assertEquals("clip", text(row, R.id.fileName));
        assertEquals("01:05", text(row, R.id.time_video));
        assertEquals("1280x720", text(row, R.id.resulotion));
        assertEquals(a.getString(R.string.size) + ": " + Formatter.formatFileSize(a, 2048), text(row, R.id.size_content));

        // The card opens PlayActivity and the edit button opens EditVideoActivity, both with the
        // path under the "edit_video" extra.
        row.findViewById(R.id.card_view).performClick();
        Intent play = lastStarted();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(f.getPath(), play.getStringExtra("edit_video"));
        row.findViewById(R.id.edit_btn).performClick();
        Intent edit = lastStarted();
        assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(f.getPath(), edit.getStringExtra("edit_video"));

        menu(row, R.id.share);
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does. Its stream
        // is a content URI, which is why setUp clears FileProvider's cache.
        Intent share = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        menu(row, R.id.detail);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(text(details.getWindow().getDecorView(), R.id.location_info).endsWith(f.getPath()));
        assertTrue(text(details.getWindow().getDecorView(), R.id.name_image_info).endsWith("clip"));
        // A confirmed delete removes the file and its row, and the empty text comes back.
        menu(row, R.id.delete);
        confirm(null);
        assertFalse(f.exists());
        assertEquals(0, count(VIDEOS));
        assertEquals(View.VISIBLE, page.findViewById(R.id.video_tv).getVisibility());
    }

    @Test
    public void screenshotsTab() throws Exception {
        File f = add(IMAGES, "shot.png", null, 1);
        MainActivity a = start();
        View page = page(a, 1);
        // image_tv is hidden while one screenshot exists.
        assertEquals(View.GONE, page.findViewById(R.id.image_tv).getVisibility());
        View row = row(page, 0);
        assertEquals("shot", text(row, R.id.image_name));
        assertEquals(a.getString(R.string.size) + ": " + Formatter.formatFileSize(a, 2048), text(row, R.id.image_size));

        // The card opens ShowImageActivity with the path under the "image_video" extra.
        row.findViewById(R.id.video_card_view).performClick();
        Intent view = lastStarted();
        assertEquals(ShowImageActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(f.getPath(), view.getStringExtra("image_video"));

        menu(row, R.id.image_share);
        Intent share = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        menu(row, R.id.image_detail);
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.location_info).endsWith(f.getPath()));
        menu(row, R.id.image_delete);
        confirm(null);
        assertFalse(f.exists());
        assertEquals(0, count(IMAGES));
        assertEquals(View.VISIBLE, page.findViewById(R.id.image_tv).getVisibility());
    }

    static void choose(MainActivity a, int button, int which) {
        // Opens the dialog from the given button and clicks list position which, using the
        // position as the id, as a tap on that entry would.
        a.findViewById(button).performClick();
        idle();
        ListView lv = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        lv.performItemClick(null, which, which);
        idle();
    }

    @Test
    public void settingsTab() throws Exception {
        // 100 blocks in total, 30 free and 25 available, so free and available can be told apart.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 30, 25);
        MainActivity a = start();
        choose(a, R.id.btn_quality, 0);
        choose(a, R.id.btn_fps, 5);
        choose(a, R.id.btn_orientation, 2);
        // Quality index 0 is stored as 16000000 bps and shown as "16 Mbps"; fps index 5 reads "15
        // FPS" and orientation 2 "Landscape".
        assertEquals(16000000, RecordController.getQualityValue(a));
        assertEquals(5, RecordController.getFpsIndex(a));
        SwitchCompat sound = a.findViewById(R.id.sound_btn), countdown = a.findViewById(R.id.count_downt);
        // The switches' starting states are recorded rather than assumed, and each click flips
        // one.
        boolean soundOn = sound.isChecked(), countdownOn = countdown.isChecked();
        sound.performClick();
        countdown.performClick();

        // A new activity reads the stored settings, which shows they persist beyond the one that
        // set them.
        View page = page(start(), 2);
        assertEquals("16 Mbps", text(page, R.id.sub_text_quality));
        assertEquals("15 FPS", text(page, R.id.fps_subtext));
        assertEquals("Landscape", text(page, R.id.orient_subtext));
        assertEquals(!soundOn, ((SwitchCompat) page.findViewById(R.id.sound_btn)).isChecked());
        assertEquals(!countdownOn, ((SwitchCompat) page.findViewById(R.id.count_downt)).isChecked());

        a.findViewById(R.id.video_location_btn).performClick();
        long block = ShadowStatFs.BLOCK_SIZE;
        // The location dialog shows the 25 available blocks over the 100 total, not the 30 free
        // ones.
        assertEquals(Formatter.formatFileSize(a, 25 * block) + "/" + Formatter.formatFileSize(a, 100 * block)
                + " " + a.getString(R.string.avai), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.name_image_info));
    }
}
