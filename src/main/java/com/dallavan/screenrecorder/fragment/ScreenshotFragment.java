/*
 * Lists the screenshots that MediaStore reports under the app's screenshot folder in a
 * RecyclerView, and lets the user open one or select several for deletion. loadScreenshots runs
 * queryScreenshots in a background AsyncTask and copies the result into the screenshots list. The
 * ImageAdapter is given that same list, so each reload clears the list in place and then notifies
 * the adapter. Swipe-to-refresh, the return from the image viewer, and the finish and clear
 * callbacks registered in onViewCreated all lead to that reload. Each of them also hides the
 * bottom card and sets RecordController's selecting flag to false. A long click shows the card and
 * wires its delete and select buttons, and the interstitial loaded with the view is shown only
 * from openScreenshot.
 */
package com.dallavan.screenrecorder.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.core.AdLoader;
import com.dallavan.screenrecorder.activity.ShowImageActivity;
import com.dallavan.screenrecorder.adapter.ImageAdapter;
import com.dallavan.screenrecorder.constants.AppConstants;
import com.dallavan.screenrecorder.controller.RecordController;
import com.dallavan.screenrecorder.custom.indicators.LayoutMangager;
import com.dallavan.screenrecorder.dialogloading.LoadingDialog;
import com.dallavan.screenrecorder.helper.manager.AppManager;
import com.dallavan.screenrecorder.imageedit.BaseFragment;
import com.dallavan.screenrecorder.listener.OnClearListener;
import com.dallavan.screenrecorder.listener.OnFinishListener;
import com.dallavan.screenrecorder.listener.holder.ClearListenerHolder;
import com.dallavan.screenrecorder.listener.holder.CompleteListenerHolder;
import com.dallavan.screenrecorder.model.VideoItem;
import com.dallavan.screenrecorder.util.DebugLog;
import com.dallavan.screenrecorder.util.FileUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * onViewCreated registers this instance with the finish and clear holders and with the adapter,
 * and hands onRefresh to AppManager as a callback.
 */
public class ScreenshotFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ImageAdapter.SelectionListener, OnClearListener, OnFinishListener {

    private RecyclerView recyclerView;
    private TextView emptyText;
    private ImageAdapter adapter;
    private LinearLayout bottomCard;
    private ImageView prevButton;
    private ImageView deleteButton;
    private TextView sizeText;
    private FrameLayout adContainer;
    /**
     * Request code sent with the viewer intent; onActivityResult reloads only when this code comes
     * back, whatever the result code is.
     */
    private static final int REQUEST_IMAGE_VIEW = 111;
    private ProgressDialog progressDialog;


    /**
     * Backing list handed to the adapter in setupRecyclerView; it is cleared and refilled in place
     * rather than replaced, so the adapter keeps reading the same object.
     */
    private ArrayList<VideoItem> screenshots = new ArrayList<>();
    /**
     * Optional listener for item clicks; while it is null both click handlers skip it.
     */
    ScreenshotCallback callback = null;
    private AdLoader interstitialAd = null;

    /**
     * Guesses the MIME type from the file name's extension alone, without opening the file:
     * "shot.png" gives image/png and passes, while an unknown extension gives null and fails.
     */
    private static boolean isImageFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_fragment, container, false);
    }

    @Override
    protected void initViews() {

    }

    @Override
    public void onRefresh() {
        // The list is emptied and the adapter notified before the reload starts, so the grid stays
        // blank while the background query runs.
        screenshots.clear();
        adapter.notifyDataSetChanged();
        loadScreenshots();
        hideBottomBar();
        hideBottomCard();
        // Leaving WAIT mode also drops every checked item, so the reloaded list starts with
        // nothing selected.
        if (adapter.getMode() == ImageAdapter.SelectionMode.WAIT) {
            adapter.setMode(ImageAdapter.SelectionMode.NONE);
            adapter.selectAll(false);
            adapter.notifyDataSetChanged();
            bottomCard.setVisibility(View.INVISIBLE);
        }
        // Resets the shared selecting flag that onItemLongClicked sets to true.
        RecordController.setSelecting(context, false);
    }

    private void hideBottomCard() {
        bottomCard.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Finish events from the holder come back through onFinish, which reloads the list.
        CompleteListenerHolder.getInstance().setListener(this);
        recyclerView = view.findViewById(R.id.image_recycle_view);
        emptyText = view.findViewById(R.id.image_tv);
        bottomCard = view.findViewById(R.id.bottom_line_card);
        // The selection bar stays hidden until a long click shows it.
        bottomCard.setVisibility(View.GONE);
        prevButton = view.findViewById(R.id.prev_btn);
        deleteButton = view.findViewById(R.id.delete_btn);
        sizeText = view.findViewById(R.id.text_content_size);
        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.swipe_refresh);
        // The swipe spinner is stopped at once, and the loading dialog opened by loadScreenshots
        // shows progress instead.
        swipeRefresh.setOnRefreshListener(() -> { swipeRefresh.setRefreshing(false); onRefresh(); });

        ClearListenerHolder.getInstance().setListener(this);
        AppManager.getInstance().setCallback(this::onRefresh);
        loadInterstitialAd();

        // The adapter must exist before loadScreenshots, whose onPostExecute notifies it.
        setupRecyclerView(screenshots);
        loadScreenshots();
    }

    @SuppressLint("StaticFieldLeak")
    private void loadScreenshots() {
        // The cast requires the attached context to be an Activity; no dialog is shown while that
        // Activity is finishing.
        if (!((Activity) attachedContext).isFinishing()) {
            // One still shown by an earlier load is closed first, so it is not left on screen.
            if (progressDialog != null) progressDialog.dismiss();
            progressDialog = LoadingDialog.create(attachedContext, attachedContext.getResources().getString(R.string.please_wait));
            progressDialog.show();
        }
        // The MediaStore query runs off the main thread. The list and views are only touched in
        // onPostExecute, which runs on the main thread.
        new AsyncTask<Void, Void, List<VideoItem>>() {
            @Override
            protected List<VideoItem> doInBackground(Void... voids) {
                // Reads the saved sort choice on the worker thread and passes it to
                // queryScreenshots.
                return queryScreenshots(attachedContext, RecordController.getSortType(attachedContext));
            }

            @Override
            protected void onPostExecute(List<VideoItem> result) {
                super.onPostExecute(result);
                // Clearing before adding means that when two reloads overlap, the last one to
                // finish replaces the list instead of appending a second copy.
                screenshots.clear();
                screenshots.addAll(result);
                DebugLog.log("xxxxxxx", "" + screenshots.size());
                adapter.notifyDataSetChanged();
                // The empty-state text is shown only when the query returned no rows.
                if (screenshots.isEmpty()) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
                if (!((Activity) attachedContext).isFinishing()) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            }
        }.execute();

    }


    /**
     * Returns one VideoItem per matching image row, holding its title, pixel size, byte size and
     * path. It does blocking I/O, so it is called off the main thread. It returns an empty list
     * when the cursor is null or has no rows.
     */
    public static List<VideoItem> queryScreenshots(Context context, int sortType) {

        // Sort types 0 to 3 give title ascending, title descending, oldest added first and newest
        // added first; any other value keeps title order, so sortType 3 yields "date_added DESC".
        String sortOrder = MediaStore.Video.Media.TITLE;

        switch (sortType) {
            case 0:
                sortOrder = MediaStore.Video.Media.TITLE;
                break;
            case 1:
                sortOrder = MediaStore.Video.Media.TITLE + " DESC";
                break;
            case 2:
                sortOrder = MediaStore.Video.Media.DATE_ADDED + " ASC";
                break;
            case 3:
                sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";
                break;
            default:
                break;
        }

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        List<VideoItem> videoItems = new ArrayList<>();

        String[] projection = {
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.SIZE,
        };

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + AppConstants.SCREENSHOT_FOLDER;

        // only images stored below the screenshot folder
        String selection = MediaStore.Video.Media.DATA + " LIKE ?";
        // The trailing % makes LIKE a prefix match, so files in subfolders of the screenshot
        // folder match as well.
        String[] selectionArgs = {path + "%"};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

        // The first moveToNext positions the cursor on row one before the do-while reads it; an
        // empty cursor skips the loop.
        if (cursor != null && cursor.moveToNext()) {
            do {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));

                try {
                    // The folder's existence is checked again for every row, and
                    // FileUtils.createFolders is called whenever it is missing.
                    File folder = new File(Environment.getExternalStorageDirectory().toString() + AppConstants.SCREENSHOT_FOLDER);
                    if (!folder.exists()) {
                        FileUtils.createFolders();
                    }

                    if (data != null) {
                        // A second, substring-based path check that a row must pass before its
                        // file is read.
                        if (data.contains(folder.getPath())) {
                            File file = new File(data);
                            // Reads only the image header to get its width and height.
                            String resolution = readImageSize(file);

                            videoItems.add(new VideoItem(name, resolution, size, data));
                        }

                    }

                } catch (Exception e) {
                    // A failure on one row is printed and that row is left out; the loop goes on
                    // with the next row.
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return videoItems;
    }

    /**
     * inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without allocating
     * pixels, so a 1080 by 2340 image yields "1080 x 2340".
     */
    static String readImageSize(File file) {
        String resolution = "0 x 0";
        try {
            String fullPath = file.getPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fullPath, options);
            int width = options.outWidth;
            int height = options.outHeight;
            resolution = width + " x " + height;

        } catch (Exception exception) {
            // An exception returns this fixed text in place of a size.
            return "Exception occurred";
        }
        return resolution;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The list is emptied when the view is destroyed, so a recreated view starts empty until
        // its own load finishes.
        screenshots.clear();
        super.onDestroyView();
    }

    /**
     * Set in onAttach; loadScreenshots and setupRecyclerView read it, so they must run after the
     * fragment is attached.
     */
    private Context attachedContext = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.attachedContext = context;
    }

    private void setupRecyclerView(ArrayList<VideoItem> list) {
        LayoutMangager layoutManager = new LayoutMangager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter receives the fragment's list itself, which is why reloads mutate that list
        // rather than building a new one.
        adapter = new ImageAdapter(attachedContext, list, this).setSelectionListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClicked(int position, VideoItem item) {

        if (callback != null) {
            callback.onItemSelected(item);
        }
        // The count is refreshed only while the adapter is in a selection mode; in NONE the click
        // goes no further here.
        if (adapter.mode != ImageAdapter.SelectionMode.NONE) {
            updateSelectionCount();
        }
    }

    @Override
    public void onItemLongClicked(int position, VideoItem item) {

        if (callback != null) {
            callback.onItemDeselected(item);
        }
        // The card's button handlers are set again on each long click, replacing the ones set
        // before.
        updateSelectionCount();
        bottomCard.setVisibility(View.VISIBLE);

        deleteButton.setOnClickListener(view -> {
            // Passes the current selection to the adapter, which carries out the confirmation and
            // deletion.
            ArrayList<VideoItem> selectedItems = adapter.getSelectedItems();
            adapter.confirmDelete(selectedItems);
        });

        prevButton.setOnClickListener(view -> {
            adapter.startSelectionMode();
            updateSelectionCount();
        });
        // Marks selecting as true; every reload path and cancelSelection set it back to false.
        RecordController.setSelecting(context, true);
    }

    public void updateSelectionCount() {
        // For three checked items this shows the select_image string followed by ": 3".
        sizeText.setText(getString(R.string.select_image) + ": " + adapter.getSelectedItems().size());
    }

    public void cancelSelection() {
        // Does nothing unless the adapter exists and is in WAIT mode, so it can be called when
        // nothing is selected.
        if (adapter != null && adapter.getMode() == ImageAdapter.SelectionMode.WAIT) {
            adapter.setMode(ImageAdapter.SelectionMode.NONE);
            adapter.notifyDataSetChanged();
            adapter.selectAll(false);
            bottomCard.setVisibility(View.GONE);
            hideBottomBar();
            RecordController.setSelecting(context, false);
        }
    }

    private void hideBottomBar() {
        bottomCard.setVisibility(View.GONE);
    }

    public interface ScreenshotCallback {
        void onItemSelected(VideoItem item);
        void onItemDeselected(VideoItem item);
        void onSelectionCleared();
    }

    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    private void loadInterstitialAd() {
        // Auto-show is off, so the ad loaded here appears only when showInterstitialAd calls show.
        interstitialAd = AdLoader.create(context)
                .setAutoShow(false)
                .setAdUnitId(getString(R.string.full_ad_id));
        interstitialAd.load();
    }

    public void openScreenshot(String path) {
        Intent intent = new Intent(context, ShowImageActivity.class);
        // The viewer reads the path from the "image_video" extra.
        intent.putExtra("image_video", path);
        startActivityForResult(intent, REQUEST_IMAGE_VIEW);
        // show the interstitial on roughly one in three openings
        long currentTime = System.currentTimeMillis();
        if (currentTime % 3 == 0) {
            showInterstitialAd();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the viewer reloads the list, since the image may have changed there.
        if (requestCode == REQUEST_IMAGE_VIEW ) {
            screenshots.clear();
            loadScreenshots();
            hideBottomBar();
            hideBottomCard();
            RecordController.setSelecting(context, false);
        }
    }

    @Override
    public void onFinish() {
        // Takes the same reload-and-reset steps as onActivityResult and onClear.
        screenshots.clear();
        loadScreenshots();
        hideBottomBar();
        hideBottomCard();
        RecordController.setSelecting(context, false);
    }

    @Override
    public void onClear() {
        screenshots.clear();
        loadScreenshots();
        hideBottomBar();
        hideBottomCard();
        RecordController.setSelecting(context, false);
    }
}
