/*
 * Shows a list of recorded videos, grouped under date headers, in a RecyclerView, and handles the
 * actions a user can take on each video. Entries whose isLoaded() is true become section header
 * rows titled by their date; all other entries become video rows with a thumbnail, title,
 * resolution, size and duration. A video row offers share, rename, details and delete through a
 * popup menu, and an edit button hands the file path to the VideosFragment. A selection mode
 * (NONE, WAIT, PROCESS) decides whether a tap plays the video or toggles its selection. Rename and
 * delete change both MediaStore and the file on disk, then ask the fragment to refresh the list.
 */
package com.dallavan.screenrecorder.adapter;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.image.loader.ImageLoader;
import com.dallavan.screenrecorder.activity.PlayActivity;
import com.dallavan.screenrecorder.fragment.VideosFragment;
import com.dallavan.screenrecorder.util.DialogUtils;
import com.dallavan.screenrecorder.model.VideoEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter works on the very list object passed to the constructor, not a copy. Section
     * rows and video rows share it, so positions count headers too.
     */
    private ArrayList<VideoEntry> videos = new ArrayList<>();
    private Context context;
    private static final int VIEW_TYPE_VIDEO = 1;
    private static final int VIEW_TYPE_SECTION = 0;
    private static final String TAG = "k";
    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime(). It is shared by every
     * row, so a tap on any row within 300 ms of the previous one is ignored.
     */
    private long lastClickTime = 0;
    /**
     * Public, so it can be written directly, but a direct write does not redraw the rows;
     * setMode() does.
     */
    public SelectMode mode = SelectMode.NONE;

    /**
     * In this class WAIT is set by a long press and by startSelectMode(). PROCESS is reached only
     * through setMode() or a direct write to the field. A long press in PROCESS clears every
     * selection before it starts a new one.
     */
    public enum SelectMode {
        NONE, WAIT, PROCESS
    }

    /**
     * This may be null, so each call on it is guarded. onItemClick fires after every accepted tap
     * and after a long press made while already in WAIT. onItemLongClick fires when a long press
     * switches the adapter into WAIT.
     */
    private ItemActionListener listener = null;
    /**
     * The adapter's link back to its fragment. It opens the editor, reloads the list after a
     * rename or delete, and updates the selection count after a bulk delete.
     */
    private VideosFragment refreshListener;
    private File pendingFile;

    public interface ItemActionListener {
        void onItemClick(int position, VideoEntry entry);
        void onItemLongClick(int position, VideoEntry entry);
    }

    public VideoAdapter(Context context, ArrayList<VideoEntry> videos, VideosFragment fragment) {
        this.videos = videos;
        this.context = context;
        this.refreshListener = fragment;
    }

    /**
     * The row type comes from the entry itself: a true isLoaded() means a date header, anything
     * else means a video row.
     */
    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? VIEW_TYPE_SECTION : VIEW_TYPE_VIDEO;
    }

    public boolean isSection(int position) {
        return videos.get(position).isLoaded();
    }

    /**
     * Inflates the header layout or the video layout for the given type. Any unknown type falls
     * back to the video layout. attachToRoot is false because the RecyclerView attaches the row
     * itself.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case VIEW_TYPE_SECTION:

                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_video_section,parent,false);
                return new SectionHolder(view);

            case VIEW_TYPE_VIDEO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_video,parent,false);
                return new VideoHolder(view);
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_video, parent, false);
                return new VideoHolder(view);

        }
    }

    /**
     * Headers get only their date text. Video rows get their text, their thumbnail and fresh
     * listeners on every bind. The listeners capture this bind's position and entry, which is why
     * deleteVideo() asks for rebinding of the rows after a removed one.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final VideoEntry entry = videos.get(position);
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_SECTION:
                ((SectionHolder) holder).sectionTitle.setText(formatDateHeader(
                        entry.getDate()));
                break;

            case VIEW_TYPE_VIDEO:
                final VideoHolder videoPvh = (VideoHolder) holder;

                // Formatter turns the byte count into a short text sized for the user's locale,
                // and the text is then prefixed with the localized "size" label.
                final String size = Formatter.formatFileSize(context, entry.getSize());
                final String sizeLabel = context.getString(R.string.size);

                videoPvh.fileNameText.setText(entry.getTitle());
                // getResolution() fills the resolution text here and in the detail dialog.
                videoPvh.resolutionText.setText(entry.getResolution());
                videoPvh.sizeText.setText(sizeLabel + ": " + size);
                videoPvh.timeText.setText(DialogUtils.formatDuration(entry.getDuration()));
                videoPvh.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final PopupMenu popupMenu = new PopupMenu(context, videoPvh.moreButton);
                        popupMenu.getMenuInflater().inflate(R.menu.popupmenu, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    default:
                                        return true;
                                    // Share reads the holder's current adapter position. Rename,
                                    // details and delete use the position captured when the row
                                    // was bound.
                                    case R.id.share:
                                        shareVideo(videoPvh.getAdapterPosition());
                                        return true;
                                    case R.id.rename:
                                        // The extension is stripped only when a dot sits after the
                                        // first character: "clip.mp4" is offered as "clip", while
                                        // ".hidden" is offered whole.
                                        final String title = entry.getTitle();
                                        int dotIndex = title.lastIndexOf(".");
                                        final String baseName = (dotIndex > 0) ? title.substring(0, dotIndex) : title;
                                        String dialogTitle = context.getString(R.string.rename);
                                        DialogUtils.showInputDialog(context, dialogTitle, baseName, context.getString(R.string.msg_video_title_empty), new DialogUtils.InputCallback() {
                                            public void onInput(String input) {
                                                // Surrounding spaces are trimmed, and a name that
                                                // ends up empty is ignored without feedback.
                                                String newName = input.trim();
                                                if (!TextUtils.isEmpty(newName)) {
                                                    File file = new File(videos.get(position).getFilePath());
                                                    // The extension and the folder come from the old
                                                    // absolute path. For example, /sdcard/Rec/a.mp4
                                                    // renamed to "b" gives /sdcard/Rec/b.mp4, so the
                                                    // file keeps its folder and extension.
                                                    String extension = file.getAbsolutePath()
                                                            .substring(file.getAbsolutePath().lastIndexOf("."));
                                                    String newPath = file.getAbsolutePath()
                                                            .substring(0, file.getAbsolutePath().lastIndexOf("/"))
                                                            + "/" + newName + extension;
                                                    renameVideo(newName, entry, context, newPath);
                                                }
                                            }
                                        });
                                        return true;
                                    case R.id.detail:
                                        DetailDialog detailDialog = new DetailDialog();
                                        detailDialog.showDetails(context, position);
                                        return true;
                                    case R.id.delete:
                                        confirmDeleteAt(position);
                                        return true;
                                }
                            }
                        });
                        popupMenu.show();
                    }
                });

                // The edit button only passes the file path on; the fragment decides how the
                // editor opens.
                videoPvh.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        refreshListener.openEditor(entry.getFilePath());
                    }
                });

                boolean selected = entry.selected;
                // The thumbnail is loaded from the video file path on each bind, so a recycled row
                // is refilled for its new entry.
                ImageLoader.with(context).load(entry.getFilePath()).into(videoPvh.thumbnail);
                // Only NONE and WAIT change the views. In PROCESS neither branch runs, so the row
                // keeps whatever state it had from an earlier bind.
                switch (mode) {
                    case NONE:
                        // Normal browsing shows the edit and more buttons. The check icon is
                        // INVISIBLE, not GONE, so the row layout keeps its space.
                        videoPvh.editButton.setVisibility(View.VISIBLE);
                        videoPvh.moreButton.setVisibility(View.VISIBLE);
                        videoPvh.cardView.setBackgroundColor(ContextCompat.getColor(context,R.color.white_trans));
                        videoPvh.checkIcon.setVisibility(View.INVISIBLE);
                        break;

                    case WAIT:
                        // shows select mode items
                        videoPvh.editButton.setVisibility(View.INVISIBLE);
                        videoPvh.moreButton.setVisibility(View.INVISIBLE);
                        if (selected)
                        {
                            videoPvh.cardView.setBackgroundColor(ContextCompat.getColor(context,R.color.md_deep_orange_50));
                            videoPvh.checkIcon.setImageResource(R.drawable.ic_verified);
                        }
                        else
                        {
                            videoPvh.cardView.setBackgroundColor(ContextCompat.getColor(context,R.color.white_trans));
                            videoPvh.checkIcon.setImageResource(R.drawable.ic_circle);
                        }
                        videoPvh.checkIcon.setVisibility(View.VISIBLE);
                        break;
                }
                videoPvh.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // This is a debounce: a second tap less than 300 ms after the last
                        // accepted one returns at once, so a double tap cannot start PlayActivity
                        // twice.
                        long now = SystemClock.elapsedRealtime();
                        if  (now - lastClickTime < 300) return;
                        lastClickTime = now;

                        // In NONE the video plays, with its path passed under the "edit_video"
                        // extra. In WAIT the tap toggles the selection. In PROCESS the tap does
                        // nothing here except notify the listener below.
                        switch (mode) {
                            case NONE:
                                Intent intent = new Intent(context, PlayActivity.class);
                                intent.putExtra("edit_video", entry.getFilePath());
                                context.startActivity(intent);
                                break;

                            case WAIT:
                                toggleSelection(position, entry);
                                break;
                        }

                        notifyItemClick(position, entry);
                    }
                });
                // A long press always toggles this entry. From NONE or PROCESS it then enters WAIT
                // and rebinds every row so they all show check icons. When already in WAIT it is
                // reported as a normal item click. Returning true consumes the press, so the click
                // listener does not also fire.
                videoPvh.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View view) {
                        if (mode == SelectMode.PROCESS) setAllSelected(false);

                        toggleSelection(position, entry);

                        if (mode == SelectMode.NONE || mode == SelectMode.PROCESS) {
                            mode = SelectMode.WAIT;
                            if (listener != null) listener.onItemLongClick(position, entry);
                            notifyDataSetChanged();
                        }
                        else if (mode == SelectMode.WAIT)
                        {
                            notifyItemClick(position, entry);
                        }

                        return true;
                    }
                });
                videoPvh.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View view) {
                        if (mode == SelectMode.PROCESS) setAllSelected(false);

                        toggleSelection(position, entry);

                        if (mode == SelectMode.NONE || mode == SelectMode.PROCESS) {
                            mode = SelectMode.WAIT;
                            if (listener != null) listener.onItemLongClick(position, entry);
                            notifyDataSetChanged();
                        }
                        else if (mode == SelectMode.WAIT)
                        {
                            notifyItemClick(position, entry);
                        }

                        return true;
                    }
                });
                break;
        }

    }

    /**
     * A name that another file in the folder already has is refused with a toast, so that file is
     * not replaced. Otherwise the MediaStore row is rewritten first, matched on the old path, and
     * only then is the file moved on disk.
     */
    private void renameVideo(String newName, VideoEntry entry, final Context context, final String newPath) {
        // If the new path equals the current path, for example when the name is unchanged, the
        // check passes and the rename goes ahead.
        if (new File(newPath).exists() && !newPath.equals(entry.getFilePath())) {
            Toast.makeText(context, context.getString(R.string.rename_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        ContentResolver resolver = context.getContentResolver();

        // The Cursor is queried and closed below, but its rows are never read.
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Video.Media.DATA + " = ?", new String[] { entry.getFilePath() }, null);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, newName);
        values.put(MediaStore.Video.Media.DATA, newPath);

        File oldFile = new File(entry.getFilePath());

        // The row is matched on the old path before the file moves, because afterwards that path
        // no longer exists. If the update throws, a toast is shown but the file is still moved
        // below.
        try {
            resolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Video.Media.DATA + " = ?", new String[] {oldFile.getAbsolutePath() });
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.rename_fail), Toast.LENGTH_SHORT).show();
        }
        if (cursor != null) cursor.close();

        // The file is moved only if it still exists. The result of renameTo is logged but not
        // checked, and the list is refreshed either way.
        File from = new File(entry.getFilePath());
        if (from.exists()) {
            boolean result = from.renameTo(new File(newPath));
            Log.e("xxx ", " frename " + result);

            refreshListener.onRefresh();

        }
    }

    private void shareVideo(int adapterPosition) {
        int currentapiVersion = Build.VERSION.SDK_INT;
        Uri videoURI;
        if (currentapiVersion >= Build.VERSION_CODES.N) {
            videoURI = FileProvider.getUriForFile(context, "com.ReallyApps.videoeditor.screenrecorder.mp4.provider",
                    new File(videos.get(adapterPosition).getFilePath()));
        } else {
            videoURI =  Uri.fromFile(new File(videos.get(adapterPosition).getFilePath()));
        }

        Intent intent = new Intent()
                .setAction(Intent.ACTION_SEND)
                .setType("video/*")
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_STREAM, videoURI);


        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_intent_notification_title)));
    }

    /**
     * Removes the MediaStore row first, then the file, then the list item. notifyItemRangeChanged
     * rebinds the rows that follow, so their captured positions shift down by one.
     */
    private void deleteVideo(int adapterPosition) {
        if (adapterPosition < 0)
            adapterPosition = 1;
        deleteFromMediaStore(context, videos.get(adapterPosition).getFilePath());
        File file = new File(videos.get(adapterPosition).getFilePath());
        file.delete();
        this.videos.remove(adapterPosition);
        notifyItemRemoved(adapterPosition);
        notifyItemRangeChanged(adapterPosition, this.videos.size());
        refreshListener.onRefresh();
    }
    /**
     * Unlike deleteVideo(), this leaves the adapter list untouched. The entries disappear only
     * when the fragment refreshes, and the refresh is skipped if there is no fragment.
     */
    private void deleteVideos(ArrayList<VideoEntry> array) {
        for (VideoEntry v : array) {
            deleteFromMediaStore(context, v.getFilePath());
            File file = new File(v.getFilePath());
            file.delete();
        }

        if (refreshListener != null) {
            refreshListener.updateCountText();
            refreshListener.onRefresh();
        }
    }
    /**
     * Deletes every row of the external Files collection whose DATA column equals the path. It is
     * static, so other classes can call it without an adapter.
     */
    public static void deleteFromMediaStore(Context context, String path) {
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[] { path });
    }

    /**
     * A fresh list is built and scanned on every call, so the cost grows with the number of rows.
     */
    public int selectedCount() {
        ArrayList<VideoEntry> entries = getSelectedVideos();
        return entries.size();
    }

    /**
     * An empty list returns before any dialog appears. The dialog cannot be cancelled, so only yes
     * or no closes it, and only yes deletes the given entries.
     */
    public void confirmDelete(final ArrayList<VideoEntry> array) {
        if (array.size() <= 0) return;

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.delete_title))
                .setMessage(context.getString(R.string.delete_video_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // continue with delete
                        deleteVideos(array);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    /**
     * This is the single-row version of confirmDelete(). The dialog cannot be cancelled either,
     * and yes calls deleteVideo() with the position captured at bind time.
     */
    private void confirmDeleteAt(final int adapterPosition) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.delete_title))
                .setMessage(context.getResources().getString(R.string.delete_video_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                    // continue with delete
                    deleteVideo(adapterPosition);

                })
                .setNegativeButton(android.R.string.no, (dialog12, which) -> {
                    // do nothing
                })
                .show();
    }

    /**
     * An inner class, so it reads the adapter's videos list directly.
     */
    public class DetailDialog {

        public DetailDialog() {
        }
        /**
         * Opens a title-less custom dialog showing the path, name, resolution and formatted size
         * of the entry at the given position. Either the close icon or the back button dismisses
         * it, because the dialog is cancelable.
         */
        public void showDetails(Context context, int position) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_custom);

            ImageView close = dialog.findViewById(R.id.close);
            TextView location_info = dialog.findViewById(R.id.location_info);
            location_info.setText(context.getString(R.string.location) + ": " +videos.get(position).getFilePath());
            TextView name_image_info = dialog.findViewById(R.id.name_image_info);
            name_image_info.setText(context.getString(R.string.name) + ": " +videos.get(position).getTitle());
            TextView resulotion = dialog.findViewById(R.id.resulotion);
            resulotion.setText(context.getString(R.string.resolution) + ": " + videos.get(position).getResolution());
            TextView size_info = dialog.findViewById(R.id.size_info);
            String size = Formatter.formatFileSize(context, videos.get(position).getSize());
            size_info.setText(context.getString(R.string.size) + ": " + size);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Turns a section date into a header label. Within the current year, a day difference of 0
     * gives "today", 1 gives the "yestoday" string, and any other gap gives the weekday, day and
     * month. Dates in other years also get the year.
     */
    private String formatDateHeader(Date date) {
        Calendar today = startOfDay(new Date().getTime());
        Calendar day = startOfDay(date.getTime());
        long timeInMillis = today.getTimeInMillis();
        // Both calendars sit at local midnight, so dividing by 86400000 ms per day and rounding
        // gives whole days, also across a 23 or 25 hour day. abs makes future dates count the
        // same as past ones.
        long dayDiff = Math.abs(Math.round((day.getTimeInMillis() - timeInMillis) / 86400000.0));
        // Dec 31 seen on Jan 1 has a year difference of 1, so it gets
        // the full date, not "yesterday".
        int yearDiff = today.get(Calendar.YEAR) - day.get(Calendar.YEAR);
        Log.d("ScreenRecorder", "yeardiff: " + yearDiff);
        // The "today" and "yesterday" labels apply only within the same calendar year. Outside it,
        // the full date with the year is always used.
        if (yearDiff == 0) {
            int days = (int) dayDiff;
            if (days == 0) {
                return context.getString(R.string.today);
            }
            if (days == 1) {
                return context.getString(R.string.yestoday);
            }
            return new SimpleDateFormat("EEEE, dd MMM", Locale.getDefault()).format(date);
        }
        return new SimpleDateFormat("EEEE, dd MMM yyyy", Locale.getDefault()).format(date);
    }

    /**
     * Zeroing the time of day gives local
     * midnight of the same day.
     */
    private Calendar startOfDay(long timeInMillis) {
        // Calendar.getInstance() uses the device's default time zone, so "midnight" means local
        // midnight.
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(timeInMillis);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance;
    }
    /**
     * Headers count as items too, so this is videos plus section rows.
     */
    @Override
    public int getItemCount() {
        return videos.size();
    }

    /**
     * Keeps list order. Any entry flagged selected is included, header entries too, which
     * setAllSelected(true) marks as well.
     */
    public ArrayList<VideoEntry> getSelectedVideos()
    {
        ArrayList<VideoEntry> entries = new ArrayList<VideoEntry>();
        for (VideoEntry video : videos)
        {
            if (video.isSelected())
                entries.add(video);
        }
        return entries;
    }

    /**
     * Returns adapter positions in ascending order, headers counted, so each one maps straight to
     * a row.
     */
    public ArrayList<Integer> getSelectedPositions()
    {
        ArrayList<Integer> positions = new ArrayList<>();
        for (int position = 0; position < videos.size(); position++)
        {
            if (videos.get(position).isSelected())
                positions.add(position);
        }
        return positions;
    }

    /**
     * Holds the views of the content_video layout, looked up once so each bind can reuse them.
     */
    private final class VideoHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView fileNameText;
        private ConstraintLayout cardView;

        private TextView timeText;
        private TextView resolutionText;
        private TextView sizeText;
        private ImageView moreButton;
        private RelativeLayout overlayLayout;
        private ConstraintLayout contentLayout;
        private ImageView editButton;
        private ImageView checkIcon;
        VideoHolder(View itemView) {
            super(itemView);
            cardView =      itemView.findViewById(R.id.card_view);
            fileNameText =      itemView.findViewById(R.id.fileName);
            thumbnail =             itemView.findViewById(R.id.thumbnail);
            resolutionText =        itemView.findViewById(R.id.resulotion);
            timeText =              itemView.findViewById(R.id.time_video);
            sizeText =              itemView.findViewById(R.id.size_content);
            editButton =            itemView.findViewById(R.id.edit_btn);
            checkIcon =             itemView.findViewById(R.id.iv_checking);
            moreButton =            itemView.findViewById(R.id.more_setting_btn);
        }
    }

    private final class  SectionHolder extends RecyclerView.ViewHolder {
        private TextView sectionTitle;

        SectionHolder(View itemView)
        {
            super(itemView);
            sectionTitle = itemView.findViewById(R.id.sectionID);
        }
    }

    /**
     * Returns the adapter so the setter can be chained after the constructor.
     */
    public VideoAdapter setListener(ItemActionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Flips the entry's selected field and rebinds only that row, which redraws its background and
     * check icon for WAIT mode.
     */
    private void toggleSelection(int position, VideoEntry entry) {
        entry.selected = !entry.selected;
        notifyItemChanged(position);
    }

    /**
     * Does nothing when no listener is set.
     */
    private void notifyItemClick(int position, VideoEntry entry) {
        if (this.listener != null) listener.onItemClick(position, entry);
    }

    /**
     * Marks every entry, headers included, and does not redraw. Callers such as startSelectMode()
     * and toggleSelectAll() notify afterwards.
     */
    public void setAllSelected(boolean selected) {
        for (VideoEntry entry : videos) entry.setSelected(selected);
    }
    /**
     * Enters WAIT with nothing selected, then rebinds every row so the check circles appear.
     */
    public void startSelectMode() {
        mode = SelectMode.WAIT;
        setAllSelected(false);
        notifyDataSetChanged();
    }

    /** Selects every video, or clears them all when all are selected already. */
    public void toggleSelectAll() {
        // For example, with 5 rows and 3 selected, 3 < 5 selects all of them. With all 5 selected,
        // 5 < 5 is false, so every selection is cleared. Header rows count toward the total.
        setAllSelected(selectedCount() < videos.size());
        notifyDataSetChanged();
    }

    public SelectMode getMode() {
        return mode;
    }

    /**
     * Returns the adapter's own list, so changes made through it show up in the adapter without a
     * notify call.
     */
    public ArrayList<VideoEntry> getVideos() {
        return videos;
    }

    /**
     * Rebinds every row so that the buttons and check icons match the new mode.
     */
    public void setMode(SelectMode mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }
}
