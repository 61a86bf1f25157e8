/*
 * Lists the recorded videos that MediaStore reports under the app's recorder folder, shown in a
 * RecyclerView with a storage-usage line, a delete bar for multi-selection and ads. onViewCreated
 * binds the views, registers this fragment as the completion listener, builds the adapter over
 * videoList and starts loadVideos. loadVideos queries on a background AsyncTask and refills
 * videoList on the main thread. Refreshing, returning from the editor and onComplete each reload
 * the list, update the storage text, hide the delete bar and turn off selection mode through
 * RecordController. contentSizeText is shared: it normally shows storage usage and shows the
 * selected count while selecting.
 */
package com.dallavan.screenrecorder.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.core.AdLoader;
import com.dallavan.core.BannerAdLoader;
import com.dallavan.screenrecorder.adapter.VideoAdapter;
import com.dallavan.screenrecorder.activity.EditVideoActivity;
import com.dallavan.screenrecorder.constants.AppConstants;
import com.dallavan.screenrecorder.controller.RecordController;
import com.dallavan.screenrecorder.custom.indicators.LayoutMangager;
import com.dallavan.screenrecorder.dialogloading.LoadingDialog;
import com.dallavan.screenrecorder.imageedit.BaseFragment;
import com.dallavan.screenrecorder.listener.OnCompleteListener;
import com.dallavan.screenrecorder.listener.holder.FinishListenerHolder;
import com.dallavan.screenrecorder.model.VideoEntry;
import com.dallavan.screenrecorder.util.DebugLog;
import com.dallavan.screenrecorder.util.FileUtils;
import com.dallavan.screenrecorder.util.StorageUtils;
import com.dallavan.screenrecorder.util.VideoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideosFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, VideoAdapter.ItemActionListener, OnCompleteListener {
    /**
     * onActivityResult reloads the list for this request code whatever the resultCode is.
     */
    private static final int REQUEST_CODE_EDIT = 111;

    private RecyclerView recyclerView;
    private VideoAdapter adapter;

    /**
     * Handed to the adapter in setupRecycler and afterwards refilled in place by onPostExecute
     * rather than reassigned.
     */
    private ArrayList<VideoEntry> videoList = new ArrayList<>();
    private TextView emptyText;
    private LinearLayout deleteView;
    private ImageView prevButton;
    private ImageView deleteButton;
    private TextView contentSizeText;
    private FrameLayout bannerContainer;
    private ProgressDialog progressDialog;


    @Override
    protected void initViews() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_videos, container, false);
    }

    /**
     * Uses the first directory StorageUtils returns. Used space is total minus free: 64 GB total
     * with 24 GB free gives 40 GB, shown as the used size, a slash, then the total size.
     */
    private void updateStorageInfo() {
        ArrayList<String> arraylist = StorageUtils.getStorageDirectories(context);
        long totalSize = StorageUtils.getTotalSize(arraylist.get(0));
        long freeSize = StorageUtils.getFreeSize(arraylist.get(0));

        long contentSize = totalSize - freeSize;

        String contentSizeString = Formatter.formatFileSize(context, contentSize);
        String totalSizeString = Formatter.formatFileSize(context, totalSize);
        contentSizeText.setText(contentSizeString + "/" + totalSizeString);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers this fragment with the shared holder so its onComplete, which reloads the
        // list, can be reached through it.
        FinishListenerHolder.getInstance().setListener(this);

        emptyText = view.findViewById(R.id.video_tv);
        recyclerView = view.findViewById(R.id.videos_rv);
        deleteView = view.findViewById(R.id.delete_view);
        prevButton = view.findViewById(R.id.prev_btn);
        deleteButton = view.findViewById(R.id.delete_btn);
        contentSizeText = view.findViewById(R.id.text_content_size);
        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.swipe_refresh);
        // The swipe spinner is stopped at once because loadVideos shows its own progress dialog.
        swipeRefresh.setOnRefreshListener(() -> { swipeRefresh.setRefreshing(false); onRefresh(); });

        updateStorageInfo();

        bannerContainer = getView().findViewById(R.id.admob_banner);
        loadBanner(context, bannerContainer);

        // The working delete handler is installed by onItemLongClick when selection starts and
        // replaces this one.
        deleteButton.setOnClickListener(v -> {
        });

        loadFullAd();

        // The adapter must exist before loadVideos, since onPostExecute calls notifyDataSetChanged
        // on it.
        setupRecycler(videoList);
        loadVideos();
    }

    public static void loadBanner(Context context, View viewGroup) {
        BannerAdLoader.create(context,
                (ViewGroup) viewGroup)
                .setAdUnitId(context.getString(R.string.banner_ad_id))
                .setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                .load();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateStorageInfo();
    }

    @Override
    public void onDestroyView() {
        // The list belongs to the fragment instance, which can outlive its view. Clearing it drops
        // stale entries until the next onViewCreated reloads.
        videoList.clear();
        super.onDestroyView();
    }

    // Show loading view

    @SuppressLint("StaticFieldLeak")
    private void loadVideos() {
        // attachedContext comes from onAttach and is cast to Activity, so the host must be an Activity.
        // The dialog is skipped while the host is finishing. One still shown by an earlier load
        // is closed first, so it is not left on screen.
        if (!((Activity) attachedContext).isFinishing()) {
            if (progressDialog != null) progressDialog.dismiss();
            progressDialog = LoadingDialog.create(attachedContext, attachedContext.getResources().getString(R.string.please_wait));
            progressDialog.show();
        }

        new AsyncTask<Void, Void, List<VideoEntry>>() {
            @Override
            protected List<VideoEntry> doInBackground(Void... voids) {
                // Only the query runs off the main thread. The list the adapter reads is changed
                // in onPostExecute, on the main thread, right before the adapter is told.
                return queryVideos(attachedContext, RecordController.getSortOrder(attachedContext));
            }

            @Override
            protected void onPostExecute(List<VideoEntry> list) {
                super.onPostExecute(list);
                // Cleared and refilled instead of reassigned, so the list object given to the
                // adapter is the one that changes.
                videoList.clear();
                videoList.addAll(list);
                adapter.notifyDataSetChanged();

                // Show empty text view only when there are no videos
                if (videoList.isEmpty()) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }

                // The same finishing check that guarded showing the dialog also guards dismissing
                // it.
                if (!((Activity) attachedContext).isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        }.execute();
    }

    /**
     * Called off the main thread by loadVideos. Sort 0 is title A to Z, 1 is title Z to A, 2 is
     * oldest added first and 3 is newest added first; any other value keeps the title-ascending
     * default.
     */
    public static List<VideoEntry> queryVideos(Context context, int sort) {
        String sortOrder = MediaStore.Video.Media.TITLE;
        switch (sort) {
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
        }
        // Initialize an URI with external storage uri.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + AppConstants.RECORDER_FOLDER;
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        List<VideoEntry> videos = new ArrayList<>();
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.ALBUM,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.MIME_TYPE
        };

        // Filter results with folder
        String selection = MediaStore.Video.Media.DATA + " LIKE '" + path + "%'";
        String duration;

        // Make the query.
        Cursor cursor = context.getContentResolver()
                .query(uri, projection, selection, null, sortOrder);
        // The selection keeps only rows whose file path starts with the recorder folder path. On a
        // fresh cursor moveToNext lands on the first row, so the do-while visits every row. A null
        // or empty cursor yields an empty list.
        if (cursor != null && cursor.moveToNext()) {
            do {
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
                String dataPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                String resolution = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION));
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));

                String dateAdded = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                try {
                    // Recreates the app folder if it is missing. The same folder path is what
                    // dataPath must contain for a row to be listed.
                    File file = new File(path);
                    if (!file.exists()) {
                        FileUtils.createAppFolder();
                    }

                    // A MediaStore duration over 1000 ms is used as is. DATE_ADDED is in seconds,
                    // so appending three zeros turns it into milliseconds: 1234 becomes 1234000.
                    if (duration != null && dataPath != null && Long.parseLong(duration) > 1000 && dataPath.contains(file.getPath())) {
                        videos.add(new VideoEntry(title, Long.parseLong(duration), dataPath, resolution, size, dateAdded + "000"));
                    } else {
                        // Try to calculate duration and resolution manually
                        long timeInMillisec = VideoUtils.getDuration(dataPath);
                        // Rows with a missing or short MediaStore duration are kept only if the
                        // duration read from the file is positive, and their resolution is then
                        // read from the file too.
                        if (timeInMillisec > 0 && dataPath != null && dataPath.contains(file.getPath())) {
                            resolution = getResolution(new File(dataPath));
                            videos.add(new VideoEntry(title, timeInMillisec, dataPath, resolution, size, dateAdded + "000"));
                        }
                    }
                } catch (Exception e) {
                    // A failing row, such as one whose duration is not a number, is skipped and
                    // the loop goes on with the next row.
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        DebugLog.log("cxxxccc" + videos.size());
        return videos;
    }

    private void setupRecycler(ArrayList<VideoEntry> list) {
        LayoutMangager mLayoutMgr = new LayoutMangager(getActivity());
        recyclerView.setLayoutManager(mLayoutMgr);

        adapter = new VideoAdapter(attachedContext, list, this).setListener(this);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored here because loadVideos, setupRecycler and openEditor use attachedContext rather than
        // context.
        attachedContext = context;
    }

    /**
     * Reloads the list and hides the delete bar. In WAIT mode the adapter also returns to NONE
     * with every item deselected. Selection mode in RecordController is turned off in either case.
     */
    @Override
    public void onRefresh() {
        loadVideos();

        updateStorageInfo();
        hideDeleteView();
        if (adapter.getMode() == VideoAdapter.SelectMode.WAIT) {
            adapter.setMode(VideoAdapter.SelectMode.NONE);
            adapter.setAllSelected(false);
            adapter.notifyDataSetChanged();
            deleteView.setVisibility(View.INVISIBLE);
            RecordController.setSelectionMode(context, false);
        }
        RecordController.setSelectionMode(context, false);
    }

    private void hideDeleteView() {
        deleteView.setVisibility(View.INVISIBLE);
    }

    /**
     * In a selection mode the tap changed the selection, so the count text replaces the storage
     * line. In NONE mode the storage line stays.
     */
    @Override
    public void onItemClick(int position, VideoEntry mediaInfo) {
        if (listener != null) {
            listener.onItemSelected(mediaInfo);
        }
        if (adapter.mode != VideoAdapter.SelectMode.NONE) {
            updateCountText();
        }
    }

    /**
     * With 3 items selected this shows 3, a space, then the video string.
     */
    public void updateCountText() {
        contentSizeText.setText(adapter.selectedCount() + " " + getString(R.string.video));
    }

    /**
     * A long press starts selection: the delete bar appears, and the delete and select-all
     * handlers are installed anew, replacing earlier ones. RecordController then records that
     * selection mode is on.
     */
    @Override
    public void onItemLongClick(int position, VideoEntry mediaInfo) {
        if (listener != null) {
            listener.onItemSelected(mediaInfo);
        }

        updateCountText();
        deleteView.setVisibility(View.VISIBLE);

        deleteButton.setOnClickListener(v -> {
            // Deletes the current selection through the adapter's confirmDelete, then refreshes
            // the count.
            ArrayList<VideoEntry> selectedItems = adapter.getSelectedVideos();
            adapter.confirmDelete(selectedItems);
            updateCountText();
        });

        prevButton.setOnClickListener(v -> {

            // Toggles selection for every item at once.
            adapter.toggleSelectAll();

            updateCountText();
        });

        RecordController.setSelectionMode(context, true);
    }

    /**
     * This class only calls onItemSelected, on both tap and long press, and only while listener is
     * set.
     */
    public interface VideosListener {
        void onSelectionCleared();

        void onItemSelected(VideoEntry mediaInfo);

        void onItemDeselected(VideoEntry mediaInfo);
    }

    VideosListener listener = null;
    private AdLoader fullAd = null;
    /**
     * Set in onAttach; the loading dialog, the adapter and the editor intent use it.
     */
    private Context attachedContext = null;

    /**
     * Does nothing before setupRecycler has built the adapter or when the adapter is not in WAIT
     * mode. Otherwise it deselects all items, hides the delete bar, puts the storage line back in
     * place of the count and clears selection mode.
     */
    public void resetWaitState() {
        if (adapter != null && adapter.getMode() == VideoAdapter.SelectMode.WAIT) {
            adapter.setMode(VideoAdapter.SelectMode.NONE);
            adapter.setAllSelected(false);
            adapter.notifyDataSetChanged();
            deleteView.setVisibility(View.INVISIBLE);

            updateStorageInfo();

            RecordController.setSelectionMode(context, false);
        }
    }

    /**
     * Returns the width and height from the file's metadata, e.g. 1920 x 1080. Any failure gives
     * the text Exception occurred instead, including missing metadata, since Integer.valueOf
     * throws on null.
     */
    private static String getResolution(File file) {
        String resolution = "";
        try {
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            metaRetriver.setDataSource(file.getPath());
            int width = Integer.valueOf(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.valueOf(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            metaRetriver.release();

            resolution = width + " x " + height;
        } catch (Exception e) {
            resolution = "Exception occurred";
        }
        return resolution;
    }

    private void showFullAd() {
        if (fullAd != null) {
            fullAd.show();
        }
    }

    private void loadFullAd() {
        fullAd = AdLoader.create(context).setAutoShow(false).setAdUnitId(getString(R.string.full_ad_id));
        fullAd.load();
    }

    public void openEditor(String originalPath) {
        Intent intent = new Intent(attachedContext, EditVideoActivity.class);
        // Start edit activity
        intent.putExtra("edit_video", originalPath);
        // The file path goes in the edit_video extra, and the full-screen ad is shown after the
        // editor starts.
        startActivityForResult(intent, REQUEST_CODE_EDIT);

        showFullAd();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_EDIT) {
            onComplete();
        }
    }

    @Override
    public void onComplete() {
        // Does the same reload and reset as onRefresh, without changing the adapter mode.
        loadVideos();

        updateStorageInfo();
        hideDeleteView();

        RecordController.setSelectionMode(context, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaves WAIT mode when the screen stops. Unlike resetWaitState, it changes nothing else.
        if (adapter.getMode() == VideoAdapter.SelectMode.WAIT) {
            adapter.setMode(VideoAdapter.SelectMode.NONE);
        }
    }
}
