/*
 * Backs a RecyclerView of screenshot items in which some items render as date headers and the rest
 * as image cards, chosen per position by isHeader. Binding wires each card's popup menu to
 * details, rename, delete and share actions. Rename and delete change the MediaStore row and the
 * file on disk, then ask the owning ScreenshotFragment to refresh. A shared SelectionMode decides
 * what taps and long presses do: in NONE a tap opens the screenshot and a long press switches to
 * WAIT, and in WAIT taps toggle each item's selected flag. A SelectionListener hears about clicks
 * and long clicks, and getSelectedItems or confirmDelete(list) act on the chosen items.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.bumptech.glide.Glide;
import com.dallavan.screenrecorder.fragment.ScreenshotFragment;
import com.dallavan.screenrecorder.model.VideoItem;
import com.dallavan.screenrecorder.util.DialogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Lists screenshots, with date header rows mixed in among image rows. Each image row has a popup
 * menu for details, rename, delete and share, and supports multi-select.
 */
public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int VIEW_TYPE_SECTION = 0;
    private static final int VIEW_TYPE_IMAGE = 1;

    private Context context;
    private File currentFile;

    /**
     * The constructor replaces this with the caller's own list, so adapter and caller share one
     * list object.
     */
    private ArrayList<VideoItem> items=new ArrayList<>();

    /**
     * Public and written directly by outside code; a change made here without notifyDataSetChanged
     * shows only as rows rebind, whereas setMode and startSelectionMode rebind every row.
     */
    public SelectionMode mode = SelectionMode.NONE;

    private ScreenshotFragment callback;
    /**
     * Time of the last accepted card tap on the elapsedRealtime clock. It is shared by all rows,
     * so the 300 ms debounce covers the whole list, not one card.
     */
    private long lastClickTime=0;
    /**
     * Null means clicks and long clicks are not reported to anyone.
     */
    private SelectionListener listener = null;

    public ImageAdapter(Context context, ArrayList<VideoItem> items, ScreenshotFragment callback) {
        this.items = items;
        Log.d("AAAAAAAAA","size"+items.size());
        this.context = context;
        this.callback = callback;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_SECTION : VIEW_TYPE_IMAGE;
    }

    /**
     * A position is a header when its item's isLoaded flag is true; the position must exist in
     * items or get throws.
     */
    public boolean isHeader(int position) {
        return items.get(position).isLoaded();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case VIEW_TYPE_SECTION:
                View sectionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_video_section, parent, false);
                return new SectionViewHolder(sectionView);
            case VIEW_TYPE_IMAGE:
                View imageRowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_image, parent, false);
                return new ImageViewHolder(imageRowView);
            // Unknown view types fall back to an image row; getItemViewType only returns the two
            // known codes.
            default:
                View fallbackView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_image, parent, false);
                return new ImageViewHolder(fallbackView);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {


        final VideoItem item = items.get(position);
        switch (holder.getItemViewType()) {

            case VIEW_TYPE_SECTION:

                final SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
                // Gives today, yesterday, a weekday with date, or empty text, as worked out in
                // formatDate.
                String dateText = formatDate(item.getDate());

                if (dateText != null) {
                    sectionViewHolder.sectionTitle.setText(dateText);
                } else {
                    sectionViewHolder.sectionTitle.setVisibility(View.GONE);
                }

                break;
            case VIEW_TYPE_IMAGE:
                final ImageViewHolder imageViewHolder = (ImageViewHolder) holder;

                // formatFileSize turns the byte count into readable text, for example about 2 MB
                // for 2,048,000 bytes.
                String formattedSize = Formatter.formatFileSize(context, item.getSize());
                String sizeText = context.getString(R.string.size);
                imageViewHolder.resolutionText.setText(item.getResolution());
                imageViewHolder.sizeText.setText(sizeText + ": " + formattedSize );
                imageViewHolder.nameText.setText("" + item.getTitle());
                // Glide loads the file into the thumbnail and takes care of rows whose views are
                // recycled.
                Glide.with(context).load(item.getFilePath()).into(((ImageViewHolder) holder).thumbnail);





                // The listeners capture position and item as they were at bind time. Details and
                // rename use that captured position, while delete and share read
                // getAdapterPosition when the menu item is picked.
                imageViewHolder.moreButton.setOnClickListener(v -> {
                    PopupMenu popup = new PopupMenu(context, imageViewHolder.moreButton);
                    //inflating menu from xml resource
                    popup.getMenuInflater().inflate(R.menu.image_menu, popup.getMenu());
                    //adding click listener
                    popup.setOnMenuItemClickListener(menuItem -> {
                        switch (menuItem.getItemId()) {
                            case R.id.image_detail:
                                new ImageInfoDialog().showInfo(context, position);
                                break;
                            case R.id.image_rename:
                                String title = item.getTitle();
                                final String nameRename;
                                // Strips the last extension for the prefilled text: shot.png gives
                                // shot and a.b.png gives a.b, while a title with no dot or a
                                // leading dot stays whole because idx must be above 0.
                                int idx = title.lastIndexOf(".");

                                if (idx > 0) {
                                    nameRename = title.substring(0, idx);
                                } else {
                                    nameRename = title;
                                }
                                DialogUtils.showInputDialog(context,
                                        context.getString(R.string.rename),
                                        nameRename,
                                        context.getString(R.string.msg_video_title_empty),
                                        new DialogUtils.InputCallback() {
                                            @Override
                                            public void onInput(String input) {
                                                // Blank or all-space input is ignored, so no rename
                                                // happens.
                                                String name = input.trim();
                                                if (!TextUtils.isEmpty(name)) {
                                                    File currentFile = new File(items.get(position).getFilePath());
                                                    // The extension comes from the current path, dot
                                                    // included, and the new file stays in the same
                                                    // directory: /sdcard/Pictures/shot.png with input
                                                    // trip gives /sdcard/Pictures/trip.png.
                                                    String extension = currentFile.getAbsolutePath().substring(currentFile.getAbsolutePath().lastIndexOf("."));
                                                    String newNameToSend = currentFile.getAbsolutePath().substring(0, currentFile.getAbsolutePath().lastIndexOf("/")) + "/" + name + extension;
                                                    renameImage(name, item, context, newNameToSend);
                                                }
                                            }
                                        }
                                );
                                break;
                            case R.id.image_delete:
                                confirmDelete(holder.getAdapterPosition());
                                break;
                            case R.id.image_share:
                                shareItem(imageViewHolder.getAdapterPosition());
                                break;
                        }
                        return true;
                    });
                    popup.show();
                });



                boolean selected = item.selected;

                // NONE shows the menu button with no check icon, and WAIT hides the button and
                // shows a ticked or empty circle that follows the item's selected flag.
                switch (mode) {
                    case NONE:
                        imageViewHolder.moreButton.setVisibility(View.VISIBLE);
                        imageViewHolder.cardView.setBackgroundColor(ContextCompat.getColor(context, R.color.white_trans));
                        imageViewHolder.checkIcon.setVisibility(View.INVISIBLE);
                        break;
                    case WAIT:
                        imageViewHolder.moreButton.setVisibility(View.INVISIBLE);
                        if (selected) {
                            imageViewHolder.cardView.setBackgroundColor(ContextCompat.getColor(context, R.color.md_deep_orange_50));
                            imageViewHolder.checkIcon.setImageResource(R.drawable.ic_verified);
                        } else {
                            imageViewHolder.cardView.setBackgroundColor(ContextCompat.getColor(context, R.color.white_trans));
                            imageViewHolder.checkIcon.setImageResource(R.drawable.ic_circle);
                        }
                        imageViewHolder.checkIcon.setVisibility(View.VISIBLE);
                        break;
                    // PROCESS leaves the views as last set, so a recycled row keeps whatever look
                    // it had before.
                    case PROCESS:
                        break;
                }

                imageViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps within 300 ms of the last accepted one are dropped: a second tap
                        // 250 ms later does nothing, while one 320 ms later goes through.
                        if ((SystemClock.elapsedRealtime() - lastClickTime) < 300) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                        switch (mode) {
                            case NONE:
                                callback.openScreenshot(item.getFilePath());
                                break;
                            case WAIT:
                                toggleSelection(position, item);
                                break;
                            case PROCESS:
                                break;
                        }
                        // Every accepted tap is reported in every mode, after any toggle, so the
                        // listener can update counts.
                        dispatchSelect(position, item);

                    }
                });


                // In PROCESS all selections are cleared before this item is toggled. From NONE or
                // PROCESS the adapter enters WAIT and rebinds every row so all show check icons,
                // while in WAIT the long press is reported as a click.
                imageViewHolder.cardView.setOnLongClickListener(v -> {
                    if (mode == SelectionMode.PROCESS) {
                        selectAll(false);
                    }
                    toggleSelection(position, item);
                    if (mode == SelectionMode.NONE || mode == SelectionMode.PROCESS) {
                        mode = SelectionMode.WAIT;
                        if (listener != null) {
                            listener.onItemLongClicked(position, item);
                        }
                        notifyDataSetChanged();
                    } else if (mode == SelectionMode.WAIT) {
                        dispatchSelect(position, item);
                    }
                    return true;
                });

                imageViewHolder.cardView.setOnLongClickListener(v -> {
                    if (mode == SelectionMode.PROCESS) {
                        selectAll(false);
                    }
                    toggleSelection(position, item);
                    if (mode == SelectionMode.NONE || mode == SelectionMode.PROCESS) {
                        mode = SelectionMode.WAIT;
                        if (listener != null) {
                            listener.onItemLongClicked(position, item);
                        }
                        notifyDataSetChanged();
                    } else if (mode == SelectionMode.WAIT) {
                        dispatchSelect(position, item);
                    }
                    return true;
                });


                break;
        }

    }


    /**
     * Deletes one row after a yes/no dialog that cannot be dismissed by tapping outside; the
     * position is the one read when the menu item was picked.
     */
    private void confirmDelete(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.delete_image_title))
                .setMessage(context.getResources().getString(R.string.delete_image_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    deleteItem(position);
                })
                .setNegativeButton(android.R.string.no,(dialog, which) -> {
                    // cancel
                } )
                .show();



    }

    /**
     * Does nothing for an empty list; otherwise it asks once and deletes every listed file on yes.
     */
    public void confirmDelete(final ArrayList<VideoItem> list) {
        if (list.size() > 0) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.image_delete))
                    .setMessage(context.getString(R.string.delete_image_message))

                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteItems(list);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    }

    /**
     * A name that another file in the folder already has is refused with a toast, so that file is
     * not replaced. Otherwise this updates the MediaStore row for the old path first, then renames
     * the file on disk. If the update throws, a toast is shown, but the disk rename is still
     * attempted.
     */
    private void renameImage(String name, VideoItem file, Context context, String newNameToSend) {
        if (new File(newNameToSend).exists() && !newNameToSend.equals(file.getFilePath())) {
            Toast.makeText(context, context.getString(R.string.rename_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getFilePath()}, null);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DATA, newNameToSend);

        File oldFile = new File(file.getFilePath());
        try {
            resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.DATA + " = ?", new String[]{oldFile.getAbsolutePath()});
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.rename_fail), Toast.LENGTH_SHORT).show();
        }

        if (cursor != null) {
            cursor.close();
        }

        File from = new File(file.getFilePath());
        if (from.exists()) {
            // The renameTo result is only logged. The refresh runs whether it succeeded or not,
            // but only when the old file existed.
            boolean ret = from.renameTo(new File(newNameToSend));
            Log.e("xxx ", " frename " + ret);
            callback.onRefresh();
        }
    }

    /**
     * Removes, in order, the MediaStore row, the file and the list entry for one position.
     */
    private void deleteItem(int position) {

        removeFromMediaStore(context, items.get(position).getFilePath());
        File file = new File(items.get(position).getFilePath());
        file.delete();
        items.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one shift up by one, so they are rebound to refresh the positions
        // their listeners captured; removing position 3 of 10 rebinds from 3 onward.
        notifyItemRangeChanged(position, items.size());
        callback.onRefresh();
    }

    private static void removeFromMediaStore(Context context, String filepath) {
        ContentResolver resolver = context.getContentResolver();
        // Uses the external Files table, so the row is matched by its DATA path whatever its media
        // type.
        Uri uri = MediaStore.Files.getContentUri("external");
        resolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{filepath});
    }

    /**
     * Deletes rows and files but leaves items as it is; the list is brought up to date only
     * through the callback's onRefresh.
     */
    private void deleteItems(ArrayList<VideoItem> list) {
        for (VideoItem item : list) {
            removeFromMediaStore(context, item.getFilePath());
            File file = new File(item.getFilePath());
            file.delete();
        }
        if (callback != null) {
            callback.updateSelectionCount();
            callback.onRefresh();
        }

    }

    private void shareItem(int position) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context, "com.ReallyApps.videoeditor.screenrecorder.mp4.provider", new File(items.get(position).getFilePath()));
        } else {
            uri = Uri.fromFile(new File(items.get(position).getFilePath()));
        }

        // The read-grant flag lets the chosen app open the content URI without its own storage
        // permission.
        Intent shareIntent = new Intent().setAction(Intent.ACTION_SEND).setType("image/*").setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_intent__title)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * In PROCESS taps do nothing but are still reported to the listener, and binding leaves the
     * row look unchanged.
     */
    public enum SelectionMode {
        NONE,
        WAIT,
        PROCESS
    }

    private final class ImageViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout cardView;
        private ImageView thumbnail, moreButton, checkIcon;
        private TextView resolutionText, sizeText, nameText;

        ImageViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            resolutionText = itemView.findViewById(R.id.image_resolution);
            sizeText = itemView.findViewById(R.id.image_size);
            nameText = itemView.findViewById(R.id.image_name);
            moreButton = itemView.findViewById(R.id.more_btn);
            cardView = itemView.findViewById(R.id.video_card_view);
            checkIcon = itemView.findViewById(R.id.iv_check);
        }
    }

    private final class SectionViewHolder extends RecyclerView.ViewHolder {
        private TextView sectionTitle;

        SectionViewHolder(View itemView) {
            super(itemView);
            sectionTitle = itemView.findViewById(R.id.sectionID);
        }
    }

    /**
     * Compares local midnights: the same day gives today, one day apart gives yesterday, and any
     * other gap within the same year gives text such as Monday, 05 Mar. Dates in another year
     * return empty text, even when they are one day apart across New Year.
     */
    private String formatDate(Date date) {
        String returnString = "";
        Calendar startToday = startOfDay(new Date().getTime());
        Calendar startDate = startOfDay(date.getTime());

        long milliseconds = startToday.getTimeInMillis();
        int diff;
        // Both ends are at local midnight, so one calendar day apart gives 86,400,000 / 86,400,000
        // = 1. Rounding keeps a 23 or 25 hour day across a clock change at 1.
        diff = (int) Math.abs(Math.round((startDate.getTimeInMillis() - milliseconds) / (24 * 60 * 60 * 1000.0)));
        int currentYear = startToday.get(Calendar.YEAR);
        if (currentYear - startDate.get(Calendar.YEAR) == 0) {
            switch (diff) {
                case 0:
                    returnString = context.getString(R.string.today);
                    break;
                case 1:
                    returnString = context.getString(R.string.yestoday);
                    break;
                default:
                    SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMM", Locale.getDefault());
                    return sdf.format(date);
            }

        }

        return returnString;
    }

    /**
     * Returns a Calendar in the default time zone, set to midnight at the start of the given
     * instant's day.
     */
    private Calendar startOfDay(long timeInMilliseconds) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(timeInMilliseconds);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance;
    }

    /**
     * Walks the whole list in order, header items included.
     */
    public ArrayList<VideoItem> getSelectedItems() {
        ArrayList<VideoItem> selectedItems = new ArrayList<>();
        for (VideoItem item : items) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    /**
     * Positions are list indexes, header items included, in ascending order.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> selectedPositions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                selectedPositions.add(i);
            }
        }
        return selectedPositions;
    }

    /**
     * Flips the flag and rebinds only that row, so its check icon and background change.
     */
    private void toggleSelection(int position, VideoItem item) {
        item.selected = !item.selected;
        notifyItemChanged(position);
    }

    private void dispatchSelect(int position, VideoItem item) {
        if (listener != null) {
            listener.onItemClicked(position, item);
        }
    }

    public ImageAdapter setSelectionListener(SelectionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Sets the flag on every item, headers included, without notifying; callers must rebind rows
     * themselves, as startSelectionMode does.
     */
    public void selectAll(boolean selected) {
        for (VideoItem item : items) {
            item.setSelected(selected);
        }
    }

    /**
     * Enters WAIT with nothing selected and rebinds all rows so the check icons appear.
     */
    public void startSelectionMode() {
        this.mode = SelectionMode.WAIT;
        selectAll(false);
        notifyDataSetChanged();
    }

    public SelectionMode getMode() {
        return mode;
    }

    /**
     * Returns the adapter's own list, so edits to it change what is shown once the adapter is
     * notified.
     */
    public ArrayList<VideoItem> getItems() {
        return items;
    }


    public void setMode(SelectionMode mode) {

        this.mode = mode;
        notifyDataSetChanged();
    }
    /**
     * onItemClicked fires on accepted taps in any mode and on long presses in WAIT;
     * onItemLongClicked fires when a long press switches the mode to WAIT.
     */
    public interface SelectionListener {
        void onItemClicked(int position, VideoItem item);

        void onItemLongClicked(int position, VideoItem item);
    }

    /**
     * Shows path, name, resolution and formatted size for one item in a title-less dialog that
     * can be cancelled.
     */
    public class ImageInfoDialog {
        /**
         * position is the one captured when the row was bound, and it indexes items directly.
         */
        public void showInfo(Context context,int position) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_custom);

            ImageView dialogButton = dialog.findViewById(R.id.close);
            TextView locationInfo = dialog.findViewById(R.id.location_info);
            locationInfo.setText(context.getString(R.string.location_image)+": "+items.get(position).getFilePath());
            TextView nameInfo = dialog.findViewById(R.id.name_image_info);
            nameInfo.setText(context.getString(R.string.name)+": "+items.get(position).getTitle());
            TextView resoulationInfo = dialog.findViewById(R.id.resulotion);
            resoulationInfo.setText(context.getString(R.string.resolution)+": "+items.get(position).getResolution());
            TextView sizeInfo = dialog.findViewById(R.id.size_info);
            String size = Formatter.formatFileSize(context, items.get(position).getSize());
            sizeInfo.setText(context.getString(R.string.size)+": "+size);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }
}
