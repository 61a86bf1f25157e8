/*
 * Robolectric tests that fix the rules behind the videos, screenshots and settings tabs. They
 * cover how a sort code orders both lists, which video rows the query keeps and how it fills in
 * their durations, and how rename and multi-select delete change the files, the MediaStore rows
 * and the shown rows. They also check that a background reload reaches the adapter only together
 * with a change notice, and which resolution choices each screen density gets. Every test borrows
 * HomeTest's setup and teardown and its static helpers: add for files and rows, start for the
 * activity, and page, row, menu and confirm for the UI. Each UI step is followed by idle so that
 * work posted to the main thread runs before the asserts.
 */
package com.dallavan.screenrecorder.home;

import static com.dallavan.screenrecorder.home.HomeTest.IMAGES;
import static com.dallavan.screenrecorder.home.HomeTest.VIDEOS;
import static com.dallavan.screenrecorder.home.HomeTest.add;
import static com.dallavan.screenrecorder.home.HomeTest.confirm;
import static com.dallavan.screenrecorder.home.HomeTest.count;
import static com.dallavan.screenrecorder.home.HomeTest.idle;
import static com.dallavan.screenrecorder.home.HomeTest.insert;
import static com.dallavan.screenrecorder.home.HomeTest.menu;
import static com.dallavan.screenrecorder.home.HomeTest.page;
import static com.dallavan.screenrecorder.home.HomeTest.row;
import static com.dallavan.screenrecorder.home.HomeTest.start;
import static com.dallavan.screenrecorder.home.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.screenrecorder.activity.MainActivity;
import com.dallavan.screenrecorder.controller.RecordController;
import com.dallavan.screenrecorder.fragment.HomeFragment;
import com.dallavan.screenrecorder.fragment.ScreenshotFragment;
import com.dallavan.screenrecorder.fragment.VideosFragment;
import com.dallavan.screenrecorder.model.VideoEntry;
import com.dallavan.screenrecorder.model.VideoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules that the videos, screenshots and settings tabs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
    /**
     * The sort and duration tests call the fragments' static query methods with this context
     * directly, with no activity launched.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // HomeTest keeps its provider in a static field, so the setUp and tearDown of two separate
        // throwaway instances still start and shut the same store.
        new HomeTest().setUp();
    }

    @After
    public void tearDown() {
        new HomeTest().tearDown();
    }

    /**
     * Joins the titles of the list in order, so an ordering can be compared as a short string such
     * as "abc". Any element that is not a VideoEntry is cast to VideoItem, so a list of some other
     * type throws ClassCastException.
     */
    private static String titles(List<?> items) {
        StringBuilder s = new StringBuilder();
        for (Object o : items) s.append(o instanceof VideoEntry ? ((VideoEntry) o).getTitle() : ((VideoItem) o).getTitle());
        return s.toString();
    }

    @Test
    public void sortCodesOrderBothListsByTitleOrDateAdded() throws Exception {
        // The date-added values are b=100, c=101 and a=102, so ordering by title and ordering by
        // date give different strings.
        String[] names = {"b", "c", "a"}; // added in this order
        for (int i = 0; i < 3; i++) {
            add(VIDEOS, names[i] + ".mp4", 5000L, 100 + i);
            add(IMAGES, names[i] + ".png", null, 100 + i);
        }
        // Code 0 gives title ascending (abc), 1 title descending (cba), 2 date ascending
        // (100,101,102 → bca) and 3 date descending (acb). Code 9 is outside 0–3 and must fall
        // back to title ascending. Videos and screenshots must agree for every code.
        String[] expected = {"abc", "cba", "bca", "acb", "abc"};
        int[] codes = {0, 1, 2, 3, 9};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(expected[i], titles(VideosFragment.queryVideos(app, codes[i])));
            assertEquals(expected[i], titles(ScreenshotFragment.queryScreenshots(app, codes[i])));
        }
        List<VideoEntry> byDate = VideosFragment.queryVideos(app, 0);
        // The natural ordering of VideoEntry is date added ascending, whatever order the query
        // returned, so the title-sorted list becomes "bca".
        Collections.sort(byDate);
        assertEquals("bca", titles(byDate));
        // nothing sets the stored code, so both lists use title order
        assertEquals(0, RecordController.getSortOrder(app));
        assertEquals(0, RecordController.getSortType(app));
    }

    @Test
    public void queryVideosKeepsTheAppFolderAndMeasuresShortOrMissingDurations() throws Exception {
        // A video with a valid row but outside the app folder (under Movies) must be dropped,
        // since "other" does not appear in the result.
        File outside = new File(Environment.getExternalStorageDirectory(), "Movies/other.mp4");
        outside.getParentFile().mkdirs();
        outside.createNewFile();
        insert(VIDEOS, outside, 5000L, 1);
        // The row says 800 ms, but the query must measure the file again. The shadow retriever
        // reports 2500 ms and 640 x 480, so the entry takes those values, with the retriever's
        // spaced "640 x 480" format instead of the row's "1280x720".
        File shortOne = add(VIDEOS, "short.mp4", 800L, 2);
        ShadowMediaMetadataRetriever.addMetadata(shortOne.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        ShadowMediaMetadataRetriever.addMetadata(shortOne.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(shortOne.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        // The row has a null duration and the shadow retriever has no metadata for this file, and
        // the expected result leaves it out.
        add(VIDEOS, "unreadable.mp4", null, 3);
        // At 7000 ms this row is used as stored: its duration and its "1280x720" resolution come
        // straight from MediaStore.
        add(VIDEOS, "long.mp4", 7000L, 4);

        // Code 2 orders by date added, so short (2) comes before long (4).
        List<VideoEntry> videos = VideosFragment.queryVideos(app, 2);
        assertEquals("shortlong", titles(videos));
        assertEquals(2500, videos.get(0).getDuration());
        assertEquals("640 x 480", videos.get(0).getResolution());
        assertEquals(7000, videos.get(1).getDuration());
        assertEquals("1280x720", videos.get(1).getResolution());
    }

    @Test
    public void renameKeepsFolderAndExtension() throws Exception {
        File video = add(VIDEOS, "clip.mp4", 5000L, 1);
        File image = add(IMAGES, "shot.png", null, 1);
        MainActivity a = start();
        // The rename menu items for tab 0 (videos) and tab 1 (screenshots), indexed by tab.
        int[] items = {R.id.rename, R.id.image_rename};
        String[] renamed = {"trip.mp4", "holiday.png"};
        File[] files = {video, image};
        for (int tab = 0; tab < 2; tab++) {
            menu(row(page(a, tab), 0), items[tab]);
            // The typed name carries spaces and no extension. The rename must trim it and keep the
            // old extension, so " trip " on clip.mp4 becomes trip.mp4 in the same folder.
            confirm(" " + renamed[tab].substring(0, renamed[tab].indexOf('.')) + " ");
            File moved = new File(files[tab].getParentFile(), renamed[tab]);
            assertTrue(moved.exists());
            assertFalse(files[tab].exists());
            // Each table has one row, whose _data must now hold the moved path and whose title
            // must be the name without its extension.
            try (Cursor c = app.getContentResolver().query(tab == 0 ? VIDEOS : IMAGES, new String[]{"_data", "title"}, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(moved.getPath(), c.getString(0));
                assertEquals(renamed[tab].substring(0, renamed[tab].indexOf('.')), c.getString(1));
            }
            // The shown row picks up the new title without a manual pull to refresh.
            assertEquals(renamed[tab].substring(0, renamed[tab].indexOf('.')),
                    text(row(page(a, tab), 0), tab == 0 ? R.id.fileName : R.id.image_name));
        }
    }

    @Test
    public void aNameAnotherFileHasIsRefusedAndBothFilesStay() throws Exception {
        // In title order clip and shot come before taken, so row 0 is the file being renamed, onto
        // the name the other file already has.
        File[][] files = {{add(VIDEOS, "clip.mp4", 5000L, 1), add(VIDEOS, "taken.mp4", 5000L, 2)},
            {add(IMAGES, "shot.png", null, 1), add(IMAGES, "taken.png", null, 2)}};
        MainActivity a = start();
        int[] items = {R.id.rename, R.id.image_rename};
        for (int tab = 0; tab < 2; tab++) {
            // The size of the existing "taken" file is kept, to prove it was not overwritten.
            long size = files[tab][1].length();
            menu(row(page(a, tab), 0), items[tab]);
            confirm("taken");
            assertEquals(app.getString(R.string.rename_fail), ShadowToast.getTextOfLatestToast());
            assertTrue(files[tab][0].exists());
            assertEquals(size, files[tab][1].length());
            // The original's row must still exist exactly once under its old path.
            try (Cursor c = app.getContentResolver().query(tab == 0 ? VIDEOS : IMAGES, new String[]{"_data"}, "_data=?", new String[]{files[tab][0].getPath()}, null)) {
                assertEquals(1, c.getCount());
            }
        }
    }

    /** The query runs in the background; the list the adapter reads changes only with a notice. */
    @Test
    public void aReloadChangesTheShownListOnlyWithANotice() throws Exception {
        // Each list holds one item at launch. The second file of each kind is added after start,
        // so only a reload can show it.
        add(VIDEOS, "a.mp4", 5000L, 1);
        add(IMAGES, "a.png", null, 1);
        MainActivity a = start();
        add(VIDEOS, "b.mp4", 5000L, 2);
        add(IMAGES, "b.png", null, 2);
        // Both list fragments are cast to OnRefreshListener, so each must implement it.
        HomeFragment home = (HomeFragment) a.getSupportFragmentManager().findFragmentById(R.id.root);
        for (int tab = 0; tab < 2; tab++) {
            RecyclerView.Adapter<?> shown = HomeTest.list(page(a, tab)).getAdapter();
            int before = shown.getItemCount();
            int[] notified = {before};
            // The observer records the adapter's count on each change notice. notified starts at
            // the launch count, so any count change without a notice fails the next assert.
            shown.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notified[0] = shown.getItemCount();
                }
            });
            ((SwipeRefreshLayout.OnRefreshListener) home.getFragment(tab)).onRefresh();
            // The AsyncTask executor runs the query inline, but anything it posts to the main
            // thread has not run yet. Until it does, the adapter must still report the count it
            // last announced.
            assertEquals("tab " + tab + " before the main thread runs", notified[0], shown.getItemCount());
            idle();
            // After idle the larger list is in place, and it arrived through a change notice.
            assertEquals(notified[0], shown.getItemCount());
            assertTrue(shown.getItemCount() > before);
        }
    }

    @Test
    public void selectingSeveralAndDeletingRemovesTheirFilesAndRows() throws Exception {
        // Files alternate v0,i0,v1,i1,v2,i2. So files.get(tab) is the first of that kind,
        // get(2+tab) the second and get(4+tab) the third.
        List<File> files = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            files.add(add(VIDEOS, "v" + i + ".mp4", 5000L, i));
            files.add(add(IMAGES, "i" + i + ".png", null, i));
        }
        MainActivity a = start();
        TabLayout tabs = a.findViewById(R.id.tabs);
        for (int tab = 0; tab < 2; tab++) {
            // Selecting the tab and idling lays out its page, so its rows have view holders.
            tabs.getTabAt(tab).select();
            idle();
            View page = page(a, tab);
            // A long press starts selection with row 0 selected, and a click on row 1 adds it, so
            // the counter reads 2.
            row(page, 0).performLongClick();
            idle();
            row(page, 1).performClick();
            idle();
            assertTrue(text(page, R.id.text_content_size).contains("2"));
            // This button acts differently on the two tabs, as the branches below check.
            page.findViewById(R.id.prev_btn).performClick();
            idle();
            if (tab == 0) {
                // select all, then a second tap clears all, a third selects all again
                assertTrue(text(page, R.id.text_content_size).contains("3"));
                page.findViewById(R.id.prev_btn).performClick();
                idle();
                assertTrue(text(page, R.id.text_content_size).contains("0"));
                page.findViewById(R.id.prev_btn).performClick();
                idle();
            } else {
                // the screenshots' button restarts the selection empty
                assertTrue(text(page, R.id.text_content_size).contains("0"));
                row(page, 0).performClick();
                idle();
                row(page, 1).performClick();
                idle();
            }
            // Videos delete all three rows. Screenshots delete rows 0 and 1, so the remaining
            // count equals the tab index: 0, then 1.
            page.findViewById(R.id.delete_btn).performClick();
            confirm(null);
            assertEquals(tab, count(tab == 0 ? VIDEOS : IMAGES));
            assertEquals(tab, HomeTest.list(page).getAdapter().getItemCount());
            // The long press in HomeTest's back test sets this flag, and a delete must clear it
            // again.
            assertFalse(RecordController.isRecording(a));
            // The third video is gone and the third screenshot stays.
            assertEquals(tab == 1, files.get(4 + tab).exists());
            assertFalse(files.get(tab).exists() || files.get(2 + tab).exists());
        }
    }

    /**
     * Opens the resolution dialog from the settings button and returns the adapter behind its
     * list, i.e. the choices it shows. It expects the latest dialog to be an AppCompat
     * AlertDialog.
     */
    private static ListAdapter resolutionChoices(MainActivity a) {
        a.findViewById(R.id.btn_resolution).performClick();
        idle();
        return ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
    }

    @Test
    public void screensBelow1080pGetTheResolutionArrayWithout1080p() {
        // On the default test screen the list has four entries, starting at 720p, and the subtext
        // shows 720p.
        MainActivity a = start();
        ListAdapter choices = resolutionChoices(a);
        assertEquals(4, choices.getCount());
        assertEquals("720p", choices.getItem(0));
        assertEquals("720p", text(page(a, 2), R.id.sub_text_resolution));
        // Choosing index 1 stores both the name "480p" and the index 1.
        HomeTest.choose(a, R.id.btn_resolution, 1);
        assertEquals("480p", text(page(a, 2), R.id.sub_text_resolution));
        assertEquals("480p", RecordController.getResolutionName(a));
        assertEquals(1, RecordController.getResolutionIndex(a));
    }

    @Test
    public void a1080pScreenGetsResolutionSupportAndItsSubtextMatches() {
        // 360 dp at xxhdpi (3×) is 1080 px wide, which puts the screen in the 1080p group.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        MainActivity a = start();
        ListAdapter choices = resolutionChoices(a);
        assertEquals(5, choices.getCount());
        assertEquals("1080p", choices.getItem(0));
        // the subtext reads the same array as the dialog, index 0 = 1080p
        assertEquals("1080p", text(page(a, 2), R.id.sub_text_resolution));
        // index 4 (240p) is past the end of the array without 1080p; a new launch still shows it
        HomeTest.choose(a, R.id.btn_resolution, 4);
        // start() launches a new activity, whose settings page reads the stored choice.
        assertEquals("240p", text(page(start(), 2), R.id.sub_text_resolution));
    }
}
